/*
 * Member card detail screen that shows thirteen label and value pairs passed in through the
 * launching intent. onCreate binds the text views first and then fills them, because fillDetails
 * writes into the bound fields.
 */
package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;

public class MemberDetail extends BaseScanActivity {

    private TextView nameView;
    private TextView birthdayView;
    private TextView addressView;
    private TextView telView;
    private TextView emailView;
    private TextView cardTypeView;
    private TextView creditView;
    private TextView discountView;
    private TextView totalCreditView;
    private TextView availableMoneyView;
    private TextView overdrawView ;
    private TextView consumeTimesView;
    private TextView consumeMoneyView;

    private void fillDetails() {
        // The extras carry the label array under keyword, plus one string value per label.
        Bundle bundle = getIntent().getExtras();
        String[] labels = bundle.getStringArray("keyword");
        // Needs at least 13 labels; otherwise every view keeps its layout text.
        if (labels == null || labels.length < 13)
            return;
        // Each label is also the extra key for its value, shown as label:value. If labels[4] is
        // Tel and extra Tel holds 123, the view reads Tel:123.
        nameView.setText(BillUtils.concatSerializables(labels[1], ":", bundle.getString(labels[1])));
        birthdayView.setText(BillUtils.concatSerializables(labels[2], ":", bundle.getString(labels[2])));
        addressView.setText(BillUtils.concatSerializables(labels[3], ":", bundle.getString(labels[3])));
        telView.setText(BillUtils.concatSerializables(labels[4], ":", bundle.getString(labels[4])));
        emailView.setText(BillUtils.concatSerializables(labels[5], ":", bundle.getString(labels[5])));
        // Label order differs from view order: index 0 is the card type, 6 the discount and 7 the
        // credit.
        cardTypeView.setText(BillUtils.concatSerializables(labels[0], ":", bundle.getString(labels[0])));
        creditView.setText(BillUtils.concatSerializables(labels[7], ":", bundle.getString(labels[7])));
        discountView.setText(BillUtils.concatSerializables(labels[6], ":", bundle.getString(labels[6])));
        totalCreditView.setText(BillUtils.concatSerializables(labels[8], ":", bundle.getString(labels[8])));
        // The money values at indexes 9, 10 and 12 go through CommonUtil.formatDecimal before
        // display.
        availableMoneyView.setText(BillUtils.concatSerializables(labels[9], ":", CommonUtil.formatDecimal((Object) bundle.getString(labels[9]))));
        overdrawView.setText(BillUtils.concatSerializables(labels[10], ":", CommonUtil.formatDecimal((Object) bundle.getString(labels[10]))));
        consumeTimesView.setText(BillUtils.concatSerializables(labels[11], ":", bundle.getString(labels[11])));
        consumeMoneyView.setText(BillUtils.concatSerializables(labels[12], ":", CommonUtil.formatDecimal((Object) bundle.getString(labels[12]))));
    }

    private void bindViews() {
        nameView = (TextView) findView(R.id.membername);
        birthdayView= (TextView) findView(R.id.birthday);
        addressView= (TextView) findView(R.id.address);
        telView= (TextView) findView(R.id.tel);
        emailView= (TextView) findView(R.id.email);
        cardTypeView= (TextView) findView(R.id.cardtype);
        creditView= (TextView) findView(R.id.credit);
        discountView= (TextView) findView(R.id.discount);
        totalCreditView= (TextView) findView(R.id.totalcredit);
        availableMoneyView= (TextView) findView(R.id.availablemoney);
        overdrawView = (TextView) findView(R.id.overdraw);
        consumeTimesView= (TextView) findView(R.id.consumetimes);
        consumeMoneyView= (TextView) findView(R.id.consumemoney);
    }



    @Override
    protected void setLayout() {
        setContentView(R.layout.memberdetail);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar)findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = false;
        filterVisible = false;
        title = "会员信息详情";
        bindViews();
        fillDetails();
    }

}
