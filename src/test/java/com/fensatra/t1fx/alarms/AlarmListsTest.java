/*
 * Opens each alarm tile from the report page in turn, checks which activity comes up and that a
 * known row appears, then goes back so the next click starts from the report page again. Finally
 * it opens the 进货订单报警 list, taps an order and checks that AuditDetail shows the order number and
 * one of its goods.
 */
package com.fensatra.t1fx.alarms;

import com.fensatra.t1fx.activity.MembersBirthday;
import com.fensatra.t1fx.activity.NegativeStore;
import com.fensatra.t1fx.activity.OutTimePay;
import com.fensatra.t1fx.activity.Purchase_List;
import com.fensatra.t1fx.activity.ShelfLife;
import com.fensatra.t1fx.activity.Stock_up;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmListsTest {
    /** Each alarm tile opens its list with the stand-in's alarm rows; an alarm's order opens with its goods. */
    @Test
    public void eachAlarmOpensItsList() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Tiles.openReports(m.app);
            Object[][] alarms = {
                    {"超期应付款", OutTimePay.class, "东方食品批发"},
                    {"保质期报警", ShelfLife.class, "康师傅红烧牛肉面"},
                    {"上限报警", Stock_up.class, "可口可乐"},
                    {"负库存报警", NegativeStore.class, "得力中性笔"},
                    {"过生日会员查询", MembersBirthday.class, "王芳"},
                    {"进货订单报警", Purchase_List.class, "东方食品批发"},
            };
            for (Object[] alarm : alarms) {
                m.app.clickText((String) alarm[0]);
                // The tile title is the failure message, so a failing entry names itself.
                assertEquals((String) alarm[0], alarm[1], m.app.top().getClass());
                m.app.findText((String) alarm[2]);
                m.app.back();
            }
            // an order of the 进货订单报警 list opens with its goods
            m.app.clickText("进货订单报警");
            m.app.clickText("东方食品批发");
            // Gives the detail screen time to load the order before its text is read.
            m.app.step("wait 1500");
            String order = m.app.show("alarm order");
            // The dumped screen text is the failure message, so a failure shows what was actually
            // displayed.
            assertTrue(order, m.app.top() instanceof com.fensatra.t1fx.activity.AuditDetail
                    && order.contains("JHDD-A-0001") && order.contains("金龙鱼调和油"));
        }
    }
}
