/*
 * Keeps a row of TextView tabs inside a HorizontalScrollView in step with a ViewPager.
 * setViewPager registers a page listener and builds the tabs. Tab index i stands for page i, so a
 * tap calls setCurrentItem(i) and a page selection recolours and centres tab i through selectTab.
 * The tabs are built only by refreshTabs, so it must be called again when the adapter's page count
 * or titles change.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle.
 * Tapping a tab shows its page; the current page's tab is highlighted and scrolled into view.
 * refreshTabs rebuilds the row after the adapter's pages changed.
 */
public class SlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    /**
     * Null until setViewPager is called; refreshTabs then leaves the row empty.
     */
    private ViewPager viewPager;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // Page selections from swipes and from setCurrentItem both arrive here, so the highlight
        // follows the pager whatever moved it.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        refreshTabs();
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void refreshTabs() {
        // The old tabs are removed first, so a rebuild never duplicates them.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) return;
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so that each anonymous click listener captures its own
            // iteration's index.
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // A null title falls back to the 1-based page number, so page 0 shows "1".
            tab.setText(title == null ? String.valueOf(i + 1) : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Re-applies the highlight because the newly built tabs start uncoloured.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Every child of tabsContainer is a TextView built above, so the cast holds.
            tab.setTextColor(i == position ? Color.parseColor("#1EA1FD") : Color.DKGRAY);
        }
        // getChildAt returns null for an out-of-range index, such as an empty adapter, and then
        // only the colours change.
        final View selected = tabsContainer.getChildAt(position);
        if (selected != null) {
            // Posted so the scroll uses tab positions from after the layout pass that follows a
            // rebuild.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: with tab left 300, tab width 100 and strip width 400, the
                    // target is 300 - 200 + 50 = 150; negative targets clamp to 0.
                    smoothScrollTo(Math.max(0, selected.getLeft() - getWidth() / 2 + selected.getWidth() / 2), 0);
                }
            });
        }
    }
}
