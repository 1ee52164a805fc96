/*
 * Base screen for a searchable, paged list with an optional side drawer of menu entries. onCreate
 * looks up the views and wires the search field, clear button, list and menu adapter. onPostCreate
 * then applies the subclass's flags, calls initList and the abstract loadData. Load results come
 * back through onListLoaded, showToast, showError and onItemsLoaded; each of them stops the list's
 * loading indicators, and most also set the footer text. Subclasses plug in through onLoadMore,
 * onRefresh2, onSearchClick, onListItemClick, onMenuItemSelected and onDrawerOpened.
 */
package com.fensatra.t1fx.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.DialogUtil;

import views.LoadMoreFooterView;
import views.PullHeaderView;
import views.XListView;

/**
 * Searchable list screen with an optional side menu drawer.
 */
public abstract class SearchListActivity extends BaseScanActivity implements View.OnClickListener {
    private ImageButton clearButton, menuButton;
    private Button searchButton;
    private DrawerLayout drawerLayout;
    private ListView menuList;
    protected AutoCompleteTextView searchInput;
    /**
     * Rows are maps keyed by column name. The shown column depends on the adapter's selection mode
     * (see bindViewHolder).
     */
    protected SortableListAdapter<Map<String, String>> menuAdapter;
    protected XListView listView;
    /**
     * These flags are read only in onPostCreate and initList, so a subclass must set them by the
     * end of its own onCreate.
     */
    protected boolean loadMoreEnabled = true, searchEnabled = true, pullRefreshEnabled = true, drawerEnabled = false;
    /**
     * Kept so the text watcher can put the hint back after a tap on the search field has cleared
     * it.
     */
    private String searchHint = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearButton = (ImageButton) findView(R.id.imageButton);
        searchButton = (Button) findView(R.id.search_button);
        searchInput = (AutoCompleteTextView) findView(R.id.search_text);
        menuList = (ListView) findView(R.id.menulist);
        listView = (XListView) findView(R.id.containlist);
        drawerLayout = (DrawerLayout) findView(R.id.drawerlayout);
        menuButton = (ImageButton) findView(R.id.menu);
        clearButton.setOnClickListener(this);
        // The screens load their next page in onRefresh2 and reload the first in onLoadMore (which
        // sets the refresh time): the list's pull-up / footer is onRefresh2, its pull-down onLoadMore.
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                SearchListActivity.this.onLoadMore();
            }

            @Override
            public void onLoadMore() {
                onRefresh2();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the header row acts like a pull-down and a tap on the footer acts like
                // a pull-up. So the retry or "more" footer text reaches onRefresh2.
                if (view instanceof PullHeaderView) {
                    onLoadMore();
                } else if (view instanceof LoadMoreFooterView) {
                    onRefresh2();
                } else {
                    // Header rows are subtracted so subclasses get a data index. For example, with
                    // one header, tapping the first data row gives position 1, which becomes 0.
                    onListItemClick(position - listView.getHeaderViewsCount());
                }
            }
        });

        menuAdapter = new SortableListAdapter<Map<String, String>>(SearchListActivity.this) {
            @Override
            public int getLayoutId() {
                return R.layout.menu_item;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                TextView menuView = (TextView) holder.findView(R.id.comp);
                Map<String, String> data = getItem(position);
                if (data != null) {
                    // Selection mode 60 shows column 4, mode 64 shows column 2, and any other mode
                    // shows column 1. So in mode 60 getColumns() needs at least five entries.
                    if (getSelectionMode() == 60) {
                        menuView.setText(data.get(getColumns()[4]));
                    } else if (getSelectionMode() == 64) {
                        menuView.setText(data.get(getColumns()[2]));
                    } else {
                        menuView.setText(data.get(getColumns()[1]));
                    }
                }
            }
        };
        searchInput.setOnClickListener(this);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go key runs the same path as the search button. Returning false
                // lets the default editor handling still run.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onClick(searchButton);
                }
                return false;
            }
        });
        searchInput.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field gets its stored hint back and hides the clear button. Any text
                // makes the clear button visible.
                if (BillUtils.isEmptyValue(s)) {
                    searchInput.setHint(searchHint);
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The adapter is attached even when the drawer is disabled. Item clicks and drawer
        // callbacks are only wired by setupListeners.
        menuList.setAdapter(menuAdapter);
    }

    protected void onRefresh2() {
    }

    /**
     * Runs only from onPostCreate and only when drawerEnabled. Without it, menu taps never reach
     * onMenuItemSelected.
     */
    private void setupListeners() {
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemSelected(position);
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                SearchListActivity.this.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed only when the drawer is enabled and drawerLayout.isDrawerOpen(menuList) is
            // true.
            if (drawerEnabled && drawerLayout.isDrawerOpen(menuList)) {
                drawerLayout.closeDrawer(menuList);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Arrow up scrolls one row up and hides the keyboard so the search field no longer
            // keeps it open. Arrow down does the same one row down, bounded by the last index,
            // getCount() - 1.
            if (listView != null && listView.getFirstVisiblePosition() > 0) {
                listView.smoothScrollToPosition(listView.getFirstVisiblePosition() - 1);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (listView != null && listView.getLastVisiblePosition() < listView.getCount() - 1) {
                listView.smoothScrollToPosition(listView.getLastVisiblePosition() + 1);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        // All other keys, and a back key that closed nothing, go to the base class.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With the drawer disabled it is locked closed, so a swipe cannot open it either.
        if (drawerEnabled) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(this);
            setupListeners();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        if (!searchEnabled) {
            findView(R.id.SearchLayout).setVisibility(View.GONE);
        }
        // initList runs before loadData so the pull and load flags are in force before the first
        // request.
        initList();
        loadData();
    }

    /**
     * Applies loadMoreEnabled and pullRefreshEnabled to the list. Runs in onPostCreate; a
     * subclass that sets the flags late in onCreate may call it there too.
     */
    protected void initList() {
        listView.setPullLoadEnable(loadMoreEnabled);
        listView.setPullRefreshEnable(pullRefreshEnabled);
    }

    /**
     * Closes the drawer, empties the search text, moves focus to the list and hides the keyboard.
     * An override that skips super leaves the drawer open.
     */
    protected void onMenuItemSelected(int position) {
        drawerLayout.closeDrawer(menuList);
        if (searchInput.findFocus() != null) {
            searchInput.findFocus().clearFocus();
        }
        // Setting empty text fires the text watcher, which restores the hint and hides the clear
        // button.
        searchInput.setText("");
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        listView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    protected void onDrawerOpened() {

    }

    protected void onListItemClick(int position) {
    }

    @Override
    public void showToast(String message) {
        // Data rows are the count minus header and footer views. For example, with one header, one
        // footer and getCount() of 2, there are 0 rows, so the message is toasted and the
        // empty-result footer text is set. Otherwise only the end-of-list footer text is set.
        if (listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() <= 0) {
            DialogUtil.showToast(this, message);
            listView.setFootText("\u672a\u80fd\u67e5\u8be2\u5230\u9700\u6c42\u6570\u636e");
        } else {
            listView.setFootText("\u4e0b\u9762\u5df2\u7ecf\u6ca1\u6709\u4e86");
        }
        stopListLoading();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_button:
                onSearchClick();
                break;
            case R.id.menu:
                // The menu button toggles the drawer whatever its current state.
                if (drawerLayout.isDrawerOpen(menuList)) {
                    drawerLayout.closeDrawer(menuList);
                } else {
                    drawerLayout.openDrawer(menuList);
                }
                break;
            case R.id.search_text:
                // Tapping the field shows the search button and blanks the hint. restartInput
                // makes the input method pick the field up again.
                searchButton.setVisibility(View.VISIBLE);
                searchInput.setHint("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.restartInput(searchInput);
                break;
            case R.id.imageButton:
                // Clearing the text goes through the text watcher like any other edit.
                searchInput.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed instead of leaving the screen, but only when the drawer is
        // enabled.
        if (drawerEnabled && drawerLayout.isDrawerOpen(menuList)) {
            drawerLayout.closeDrawer(menuList);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The base version only stamps the list's refresh time. Overrides that reload should call
     * super to keep that stamp.
     */
    protected void onLoadMore() {
        listView.setRefreshTime(new Date());
    }

    /**
     * Sets the hint of the search text field.
     *
     * @param string the hint text
     */
    public void setSearchHint(String string) {
        // Stored as well as shown, because the text watcher reapplies it when the field becomes
        // empty.
        this.searchHint = string;
        searchInput.setHint(string);
    }

    public XListView getListView() {
        return listView;
    }

    public void stopListLoading() {
        // Both indicators are stopped, since callers do not know whether a pull-down or a pull-up
        // started the load.
        listView.stopLoadMore();
        listView.stopRefresh();
    }


    @Override
    protected void setLayout() {
        setContentView(R.layout.business_list);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Called once, at the end of onPostCreate.
     */
    protected abstract void loadData();

    protected void onSearchClick() {
    }

    @Override
    public void showError(String errorInfo) {
        super.showError(errorInfo);
        stopListLoading();
        // The retry footer text appears only when no data rows are shown. Tapping that footer
        // calls onRefresh2 through the item click handler.
        if (listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() <= 0) {
            listView.setFootText("\u70b9\u51fb\u91cd\u8bd5");
        }
    }

    @Override
    public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean refresh) {
        super.onListLoaded(list, columns, refresh);
        // Only non-refresh results change the footer. A page under 20 rows counts as the last one:
        // 13 rows sets the end-of-list text, while 20 rows sets the load-more text.
        if (!refresh) {
            if (list.size() < 20) {
                listView.setFootText("\u4e0b\u9762\u5df2\u7ecf\u6ca1\u6709\u4e86");
            } else {
                listView.setFootText("\u70b9\u51fb\u6216\u4e0a\u62c9\u52a0\u8f7d\u66f4\u591a");
            }
        }
        stopListLoading();
    }

    @Override
    public void onItemsLoaded(String[] items) {
        // Indicators are stopped here too, so the list does not stay in a loading state after a
        // column-name response.
        super.onItemsLoaded(items);
        stopListLoading();
    }
}
