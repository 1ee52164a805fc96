/*
 * Hosts the main tabbed screen: a bottom navigation bar plus a pager whose fragments are built
 * only after the "model" permission map arrives from PermissionLoader, with the home fragment
 * opened first. The shared permissions map filled there gates the settings tab, the scan action
 * and the fragments' own checks, and openModule adds entries to it later. Once the pages exist,
 * refreshData loads further settings and, outside demo mode, chains company info, then database
 * setup and the authorization check through httpTask callbacks. A popup under the action button
 * offers scanning, whose result returns through onActivityResult to onScanned, and adding modules
 * to the home page.
 */
package com.fensatra.t1fx.activity;

import app.report.TabPagerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fensatra.t1fx.R;

import app.order2.AuditListFragment;
import app.order2.BillSearchFragment;
import app.order2.HomeFragment2;
import app.order2.ReportFormFragment;
import app.order2.SettingsFragment;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.BillUtils;
import app.util.BottomNavUtil;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.ParcelableList;
import app.util.PermissionLoader;
import app.util.PrintThread;
import app.util.SwipeCallback;

import app.data.DataCallback;
import app.data.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

import views.MyViewPager;

/**
 * Implements four listener interfaces so navigation taps, page changes, popup clicks and swipe
 * toggles all come back to this activity, which keeps the bottom menu and the pager in step by
 * index.
 */
