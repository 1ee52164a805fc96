/*
 * Hosts a ScanPreferenceFragment as the screen's content, with the toolbar title taken from the
 * launching intent's "title" extra.
 */
package com.fensatra.t1fx.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.fensatra.t1fx.R;

import app.order2.ScanPreferenceFragment;

/**
 * Class for managing Preferences screen
 */
public final class PreferencesActivity extends BaseScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra("title");
        actionVisible = false;

        // Display the fragment as the main content.
        Fragment preferenceFragment = new ScanPreferenceFragment();
        // All of the intent's extras are handed on as the fragment's arguments, so the fragment
        // sees the same keys the activity was started with.
        preferenceFragment.setArguments(getIntent().getExtras());
        // Using replace rather than add means a repeated onCreate swaps in a fresh fragment
        // instead of stacking a second one in the same container.
        getFragmentManager().beginTransaction().replace(R.id.content, preferenceFragment).commit();
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_qrcodeset);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
