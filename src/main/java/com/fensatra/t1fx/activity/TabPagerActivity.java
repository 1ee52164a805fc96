/*
 * Base screen that shows up to three fragment pages in a MyViewPager under a row of tab labels,
 * with a cursor view that slides under the current tab. Subclasses set tabTitles, and optionally
 * actionText, actionVisible2, showExtraButtons and initialPage, before onPostCreate. onPostCreate
 * sizes the cursor to screen width divided by page count, labels and wires tab1 to tab3, builds
 * the adapter from createFragment and opens initialPage. One click listener routes the tab and
 * button clicks. The page change listener moves the cursor, calls onTabSelected and recolors the
 * tabs.
 */
package com.fensatra.t1fx.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.List;

import views.MyViewPager;

/**
*page viewpagercontainer, eg, business_detail.xml
*/
public abstract class TabPagerActivity extends BaseScanActivity {
    protected String[] tabTitles;
    private TextView[] tabViews;
    protected TabFragmentAdapter pagerAdapter;

    protected MyViewPager viewPager;
    protected LinearLayout pageIndicator;
    private View cursor;
    /**
     * Index of the tab currently drawn red, so the next selection can turn it back to black.
     */
    private int currentPage = 0;
    private int cursorWidth = 0;

    protected int pageCount = 2;
    protected String actionText = "";
    protected boolean actionVisible2 = true;

    protected int initialPage = 1;//默认1
    protected boolean showExtraButtons = false;

    private LinearLayout.LayoutParams cursorParams;

    /**
     * Example: a screen 1080 pixels wide with 2 pages gives a 540-pixel cursor.
     */
    private void updateCursorWidth() {
        if (pageCount > 0) {
            DisplayMetrics display = this.getResources().getDisplayMetrics();
            cursorWidth = display.widthPixels / pageCount;
            cursorParams = (LinearLayout.LayoutParams) cursor.getLayoutParams();
            cursorParams.width = cursorWidth;
            cursor.setLayoutParams(cursorParams);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateCursorWidth();
        // After a configuration change the cursor is resized and the pager returns to page 0. The
        // scroll callback then moves the cursor's margin.
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.business_detail);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cursor = findView(R.id.cursor);
        viewPager = (MyViewPager) findView(R.id.viewpage);
        pageIndicator = (LinearLayout) findView(R.id.nagetination);
        actionVisible = false;
        titleClickable = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without tabTitles nothing else is set up: no adapter, tabs or buttons.
        if (tabTitles != null) {
            pageCount = tabTitles.length;
        } else {
            return;
        }

        // The layout has three tab labels, found by the names tab1 to tab3. Labels past pageCount
        // are hidden; with 2 pages, tab3 is gone.
        tabViews = new TextView[3];
        updateCursorWidth();

        for (int i = 0; i < 3; i++) {
            int textId = getResources().getIdentifier("tab" + (i + 1), "id", getPackageName());
            if (textId > 0) {
                tabViews[i] = (TextView) findView(textId);
                if (i >= pageCount) {
                    tabViews[i].setVisibility(View.GONE);
                    continue;
                } else {
                    tabViews[i].setText(tabTitles[i]);
                    tabViews[i].setOnClickListener(tabClickListener);
                }
            }
        }
        // The first tab starts red to match currentPage 0. If initialPage is another page,
        // setCurrentItem below fires onPageSelected, which recolors.
        tabViews[0].setTextColor(Color.RED);

        Button btn = (Button) findView(R.id.actionbtn);
        btn.setOnClickListener(tabClickListener);
        btn.setText(actionText);
        btn.setVisibility(actionVisible2 ? View.VISIBLE : View.GONE);

        if (showExtraButtons) {
            btn = (Button) findView(R.id.button);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(tabClickListener);

            btn = (Button) findView(R.id.delbtn);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(tabClickListener);
        }
        // The listener is added before the adapter and setCurrentItem, so the opening page also
        // reaches onTabSelected.
        viewPager.addOnPageChangeListener(pageChangeListener);
        pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager());
        // With the limit equal to the page count, every page stays alive while swiping.
        viewPager.setOffscreenPageLimit(pageCount);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initialPage);
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tab ids map to fixed positions 0, 1 and 2.
            switch (view.getId()) {
                case R.id.tab1:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.tab2:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.tab3:
                    viewPager.setCurrentItem(2);
                    break;
                case R.id.actionbtn:
                    onActionClick();
                    break;
                case R.id.button:
                    onExtraButtonClick();
                    break;
                case R.id.delbtn:
                    onDelClick();
                    break;
            }
        }
    };

    /**
     * Called once per position from the adapter's constructor in onPostCreate, so any state it
     * reads must already be set.
     */
    public abstract Fragment createFragment(int position);

    public void onActionClick() {

    }

    public void onExtraButtonClick() {
    }

    public void onDelClick() {
    }

    private class TabFragmentAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public TabFragmentAdapter(FragmentManager fm) {
            super(fm);
            this.fragments = new ArrayList<Fragment>();
            // All fragments are built up front. getItem just returns the cached one for its
            // position.
            for (int i = 0; i < pageCount; i++) {
                fragments.add(createFragment(i));
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Example: cursorWidth 360 with 3 pages, scrolling from page 1 with a 540-pixel
            // offset, gives 360 + 540 / 3 = 540.
            int toPosition = cursorWidth * position + positionOffsetPixels / pageCount;
            cursorParams.leftMargin = toPosition;
            cursor.setLayoutParams(cursorParams);
        }

        @Override
        public void onPageSelected(int position) {
            // The hook runs before the recolor, so currentPage still holds the previous page
            // during it.
            onTabSelected(position);

            tabViews[currentPage].setTextColor(Color.BLACK);
            tabViews[position].setTextColor(Color.RED);
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int value) {
        }

    };

    public void onTabSelected(int position) {

    }
}
