/*
 * Drives 会员卡查询 from the report page: a search by card number opens the result list, tapping the
 * card opens its detail, and after two steps back the same form searches an unknown number. That
 * search still opens the result screen, showing its empty message and a toast. Each wait gives the
 * next screen time to arrive before its type is checked.
 */
package com.fensatra.t1fx.alarms;

import com.fensatra.t1fx.activity.MemberShipDetail;
import com.fensatra.t1fx.activity.MemberShipResult;
import com.fensatra.t1fx.activity.MemberShipSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {
    /** 会员卡查询 by card number shows the card and its details; a wrong number finds nothing. */
    @Test
    public void memberCardFoundByNumber() throws Exception {
        try (MainScreen m = new MainScreen()) {
            Tiles.openReports(m.app);
            m.app.clickText("会员卡查询");
            assertTrue(m.app.top() instanceof MemberShipSearch);
            String form = m.app.screen();
            assertTrue(form, form.contains("| (往来单位) | (持卡人手机) | (卡号) | (持卡人) | 查询 | 重置 |"));
            m.app.type("cardno", "VIP0001");
            m.app.clickId("search");
            m.app.step("wait 1500");
            assertTrue(m.app.top() instanceof MemberShipResult);
            m.app.clickText("卡号:VIP0001");
            m.app.step("wait 1000");
            assertTrue(m.app.top() instanceof MemberShipDetail);
            m.app.findText("持卡人:王芳");
            m.app.findText("会员卡名称:华联会员金卡");
            // Two steps back, from the detail and then from the result, return to the search form,
            // so the second number goes into the same cardno field.
            m.app.back();
            m.app.back();
            m.app.type("cardno", "VIP9999");
            m.app.clickId("search");
            m.app.step("wait 1500");
            assertTrue(m.app.top() instanceof MemberShipResult);
            m.app.findText("未能查询到需求数据");
            assertEquals("没有找到符合的内容", m.app.toast());
        }
    }
}
