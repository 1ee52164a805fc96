/*
 * Collects feedback text and hands it to an ACTION_SEND chooser; the app itself neither stores nor
 * transmits it.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.fensatra.t1fx.R;

import app.util.DialogUtil;

/**
 * 意见反馈: the user writes a remark and sends it through an app of their choice (mail, SMS, ...).
 */
public class Feedback extends BaseScanActivity implements View.OnClickListener {
    private EditText contentInput;

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "意见反馈";
        actionVisible = false;
        filterVisible = false;
        contentInput = (EditText) findView(R.id.feedback_content);
        findView(R.id.feedback_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The text is trimmed first, so input of only spaces counts as empty and just shows a
        // toast.
        String content = contentInput.getText().toString().trim();
        if (content.isEmpty()) {
            DialogUtil.showToast(this, "请输入反馈内容");
            return;
        }
        // A plain-text ACTION_SEND with subject and body; createChooser asks for the target app on
        // every send.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(intent, "发送反馈"));
    }
}
