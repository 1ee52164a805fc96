/*
 * Shows one overdue-payment warning record passed in through intent extras, and lets the user text
 * or call the people in it. onCreate only starts a permission load, and fillDetails runs in its
 * callback. fillDetails reads a "type" array of 14 key names and looks up each value under its own
 * key in the same extras, masking the three amount fields unless the amount permission is granted.
 * Tapping either card opens the one shared DateFilterPopup. salesMode records which card opened
 * it, so the popup's message and phone rows pick the right number.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.PermissionLoader;

public class OutTimeWarnDetail extends BaseScanActivity implements View.OnClickListener {
    /**
     * One popup instance is reused for both cards: each open dismisses it and inflates a layout
     * into it again. It is created only after the 14-key check passes.
     */
    private DateFilterPopup popupManager;
    private CardView orderLayout, salesLayout;
    // true when the popup was opened from the sales card
    private boolean salesMode = false;
    /**
     * Filled in fillDetails and read again in onClick, which looks up the phone numbers from these
     * extras by key name.
     */
    private Bundle intentExtras;
    /**
     * Key names in fixed positions: 0 to 13 map to the labels filled below. onClick relies on
     * index 2 (contact phone), 4 (salesperson phone) and 13 (the second sales number).
     */
    private String[] keyNames;

    /**
     * Set from the permission callback just before fillDetails reads it, so it is never read at
     * its default.
     */
    private boolean showAmount;

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterVisible = false;
        actionVisible = false;
        title = "报警详情";
        // The screen stays empty until this loader calls back, because every label and click
        // listener is set up inside fillDetails.
        PermissionLoader loader = new PermissionLoader(this, "ordergoods");
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> enabledMap) {
                showAmount = enabledMap.get("查看金额权限");
                fillDetails();
            }
        });
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.outtimewarning);
    }

    private void fillDetails() {
        TextView docname, supplier_name, contact, tel, sales_name, sales_tel, order_date, order_no, pay_term,
                pay_money, already_pay, arrears, sales_phone, arrears_date, outtime;
        docname = (TextView) findView(R.id.docname);
        supplier_name = (TextView) findView(R.id.supplier_name);
        contact = (TextView) findView(R.id.contact);
        tel = (TextView) findView(R.id.tel);
        sales_name = (TextView) findView(R.id.sales_name);
        sales_tel = (TextView) findView(R.id.sales_tel);
        order_date = (TextView) findView(R.id.order_date);
        order_no = (TextView) findView(R.id.order_no);
        pay_term = (TextView) findView(R.id.pay_term);
        pay_money = (TextView) findView(R.id.pay_money);
        already_pay = (TextView) findView(R.id.already_pay);
        arrears = (TextView) findView(R.id.arrears);
        sales_phone = (TextView) findView(R.id.sales_phone);
        arrears_date = (TextView) findView(R.id.arrears_date);
        outtime = (TextView) findView(R.id.outtime);
        intentExtras = getIntent().getExtras();
        keyNames = intentExtras.getStringArray("type");
        // With fewer than 14 keys nothing is shown and no listeners are attached, so onClick can
        // never index keyNames past its end.
        if (keyNames == null || keyNames.length < 14) return;
        docname.setText(BillUtils.concatSerializables(keyNames[0],"信息"));
        supplier_name.setText(BillUtils.concatSerializables(keyNames[0], "：",intentExtras.getString(keyNames[0])));
        contact.setText(BillUtils.concatSerializables(keyNames[1], "：",intentExtras.getString(keyNames[1])));
        tel.setText(BillUtils.concatSerializables(keyNames[2], "：",intentExtras.getString(keyNames[2])));
        sales_name.setText(BillUtils.concatSerializables(keyNames[3], "：",intentExtras.getString(keyNames[3])));
        sales_tel.setText(BillUtils.concatSerializables(keyNames[4], "：",intentExtras.getString(keyNames[4])));
        order_date.setText(BillUtils.concatSerializables(keyNames[5], "：",intentExtras.getString(keyNames[5])));
        order_no.setText(BillUtils.concatSerializables(keyNames[6], "：",intentExtras.getString(keyNames[6])));
        pay_term.setText(BillUtils.concatSerializables(keyNames[7], "：",intentExtras.getString(keyNames[7])));
        // The amount fields keep their label, but the value is formatted only when showAmount is
        // true; otherwise it becomes "***". The same rule applies to the two lines after this one.
        pay_money.setText(BillUtils.concatSerializables(keyNames[8], "：",
                showAmount ? CommonUtil.formatDecimal(intentExtras.getString(keyNames[8])) : "***"));
        already_pay.setText(BillUtils.concatSerializables(keyNames[9], "：",
                showAmount ? CommonUtil.formatDecimal(intentExtras.getString(keyNames[9])) : "***"));
        arrears.setText(BillUtils.concatSerializables(keyNames[10], "：",
                showAmount ? CommonUtil.formatDecimal(intentExtras.getString(keyNames[10])) : "***"));
        arrears_date.setText(BillUtils.concatSerializables(keyNames[11], "：",intentExtras.getString(keyNames[11])));
        outtime.setText(BillUtils.concatSerializables(keyNames[12], "：",intentExtras.getString(keyNames[12])));
        sales_phone.setText(BillUtils.concatSerializables(keyNames[13], "：",intentExtras.getString(keyNames[13])));
        orderLayout = (CardView) findView(R.id.orderlayout);
        salesLayout = (CardView) findView(R.id.saleslayout);
        popupManager = DateFilterPopup.newInstance();
        // The popup's own rows report to this activity too, so onClick handles both the two cards
        // and the rows inflated into the popup.
        popupManager.setClickListener(this);
        orderLayout.setOnClickListener(this);
        salesLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orderlayout:
                // Dismissing first means that tapping a card while the popup is already showing
                // re-inflates it and moves it under that card.
                popupManager.dismiss();
                salesMode = false;
                popupManager.inflateLayout(this, R.layout.popcustomer);
                popupManager.showAsDropdown(orderLayout);
                break;
            case R.id.saleslayout:
                popupManager.dismiss();
                salesMode = true;
                popupManager.inflateLayout(this, R.layout.popcustomer);
                popupManager.showAsDropdown(salesLayout);
                break;
            case R.id.mmslayout:
                //mms
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                // In sales mode the number under key 13 is preferred. The number under key 4 is
                // used only when key 13's value is not a phone number and key 4's is. If neither
                // is valid, key 13 is still used.
                if (salesMode) {
                    if (!CommonUtil.isPhoneNumber(intentExtras.getString(keyNames[13])) &&
                            CommonUtil.isPhoneNumber(intentExtras.getString(keyNames[4]))) {
                        newIntent.setData(Uri.parse("smsto:" + intentExtras.getString(keyNames[4])));
                    } else {
                        newIntent.setData(Uri.parse("smsto:" + intentExtras.getString(keyNames[13])));
                    }

                } else
                    newIntent.setData(Uri.parse("smsto:" + intentExtras.getString(keyNames[2])));
                Intent chooserIntent = Intent.createChooser(newIntent, "请选择");
                if (chooserIntent != null) {
                    this.startActivity(chooserIntent);
                }
                popupManager.dismiss();
                break;
            // In sales mode this opens a second popup, poptelphone, under the sales card, whose
            // rows are handled below. In customer mode it dials the contact number directly.
            case R.id.tellayout:
                popupManager.dismiss();
                if (salesMode) {
                    popupManager.inflateLayout(this, R.layout.poptelphone);
                    popupManager.showAsDropdown(salesLayout);
                } else {
                    Intent o = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + intentExtras.getString(keyNames[2])));
                    Intent i = Intent.createChooser(o, "请选择");
                    if (i != null) {
                        this.startActivity(i);
                    }
                }
                break;
            // Dials the number under key 13, then closes the popup.
            case R.id.tel_layout:
                Intent o = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + intentExtras.getString(keyNames[13])));
                Intent i = Intent.createChooser(o, "请选择");
                if (i != null) {
                    this.startActivity(i);
                }
                popupManager.dismiss();
                break;
            // Dials the salesperson number under key 4, then closes the popup.
            case R.id.phone_layout:
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + intentExtras.getString(keyNames[4])));
                Intent phoneChooser = Intent.createChooser(phoneIntent, "请选择");
                if (phoneChooser != null) {
                    this.startActivity(phoneChooser);
                }
                popupManager.dismiss();
                break;
        }
    }
}
