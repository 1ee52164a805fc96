/*
 * Checks the main screen's five bottom tabs against the ViewPager index each one selects. 审核 is 0,
 * 业务 is 1, 首页 is 2, 报表 is 3 and 设置 is 4. The test also checks the first tiles each tab shows and
 * returns to 首页 at the end.
 */
package com.fensatra.t1fx.main;

import android.support.v4.view.ViewPager;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.NewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.order2.SettingsFragment;
import app.report.TabPagerAdapter;
import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    /** The demo login lands on the home page with its tiles; each bottom tab shows its page. */
    @Test
    public void eachTabShowsItsPage() throws Exception {
        try (MainScreen m = new MainScreen()) {
            assertTrue(m.app.top() instanceof NewMainActivity);
            // Tiles reads the tile texts of whichever page is showing, so a single instance serves
            // every tab.
            Tiles tiles = new Tiles(m.app);
            ViewPager pager = m.app.top().findViewById(R.id.view_pager);
            // The demo login opens on index 2, the home page, not on the first page.
            assertEquals(2, pager.getCurrentItem());
            // Entries starting with # are section headers; the home page shows #新建单据 and #业务查询,
            // each followed by four document tiles.
            assertEquals(Arrays.asList("#新建单据", "销售订单", "销售单", "进货单", "收款单",
                    "#业务查询", "销售订单", "销售单", "进货单", "收款单"), tiles.texts());

            m.app.clickText("审核");
            assertEquals(0, pager.getCurrentItem());
            assertEquals(Arrays.asList("#单据审核", "进货订单", "进货单", "进货退货单"), tiles.texts().subList(0, 4));

            m.app.clickText("业务");
            assertEquals(1, pager.getCurrentItem());
            assertEquals(Arrays.asList("#业务查询", "进货订单", "销售订单", "进货单"), tiles.texts().subList(0, 4));

            m.app.clickText("报表");
            assertEquals(3, pager.getCurrentItem());
            assertEquals(Arrays.asList("#统计报表", "日报", "排行榜", "报表中心"), tiles.texts().subList(0, 4));
            assertTrue(tiles.texts().contains("#预警信息"));

            m.app.clickText("设置");
            assertEquals(4, pager.getCurrentItem());
            // The settings page has no tiles, so it is checked through the adapter's page list and
            // its 退出登录 text.
            assertTrue(((TabPagerAdapter) pager.getAdapter()).getPages().get(4) instanceof SettingsFragment);
            m.app.findText("退出登录");

            m.app.clickText("首页");
            assertEquals(2, pager.getCurrentItem());
            // Coming back to 首页 brings the #新建单据 section to the top of the list again.
            assertEquals("#新建单据", tiles.texts().get(0));
        }
    }
}
