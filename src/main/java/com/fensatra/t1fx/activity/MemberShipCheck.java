/*
 * Member card search form that collects card number, holder and phone, hands them to
 * MemberShipResult, and passes the chosen result back to its own caller. Confirm needs at least
 * one of the three fields. A RESULT_OK answer with extras is forwarded with result code 300, and
 * the screen then closes.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.t1fx.R;

import app.util.DialogUtil;

/**
 * 会员卡筛选界面
 *
 */
public class MemberShipCheck extends BaseScanActivity implements View.OnClickListener{

    private Button confirmButton;
    private Button cancelButton;
    private EditText telPhoneEdit;
    private EditText cardNoEdit;
    private EditText cardHostEdit;
    private EditText passwordEdit;

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_membership_check);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar)findView(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "会员卡选择";
        actionVisible = false;
        bindViews();
    }

    private void bindViews() {
        cardNoEdit = (EditText) findView(R.id.cardno);
        cardHostEdit = (EditText) findView(R.id.cardhost);
        telPhoneEdit = (EditText) findView(R.id.telphone);
        confirmButton = (Button) findView(R.id.confirm);
        cancelButton = (Button) findView(R.id.cancle);
        passwordEdit = (EditText) findView(R.id.password);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an answer that carries extras is relayed; any other answer leaves this form open.
        if (resultCode == RESULT_OK && data.getExtras() != null) {
            setResult(300, data);
            finish();
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.confirm:
                // The password field plays no part in this check.
                if (cardNoEdit.length() == 0 && cardHostEdit.length() == 0 && telPhoneEdit.length() == 0)
                    DialogUtil.showToast(this, "必须输入卡号，持卡人，手机号中的其中一项");
                else {
                    Intent i = new Intent(this, MemberShipResult.class);
                    // unit is sent empty and ischoose true. Order date and type are passed through
                    // from this screen's own intent, and the type defaults to 1.
                    i.putExtra("unit", "");
                    i.putExtra("cardno", cardNoEdit.getText().toString());
                    i.putExtra("cardhost", cardHostEdit.getText().toString());
                    i.putExtra("telphone", telPhoneEdit.getText().toString());
                    i.putExtra("ischoose", true);
                    i.putExtra("orderdate", getIntent().getStringExtra("orderdate"));
                    i.putExtra("ordertypeid", getIntent().getIntExtra("ordertypeid", 1));
                    startActivityForResult(i, 0);
                }
                break;

            case R.id.cancle:
                finish();
                break;

            default:
                break;
        }
    }
}
