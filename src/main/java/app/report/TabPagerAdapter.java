/*
 * Serves pager pages from the list given to the constructor, kept as that same reference: getItem
 * returns the fragment at the position, getCount the list's size, and getPages hands callers the
 * very same list.
 */
package app.report;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragment pages (the main screen's bottom-navigation pages).
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> pages;

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> pages) {
        super(fragmentManager);
        this.pages = pages;
    }

    public List<Fragment> getPages() {
        return pages;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
