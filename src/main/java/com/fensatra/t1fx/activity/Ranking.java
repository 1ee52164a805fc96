/*
 * Builds a portrait tabbed ranking screen whose tabs depend on module permissions that are loaded
 * asynchronously. The callback creates up to three fragments in a fixed order and takes the
 * matching titles from the ranking_tabs array. It then calls onPostCreate itself, with the saved
 * state, so the pager is set up only after the fragment list and titles exist. If no tab is
 * permitted, it shows a toast and finishes.
 */
package com.fensatra.t1fx.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fensatra.t1fx.R;

import app.order2.GoodsRankFragment;
import app.order2.RankingFragment;
import app.order2.RankingFragment2;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tabbed ranking screen; the tabs shown depend on the user's module permissions.
 */
public class Ranking extends TabPagerActivity {
    /**
     * Null until the permission callback runs. Its order matches tabTitles position by position.
     */
    private List<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialPage = 0;
        title = getResources().getString(R.string.ranking);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final Bundle savedState = savedInstanceState;

        PermissionLoader loader = new PermissionLoader(this, "model");
        loader.setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> enabledMap) {
                fragments = new ArrayList<>();
                String[] allTabs = getResources().getStringArray(R.array.ranking_tabs);
                String[] enabledTabs;
                // Sized for all three tabs. pos counts the filled slots, so titles stay aligned
                // with fragments. For example, if only phsp and phyw are allowed, the lists are
                // RankingFragment and GoodsRankFragment with titles 0 and 2.
                enabledTabs = new String[3];
                int pos = 0;
                if (enabledMap.get("phsp")) {
                    RankingFragment fragment = new RankingFragment();
                    fragments.add(fragment);
                    enabledTabs[pos++] = allTabs[0];
                }
                if (enabledMap.get("phkh")) {
                    RankingFragment2 fragment = new RankingFragment2();
                    fragments.add(fragment);
                    enabledTabs[pos++] = allTabs[1];
                }
                if (enabledMap.get("phyw")) {
                    GoodsRankFragment fragment = new GoodsRankFragment();
                    fragments.add(fragment);
                    enabledTabs[pos++] = allTabs[2];
                }

                tabTitles = new String[fragments.size()];
                if (tabTitles.length == 0) {
                    DialogUtil.showToast(Ranking.this, "没有任何子模块权限");
                    finish();
                    return;
                }
                // Only the first pos titles are copied, which drops the unused slots left at the
                // end.
                System.arraycopy(enabledTabs, 0, tabTitles, 0, pos);
                // This is called with the saved state captured before the callback, once fragments
                // and tabTitles are both ready.
                onPostCreate(savedState);
            }
        });

        actionVisible2 = false;

    }

    @Override
    public Fragment createFragment(int position) {
        // Valid positions run from 0 to one less than the number of permitted tabs.
        return fragments.get(position);
    }
}
