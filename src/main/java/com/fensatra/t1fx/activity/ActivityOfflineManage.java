/*
 * A tab screen for offline data, titled 离线数据管理, with tab titles taken from the offlie_mode array.
 * The pos extra sets mode, and mode 1 changes the title to 离线单据管理. The page indicator and both
 * action buttons are hidden.
 */
package com.fensatra.t1fx.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fensatra.t1fx.R;

import app.order2.OfflineManageFragment;
import app.order2.OfflineOrderFragment;

public class ActivityOfflineManage extends TabPagerActivity {

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "离线数据管理";
        actionVisible = false;
        pageIndicator.setVisibility(View.GONE);
        tabTitles = getResources().getStringArray(R.array.offlie_mode);
        actionVisible2 = false;
        if (getIntent() != null) {
            mode = getIntent().getIntExtra("pos", 0);

            if (mode == 1) {
                title = "离线单据管理";
            }
        }
    }

    @Override
    public Fragment createFragment(int position) {
        // Tab 1 (离线单据) lists the stored documents; mode 1 shows them on every tab.
        return mode == 1 || position == 1 ? OfflineOrderFragment.newInstance() : OfflineManageFragment.newInstance();
    }
}
