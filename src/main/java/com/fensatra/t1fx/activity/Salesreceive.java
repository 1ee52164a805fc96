/*
 * Shows one record's sales receivable summary. onCreate requests query 11 for the ID passed in the
 * intent and, separately, the ordergoods permissions. Column names arrive through onItemsLoaded
 * and are kept in titles. onListLoaded reads the first returned row and uses titles[1] to
 * titles[6] both as keys for six amount fields and as their label texts. Amounts stay masked as
 * *** until the permission callback sets canViewAmount. amountRow lets whichever of the two
 * callbacks runs last redraw the values.
 */
package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.List;
import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.PermissionLoader;

/**
 * 销售收款
 * 
 * 
 */
public class Salesreceive extends BaseScanActivity {
    private TextView beginPay;
    private TextView alreadyPay;
    private TextView payBalance;
    private TextView beginReceive;
    private TextView received;
    private TextView receiveBalance;
    private TextView popMms,popTel,paybalanceLabel,sfText,isReceivedText,fdsfsText;
    /**
     * Column names from onItemsLoaded. They must be set before onListLoaded runs, which reads
     * indices 1 to 6 as row keys and label texts, so the array needs at least seven entries.
     */
    private String[] titles;
	//获取查看金额权限
	private boolean canViewAmount;
	/**
	 * The row last shown, kept so the permission callback can redraw the amounts. It is null until
	 * the list has loaded; in that case the callback only stores the flag.
	 */
	private Map<String, String> amountRow;

    private void findViews() {
        beginPay = (TextView) findView(R.id.beginpay);
        alreadyPay = (TextView) findView(R.id.alreadypay);
        payBalance = (TextView) findView(R.id.paybalance);
        beginReceive = (TextView) findView(R.id.beginreceive);
        received = (TextView) findView(R.id.received);
        receiveBalance = (TextView) findView(R.id.receivebalance);
        popMms = (TextView) findView(R.id.popmms);
        popTel = (TextView) findView(R.id.poptel);
        paybalanceLabel = (TextView) findView(R.id.textView3);
        sfText = (TextView) findView(R.id.sf);
        isReceivedText = (TextView) findView(R.id.isrecevied);
        fdsfsText = (TextView) findView(R.id.fdsfs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "销售应收款";
        filterVisible = false;
        actionVisible = false;
        titleClickable = false;
        findViews();
        // The ID extra arrives as a string and is converted to an int before it is sent as the
        // query parameter.
        int id = CommonUtil.toIntOrZero(getIntent().getStringExtra("ID"));
		new PermissionLoader(this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
			@Override
			public void onLoaded(Map<String, Boolean> map) {
				// canViewAmount starts as false, so any amounts drawn before this point show ***.
				canViewAmount = map.get("查看金额权限");
				if (amountRow != null) {
					showAmounts(amountRow);
				}
			}
		});
        httpTask.load(this, 11, id, BaseApplication.getEffectiveUserId());
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.salesreceive);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setToolbar(toolbar);
    }

    @Override
    public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean error) {
        super.onListLoaded(list, columns, error);
        if (!error) {
            // Only the first row is read; any further rows are ignored.
            Map<String, String> map = list.get(0);
            // canViewAmount is read when the list arrives and again when the permission result
            // arrives, which redraws these fields.
            amountRow = map;
            showAmounts(map);
            popMms.setText(titles[1]);
            popTel.setText(titles[2]);
            paybalanceLabel.setText(titles[3]);
            sfText.setText(titles[4]);
            isReceivedText.setText(titles[5]);
            fdsfsText.setText(titles[6]);
        }
    }

    /**
     * Each field gets the value stored under titles[1] to titles[6], formatted by formatDecimal,
     * or *** when canViewAmount is false, followed by the unit 元. For example, with the permission
     * granted and 1200 under titles[3], payBalance shows the formatted 1200 with 元.
     */
    private void showAmounts(Map<String, String> map) {
        beginPay.setText(BillUtils.buildRequestUrl(new String[]{canViewAmount ? CommonUtil.formatDecimal((Object) map.get(titles[1])) : "***", "元"}));
        alreadyPay.setText(BillUtils.buildRequestUrl(new String[]{canViewAmount ? CommonUtil.formatDecimal((Object) map.get(titles[2])) : "***", "元"}));
        payBalance.setText(BillUtils.buildRequestUrl(new String[]{(canViewAmount ? CommonUtil.formatDecimal((Object) map.get(titles[3])) : "***") + "元"}));
        beginReceive.setText(BillUtils.buildRequestUrl(new String[]{(canViewAmount ? CommonUtil.formatDecimal((Object) map.get(titles[4])) : "***") + "元"}));
        received.setText(BillUtils.buildRequestUrl(new String[]{(canViewAmount ? CommonUtil.formatDecimal((Object) map.get(titles[5])) : "***") + "元"}));
        receiveBalance.setText(BillUtils.buildRequestUrl(new String[]{(canViewAmount ? CommonUtil.formatDecimal((Object) map.get(titles[6])) : "***") + "元"}));
    }

    @Override
    public void onItemsLoaded(String[] items) {
        super.onItemsLoaded(items);
        // No copy is made; titles refers to the array passed in.
        titles = items;
    }
}