@SuppressWarnings("ConstantConditions")
public class NewMainActivity extends BaseScanActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener,
        View.OnClickListener, SwipeCallback.SwipeListener {

    private PopupWindow popupWindow;
    private MyViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    /**
     * Index of the page last reported by onPageSelected; onClick uses it to find the fragment
     * behind the popup's add-modules action.
     */
    private int currentPosition;
    private View popupView;
    /**
     * True only while the pager reports scroll state 1 (dragging); set in onPageScrollStateChanged
     * and read by onPageScrolled.
     */
    private boolean isBillTabSelected;

    /**
     * Passed by reference to each tab fragment, so later puts from openModule reach them too;
     * hasPermission treats a key that is absent as not granted.
     */
    private Map<String, Boolean> permissions = new HashMap<>(); //权限

    /**
     * Request code used when the home fragment starts the add-module screen, so the result is
     * routed to that fragment.
     */
    private int requestCode = 1;

    @Override
    public void setSwipeEnabled(boolean isEnabled) {
        // Reached through SwipeCallback.SwipeListener, letting a child view stop the pager from
        // taking horizontal swipes and turn it back on.
        viewPager.setPagingEnabled(isEnabled);
    }

    @Override
    public void onPageSelected(int position) {
        this.currentPosition = position;
        // Menu item order must match page order, since the page position is used directly as the
        // menu index; without the settings page the pager has four pages, so the fifth item is
        // never reached here.
        MenuItem item = bottomNavigation.getMenu().getItem(position);
        item.setChecked(true);
        String title = item.getTitle().toString();
        updateTitle(title);
        // The action button shows only when the title is a suffix of the home-page text, an exact
        // match included.
        setActionVisible("首页".endsWith(title));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //扫描二维码/条形码回传
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            String result = data.getStringExtra("result");
            onScanned(result);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: after confirmation it stops MyService (started in
        // initViews), drops cached permissions and finishes.
        DialogUtil.showConfirm(this, getString(R.string.logout_confirm), (dialog, which) -> {
            Intent intent = new Intent(NewMainActivity.this, MyService.class);
            stopService(intent);
            PermissionLoader.clearCache();
            finish();
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks act only while the popup is showing, and the popup is dismissed first so it does
        // not stay over the next screen.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            switch (id) {
                //扫一扫
                case R.id.qrsacn:
                    // The "sp" entry gates scanning; the scanned text returns in onActivityResult
                    // under request code 0.
                    if (hasPermission("sp"))
                        startActivityForResult(new Intent(this, CaptureActivity.class), 0);
                    else
                        DialogUtil.showToast(this, "未被授权执行该动作功能");
                    break;

                //添加模块
                case R.id.add_common_modules:
                    PagerAdapter adapter = viewPager.getAdapter();
                    if (adapter instanceof TabPagerAdapter) {
                        // currentPosition indexes the adapter's page list, whose order is set in
                        // onCreate; only the home fragment supports this action.
                        Fragment fragment = ((TabPagerAdapter) adapter).getPages().get(currentPosition);
                        if (fragment.getClass() == HomeFragment2.class) {
                            Intent intent = new Intent();
                            // The home fragment's current warn items go along as "picked", so the
                            // add screen knows what is already chosen.
                            intent.putExtra("picked", new ParcelableList(((HomeFragment2) fragment).getWarnItems()));
                            intent.setClass(this, AddModelActivity.class);
                            // Started from the fragment rather than the activity so the result is
                            // delivered to HomeFragment2.
                            fragment.startActivityForResult(intent, requestCode);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden at start; onPageSelected turns it on or off for each tab.
        actionVisible = false;
        titleClickable = false;

        backButton.setVisibility(View.GONE);

        // The views must exist before the permission callback below, which sets the adapter on
        // viewPager.
        initViews();

        // Pages are built only after permissions load, because every fragment gets the shared map
        // and the settings page depends on "sz"; until then the pager has no adapter.
        new PermissionLoader(this, "model").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permissions) {
                NewMainActivity.this.permissions.putAll(permissions);
                List<Fragment> fragments = new ArrayList<>();
                AuditListFragment fragment0 = new AuditListFragment();
                fragment0.setAuditStates(NewMainActivity.this.permissions);
                fragments.add(fragment0);
                BillSearchFragment fragment1 = new BillSearchFragment();
                fragment1.setPermissions(NewMainActivity.this.permissions);
                fragments.add(fragment1);
                HomeFragment2 fragment2 = new HomeFragment2();
                fragment2.setAuditMap(NewMainActivity.this.permissions);
                fragments.add(fragment2);    //首页
                ReportFormFragment fragment3 = new ReportFormFragment();
                fragment3.setPermissions(NewMainActivity.this.permissions);
                fragments.add(fragment3);
                // Settings becomes page index 4 only with "sz"; onNavigationItemSelected checks
                // the same key before jumping there.
                if (hasPermission("sz")) {
                    fragments.add(new SettingsFragment());   //设置
                }
                // Keeps every page alive so that switching tabs does not recreate fragments; with
                // all five pages the limit is 5.
                viewPager.setOffscreenPageLimit(fragments.size());
                viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
                viewPager.addOnPageChangeListener(NewMainActivity.this);
                // Opens on the home fragment; indexOf gives 2 because it is the third page added.
                viewPager.setCurrentItem(fragments.indexOf(fragment2));
                // refreshData starts the remaining loads only once the permission map and pages
                // are in place.
                refreshData();
                registerScannerReceiver();
            }
        });
    }

    public void ensureCompanyInfo() {
        // Demo mode skips the whole company-info chain, so initDatabase and checkAuthorization do
        // not run either.
        if (!BaseApplication.isDemoMode())
            loadCompanyInfo();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires only during a drag that leaves page 3 fully in place with offset 0; while the drag
        // is between pages the offset is non-zero and no toast is shown.
        if (position == 3 && isBillTabSelected && positionOffsetPixels == 0)
            DialogUtil.showToast(this, getString(R.string.author_forbidden));
    }

    // 状态 1 表示正在拖动
    @Override
    public void onPageScrollStateChanged(int state) {
        isBillTabSelected = state == 1;
    }

    @Override
    protected void onScanned(String barcode) {
        // The base handling runs first, then the barcode opens GoodsManage with it as the "filter"
        // extra.
        super.onScanned(barcode);
        Intent i = new Intent(this, GoodsManage.class);
        i.putExtra("filter", barcode);
        startActivity(i);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_new_main);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_audit:
                viewPager.setCurrentItem(0, false);
                result = true;
                break;

            case R.id.menu_bill:
                viewPager.setCurrentItem(1, false);
                result = true;
                break;

            case R.id.menu_home:
                viewPager.setCurrentItem(2, false);
                result = true;
                break;

            case R.id.menu_reportform:

                viewPager.setCurrentItem(3, false);
                result = true;
                break;

            case R.id.menu_set:
                if (hasPermission("sz")) {
                    viewPager.setCurrentItem(4, false);
                    result = true;
                } else {
                    DialogUtil.showToast(this, getString(R.string.author_forbidden));
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onRefresh() {
        // A new PopupWindow is built on each call around the same popupView from initViews, then
        // dropped below actionButton.
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // Older platform versions only dismiss a popup on outside touches when it has a
        // background, which setOutsideTouchable depends on.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Made non-focusable despite the constructor's true, so key events such as back keep going
        // to the activity.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(popupView);
        popupWindow.update();
        popupWindow.showAsDropDown(actionButton);
    }

    private void initViews() {
        initBottomNavigation();
        initViewPager();
        // Started here and stopped only in the back-press confirm handler.
        Intent i = new Intent(this, MyService.class);
        startService(i);

        actionIcon = R.drawable.home_add;
        // Inflated once and reused by every popup that onRefresh creates; both entries send their
        // clicks to onClick.
        popupView = View.inflate(this, R.layout.popwindow_add, null);
        popupView.findViewById(R.id.qrsacn).setOnClickListener(this);
        popupView.findViewById(R.id.add_common_modules).setOnClickListener(this);
        popupView.setFocusable(true);// 设置可聚焦
        popupView.setFocusableInTouchMode(true);
    }

    private void initBottomNavigation() {
        bottomNavigation = findView(R.id.bottom_navigation_bar);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        BottomNavUtil.disableShiftMode(bottomNavigation);
    }

    private void initViewPager() {
        viewPager = findView(R.id.view_pager);
    }

    /**
     * 加载公司信息
     */
    private void loadCompanyInfo() {
        // Outside offline mode, initDatabase runs next whether the company info loads or fails, so
        // a failed load does not block database setup.
        DataCallback o = new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isFromCache) {
                if (!isFromCache) {
                    // Only fresh network data updates the print settings; cached results leave
                    // them unchanged.
                    PrintThread.getInstance().setPrintConfig(result);
                }
                if (!BaseApplication.isOfflineMode())
                    initDatabase();
            }

            @Override
            public void handleError(String err, Exception e) {
                DialogUtil.showToast(NewMainActivity.this, "获取公司信息失败!");
                if (!BaseApplication.isOfflineMode())
                    initDatabase();
            }
        };
        httpTask.load(o, 104, "");

        //获取服务器日期
        if (!BaseApplication.isOfflineMode()) {
            httpTask.load(new DataCallback() {
                @Override
                public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isFromCache) {
                    if (!isFromCache) {
                        try {
                            // The first row's "服务器日期" column is parsed with BillUtils.dateFormat;
                            // a text that does not match is only logged and the custom date stays
                            // as it was.
                            BaseApplication.setCustomDate(BillUtils.dateFormat.parse(result.get(0).get("服务器日期")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void handleError(String err, Exception e) {
                }
            }, 86);
        }

    }


    private void initDatabase() {
        // The authorization request is sent alongside the database request, not after it succeeds.
        checkAuthorization();
        DataCallback o = new DataCallback() {

            // Counter kept inside this callback object, so retries are counted for this request
            // alone.
            int retryCount = 0;

            @Override
            public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isFromCache) {
                if (!isFromCache) {
                    // The database file is named from the first row's "key" column plus ".db",
                    // placed in external files storage or, when that is unavailable, in the
                    // internal files directory.
                    BaseApplication.setFileDir(new File(getExternalFilesDir("") == null ?
                            getFilesDir() : getExternalFilesDir("")
                            , result.get(0).get("key") + ".db"));
                }

            }

            @Override
            public void handleError(String err, Exception e) {
                // The callback re-submits itself; with the post-increment, checks at 0, 1 and 2
                // pass, so there are at most three retries after the first attempt.
                if (retryCount++ < 3)
                    httpTask.load(this, 103);
            }
        };
        httpTask.load(o, 103);

    }

    public void checkAuthorization() {
        JsonCallback o = new JsonCallback() {
            @Override
            public void handleError(String err, Exception e) {
                if (e != null)
                    e.printStackTrace();
            }

            @Override
            public void onListLoaded(List<Map<String, String>> jsonList, String[] lastMatch, boolean isFromCache) {

            }

            @Override
            public void onJsonLoaded(JSONObject jo) {
                try {
                    // A "Day" field marks a normal answer: below 0 sends the user to Login, 0 to 7
                    // shows a warning, and in every case the answer is saved.
                    if (jo.has("Day")) {
                        int days = jo.getInt("Day");
                        if (days < 0) {
                            DialogUtil.showToast(NewMainActivity.this, "授权服务已到期！");
                            PermissionLoader.clearCache();
                            Intent intent = new Intent(NewMainActivity.this, Login.class);
                            startActivity(intent);
                        } else if (days <= 7) {
                            DialogUtil.showConfirm(NewMainActivity.this
                                    , BillUtils.concatSerializables("你的授权时间", days, "天后到期！"), null);
                        }

                        //记录文件重新授权的时间
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(NewMainActivity.this);
                        // The whole JSON answer is stored under "authorize".
                        SharedPreferences.Editor editor = p.edit();
                        editor.putString("authorize", jo.toString());

                        //如果是手机注册授权，则记录匹配时间
                        if (CommonUtil.getDeviceUniqueId(NewMainActivity.this) != null)
                            editor.putString("lastMather", jo.getString("NowTime"));
                        // apply writes in the background; "lastMather" is put only when a device
                        // id is found.
                        editor.apply();
                    } else if (jo.has("Result") || jo.has("错误")) {
                        DialogUtil.showToast(NewMainActivity.this, jo.getString("错误"));
                        PermissionLoader.clearCache();
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    //是否升级
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The update check runs after either branch: any versionName that differs from
                    // "BSVersion" calls checkAppUpdate, and a missing "BSVersion" throws
                    // JSONException, which is only logged.
                    String currVersion = pi.versionName;    //当前版本
                    String bsVersion = jo.getString("BSVersion");   //BS版本
                    if (!currVersion.equals(bsVersion))
                        CommonUtil.checkAppUpdate(NewMainActivity.this, jo.getString("BSVersion"));
                } catch (PackageManager.NameNotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // This request is identified by the key "outtime" rather than a numeric id.
        httpTask.load(o, "outtime");
    }

    // 判断是否有权限
    public boolean hasPermission(String permission) {
        // Returns false when the key is missing or maps to null; otherwise it unboxes the stored
        // Boolean.
        return null != permissions && permissions.get(permission) != null && permissions.get(permission);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Loads settings for two more permission groups, then starts the company-info chain; the
     * loaders' results are not read here.
     */
    @SuppressWarnings("ConstantConditions")
    public void refreshData() {
        //存放权限
        PermissionLoader loader = new PermissionLoader(this, "ordergoods");
        loader.loadSettings();
        loader = new PermissionLoader(this, "System_Demail");
        loader.loadSettings();

        ensureCompanyInfo();
    }

    /*
    选择模块
     */
    public void openModule(String module, int enable) {
        // With enable 1 the module name itself is checked; any other value checks the name with
        // "编辑" appended, and the answer is cached in permissions under that key.
        final String key = enable == 1 ? module : module + "编辑";
        DataCallback o = new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> result, String[] columns, boolean isFromCache) {
                if (!isFromCache) {
                    Map<String, String> m = result.get(0);
                    // Value 1 grants access; -1 and -2 report bad parameters and leave the map
                    // untouched; any other value records a denial.
                    if (CommonUtil.toIntOrZero(m.get("权限")) == 1) {
                        permissions.put(key, true);
                        // Only these two modules open a screen, and other granted modules only
                        // record the grant; "往来单位" opens the list when enable is 1 and the
                        // new-entry form otherwise.
                        switch (module) {
                            case "商品信息": {
                                Intent intent = new Intent(NewMainActivity.this, GoodsManage.class);
                                intent.putExtra("title", "商品列表");
                                startActivity(intent);
                                break;
                            }
                            case "往来单位": {
                                if (enable == 1) {
                                    Intent intent = new Intent(NewMainActivity.this, Customer_Manage.class);
                                    intent.putExtra("title", "往来单位管理");
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(NewMainActivity.this, AddnewCustomer.class);
                                    intent.putExtra("title", "新增往来单位");
                                    intent.putExtra("isaddnew", true);
                                    startActivity(intent);
                                }
                                break;
                            }
                        }
                    } else if (CommonUtil.toIntOrZero(m.get("权限")) == -1) {
                        DialogUtil.showToast(NewMainActivity.this, "明细权限项参数不正确");
                    } else if (CommonUtil.toIntOrZero(m.get("权限")) == -2) {
                        DialogUtil.showToast(NewMainActivity.this, "信息类型参数不正确");
                    } else {
                        permissions.put(key, false);
                        DialogUtil.showToast(NewMainActivity.this, "你尚未有权限浏览板块");
                    }
                }
            }

            @Override
            public void handleError(String err, Exception e) {
                if (e != null)
                    e.printStackTrace();
                DialogUtil.showToast(NewMainActivity.this, err);
            }
        };
        // Sends the effective user id, module name and enable flag; the callback above acts only
        // on non-cached answers.
        httpTask.load(o, 83, BaseApplication.getEffectiveUserId(), module, enable);

    }
}
