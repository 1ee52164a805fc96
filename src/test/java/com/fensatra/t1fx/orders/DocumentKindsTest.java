package com.fensatra.t1fx.orders;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.Orders_Detail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.MainScreen;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Each kind of new document a tile offers opens and saves with its own number into the list 订单查询 / 业务查询 shows, and opens from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardShown.class)
public class DocumentKindsTest {
    @Test
    public void eachKindSavesWithItsOwnNumber() throws Exception {
        try (MainScreen m = new MainScreen()) {
            m.app.clickId("action_view");
            m.app.clickText("添加模块");
            m.app.clickText("进货订单");
            m.app.clickText("销售退货单");
            m.app.clickText("同价调拨单");
            m.app.clickText("现金费用单");
            m.app.clickId("action_view");
            m.app.step("wait 1000");
            m.app.clickText("同价调拨单");
            m.app.step("wait 2000");
            assertTrue(m.app.screen(), m.app.top() instanceof BaseOrderAdd);
            assertNotEquals("你没有该权限", m.app.toast());
            m.app.back();
            m.app.clickText("确定");

            save(m, "销售订单", "XD-", "华联", "华联超市", "outstocktext", "可乐", "可口可乐", "保存订单");
            save(m, "进货订单", "JD-", "东方", "东方食品批发", "comestocktext", "金龙鱼", "金龙鱼调和油", "保存订单");
            save(m, "销售退货单", "XT-", "华联", "华联超市", "comestocktext", "可乐", "可口可乐", "过账");

            // 收款单: a 现金 line of 100 (备注 货款)
            BillSteps.header(m, "收款单", "华联", "华联超市", null, null);
            accountLine(m, "账户名称:", "现金", "100", "货款");
            String receipt = saved(m, "SK-", "华联超市", "过账");
            assertTrue(receipt, receipt.contains("金额:100.00") && receipt.contains("现金") && receipt.contains("备注:货款"));

            // 现金费用单: a 运输费 line of 30 (备注 运费) paid from 现金
            m.app.clickText("现金费用单");
            m.app.step("wait 1500");
            for (String[] pick : new String[][]{{"staffnaeme", "张三"}, {"departname", "销售部"}, {"pay_account", "账户名称:现金"}}) {
                m.app.clickId(pick[0]);
                m.app.step("wait 1500");
                m.app.clickText(pick[1]);
                m.app.step("wait 1500");
            }
            m.app.type("pay_money", "30");
            accountLine(m, "费用名称:", "运输费", "30", "运费");
            String fee = saved(m, "", "张三", "过账");
            assertTrue(fee, fee.contains("付款账户:现金") && fee.contains("费用名称:运输费") && fee.contains("金额:30.00")
                    && fee.contains("备注:运费"));
        }
    }

    /** A new document of the tile for the partner and 总仓 with one goods from the list, saved with the action. */
    private static void save(MainScreen m, String tile, String prefix, String keyword, String partner, String storeField,
                             String goodsKeyword, String goods, String action) {
        BillSteps.withGoods(m, tile, keyword, partner, storeField, "总仓", goodsKeyword, goods, 1);
        saved(m, prefix, partner, action);
    }

    /** 明细's 科目选择: the account or fee (label + name) as a line of the amount with its 备注. */
    private static void accountLine(MainScreen m, String label, String name, String amount, String note) {
        m.app.clickText("明细");
        m.app.clickText("科目选择");
        m.app.step("wait 1500");
        m.app.clickText(label + name);
        m.app.step("wait 1500");
        m.app.step("type price " + amount + " " + name);
        m.app.step("type number_value " + note + " " + name);
    }

    /**
     * Submits with the action; the number is of the kind and the list the app opens shows the document,
     * whose row opens its 单据详情 (returned).
     */
    private static String saved(MainScreen m, String prefix, String partner, String action) {
        BillSteps.submit(m.app, action);
        String toast = String.valueOf(m.app.toast());
        assertTrue(toast, toast.contains("单据编号：" + prefix));
        String number = toast.replaceAll(".*单据编号：", "").trim();
        m.app.show("saved");
        String list = m.app.screen();
        assertTrue(list, list.contains(number) && list.contains(partner) && list.contains("已过账"));
        m.app.clickText(partner);
        m.app.step("wait 1500");
        String detail = m.app.screen();
        assertTrue(detail, m.app.top() instanceof Orders_Detail && detail.contains("单据编号:" + number));
        BillSteps.home(m.app);
        return detail;
    }
}
