/*
 * Home screen that waits for the user's permission map, then shows the permitted order types six
 * to a page in a ViewPager of HomeFragment instances and starts the startup requests. The
 * permission callback fills menuKeys, sizes pages and refreshes the adapter. loadOrderData then
 * runs the authorization check, company info, server date and database lookup. pages,
 * permissionMap and popupWindow are shared by the adapter, the click handlers and dismissPopup.
 * This lets the back key and pager touches close this screen's popup, or the popup on the second
 * page, before anything else happens. openModule asks the server whether a module may be opened
 * and caches the answer in permissionMap.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fensatra.t1fx.R;

import app.data.DataLoader;
import app.data.JsonCallback;
import app.data.DataCallback;
import app.order2.HomeFragment;
import app.report.ItemListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.util.PrintThread;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import views.CursorView;

/**
 * 主界面
 *
 */
public class MainActivity extends BaseScanActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private ImageButton addButton;
    private PopupWindow popupWindow;
    private DataLoader requestClient;
    private View popupView;
    private CursorView cursorView;
    /**
     * Fragments created by the adapter, one slot per page. The array is null until permissions
     * load, and dismissPopup reads index 1.
     */
    private HomeFragment[] pages;
    /**
     * Permitted order-type keys in the order returned by BillUtils.getOrderTypeNames(); each six
     * consecutive keys make one page.
     */
    private List<String> menuKeys;
    /**
     * Permission flags by name. The map is null until PermissionLoader answers, and hasPermission
     * treats that as no permission; openModule also writes entries into it.
     */
    private Map<String, Boolean> permissionMap;
    private MainPagerAdapter pagerAdapter;

    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Zero pages until the permission callback has allocated the array.
            return pages == null ? 0 : pages.length;
        }
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Runs getItem for every page, so each slot of pages holds a new fragment that carries
            // the current permission map.
            for (int i = 0; i < getCount(); i++) {
                getItem(i);
            }
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Page position takes keys position*6 to position*6+5, stored under argument names "0"
            // to "5". With 13 keys, page 2 gets only index 12 as "0", and the loop stops at the
            // end of the list.
            for (int i = 0; i < 6; i++) {
                if (position * 6 + i >= menuKeys.size())
                    break;
                args.putString(Integer.toString(i), menuKeys.get(position * 6 + i));
            }
            args.putInt("position", position);
            // Keeping the new fragment in pages is what lets dismissPopup reach it later.
            pages[position] = new HomeFragment();
            pages[position].setPermissions(permissionMap);
            pages[position].setArguments(args);
            return pages[position];
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.mainlayout);
    }

    @Override
    protected void initToolbar() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showActionBar = false;
        super.onCreate(savedInstanceState);

        // Created before the adapter exists, because getItem reads it.
        menuKeys = new ArrayList<>();
        initViews();
        // Client for the authorization check and openModule; the startup data loads go through the
        // inherited httpTask instead.
        requestClient = ApiFactory.getStrategy(this, 1);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Everything that depends on permissions waits here. The map is stored first because
        // hasPermission answers false while it is null. Then menu keys are filtered and pages
        // sized, and only after that do data loading and the scanner receiver start.
        new PermissionLoader(this, "model").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> permMap) {
                permissionMap = permMap;
                for (String key : BillUtils.getOrderTypeNames().keySet())
                    if (hasPermission(key)) {
                        menuKeys.add(key);
                    }
                // Ceiling of the key count divided by six: 12 keys give 2 pages, 13 give 3, and no
                // keys give an empty array.
                pages = new HomeFragment[menuKeys.size() % 6 == 0 ? menuKeys.size() / 6 : (menuKeys.size() / 6) + 1];
                if (pagerAdapter != null)
                    pagerAdapter.notifyDataSetChanged();
                cursorView.setCount(pages.length);
                loadOrderData();
                registerScannerReceiver();
            }
        });
        // Only scrolling is used: position and offset drive the page indicator.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                cursorView.updatePosition(arg0, arg1);
            }

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Any touch on the pager closes an open popup; returning false leaves the swipe to the
        // pager.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                dismissPopup();
                return false;
            }
        });
        // While pages is still null this is zero; the permission callback sets the count again
        // once pages exists.
        cursorView.setCount(pagerAdapter.getCount());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here; other keys go to the superclass.
        boolean retVal = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back press first closes whichever popup is open; it asks to quit only when nothing
            // was open.
            if (dismissPopup())
                DialogUtil.showConfirm(this, "是否退出程序?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exiting stops the service started in initViews, flagged with isexit. It
                        // also clears cached permissions and returns RESULT_OK to the caller.
                        Intent PrimeService = new Intent(MainActivity.this, MyService.class);
                        PrimeService.putExtra("isexit", true);
                        stopService(PrimeService);
                        PermissionLoader.clearCache();
                        Intent i = new Intent();
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
        } else
            retVal = super.onKeyDown(keyCode, event);

        return retVal;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the container's background drawable each time the screen stops.
        findView(R.id.container).setBackgroundDrawable(null);
    }

    /**
     * Request 103 returns the name of the local database file, which is registered with
     * BaseApplication; this runs only after the company-info request has answered.
     */
    private void loadDatabase() {
        DataCallback callback = new DataCallback() {
            // Shared across retries, because the same callback object is passed back to httpTask.
            int retryCount = 0;

            @Override
            public void onListLoaded(List<Map<String, String>> page,
                                     String[] keyword, boolean isFromLocal) {
                // Locally served rows are ignored; only a network answer sets the path.
                if (!isFromLocal) {
                    // Falls back to internal storage when external files are unavailable. The name
                    // is the first row's key plus .db, so key abc gives abc.db.
                    BaseApplication.setFileDir(new File((getExternalFilesDir("") == null ? getFilesDir() : getExternalFilesDir("")),
                        page.get(0).get("key") + ".db"));
                }
            }

            @Override
            public void handleError(String msg, Exception e) {
                // A retryCount of 0, 1 or 2 triggers a retry and 3 stops, so at most four requests
                // are made.
                if (retryCount++ < 3)
                    httpTask.load(this, 103);
            }
        };
        httpTask.load(callback, 103);
    }

    /**
     * Checks how many days of authorization remain and whether the server names a different app
     * version; refreshData skips it in demo and offline modes.
     */
    public void checkAuthorize() {
        JsonCallback callback = new JsonCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> page,String[] keyword,boolean isFromLocal) {}

            @Override
            public void handleError(String msg, Exception e) {
                if (e != null)
                    e.printStackTrace();
            }

            @Override
            public void onJsonLoaded(JSONObject data) {
                try {
                    // A Day field means a normal answer. Negative days send the user to Login and
                    // 0 to 7 days show a warning; the answer is stored in both cases.
                    if (data.has("Day")) {
                        int days = data.getInt("Day");
                        if (days < 0) {
                            DialogUtil.showToast(MainActivity.this, "授权服务已到期！");
                            PermissionLoader.clearCache();
                            Intent it = new Intent(MainActivity.this, Login.class);
                            // Login is started without finishing this screen.
                            startActivity(it);
                        } else if (days <= 7) {
                            DialogUtil.showConfirm(MainActivity.this, BillUtils.concatSerializables(
                                    "你的授权时间", days, "天后到期！"), null);

                        }
                        SharedPreferences pref = PreferenceManager
                                .getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("authorize", data.toString());
                        // NowTime is saved only when a device id can be obtained.
                        if (CommonUtil.getDeviceUniqueId(MainActivity.this) != null)
                            editor.putString("lastMather", data.getString("NowTime"));
                        editor.apply();

                    } else if (data.has("Result") || data.has("错误")) {
                        DialogUtil.showToast(MainActivity.this, data.getString("错误"));
                        PermissionLoader.clearCache();
                        Intent it = new Intent();
                        setResult(RESULT_OK, it);
                        finish();
                    }
                    // Runs after either branch. Any BSVersion that differs from the installed
                    // versionName, older or newer, triggers the update check; a missing BSVersion
                    // ends in the catch below.
                    if (!getPackageManager().getPackageInfo(getPackageName(), 0).versionName.equals(
                            data.getString("BSVersion")))
                        CommonUtil.checkAppUpdate(MainActivity.this, data.getString("BSVersion"));
                } catch (PackageManager.NameNotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        requestClient.load(callback, "outtime");
    }

    /**
     * Two requests go out together: 104 loads company information for the printer, and, when
     * online, 86 fetches the server date. The database lookup follows 104 whether it succeeds or
     * fails.
     */
    private void loadCompanyInfo() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> page,String[] keyword,boolean isFromLocal) {
                if (!isFromLocal) {
                    // Print settings come only from a network answer.
                    PrintThread.getInstance().setPrintConfig(page);
                }
                if (!BaseApplication.isOfflineMode()) {
                    loadDatabase();
                }
            }

            @Override
            public void handleError(String msg, Exception e) {
                DialogUtil.showToast(MainActivity.this, "获取公司信息失败!");
                if (!BaseApplication.isOfflineMode())
                    loadDatabase();
            }
        };
        httpTask.load(callback, 104, "");

        if (!BaseApplication.isOfflineMode()) {
            callback = new DataCallback() {
                @Override
                public void onListLoaded(List<Map<String, String>> page,String[] keyword,boolean isFromLocal) {
                    if (!isFromLocal) {
                        try {
                            // A date the format cannot parse is logged, and the previous custom
                            // date stays.
                            BaseApplication.setCustomDate(BillUtils.dateFormat.parse(page.get(0)
                                    .get("服务器日期")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void handleError(String msg, Exception e) {}
            };
            httpTask.load(callback, 86);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK is treated as a scan whatever the request code, and its result extra goes
        // to onScanned.
        switch (resultCode) {
            case RESULT_OK:
                onScanned(data.getExtras().getString("result"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View arg0) {
        final int id = arg0.getId();
        // With a popup open, the click first closes it, and only entries inside the popup then
        // act.
        if (popupWindow != null && popupWindow.isShowing()) {

            dismissPopup();
            switch (id) {

                case R.id.neworder:
                    showWarningGrid(R.style.mainanimation);
                    break;

                case R.id.qrsacn:
                    // Scanning needs the sp permission; the result comes back through
                    // onActivityResult.
                    if(hasPermission("sp")){
                        Intent qr = new Intent(this, CaptureActivity.class);
                        startActivityForResult(qr, 0);
                    }
                    else
                        DialogUtil.showToast(this,"未被授权执行该动作功能");
                    break;

                default:
                    break;
            }

        } else {
            switch (id) {
                case R.id.actionmenu:
                    if (hasPermission("sz")) {
                        Intent setting = new Intent(this, Settings.class);
                        startActivity(setting);
                    } else
                        Toast.makeText(this, "未被授权执行该动作功能", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.actionadd:
                    // Offline, the type grid opens at once instead of the add menu.
                    if (BaseApplication.isOfflineMode()) {
                        showWarningGrid(R.style.mainanimation);
                    } else {
                        // The window is built focusable and shown, then made non-focusable, and
                        // update() applies that change to the visible window. The background
                        // together with outside-touchable lets a tap outside close it.
                        popupWindow = new PopupWindow(popupView,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, true);
                        popupWindow.showAsDropDown(addButton);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setFocusable(false);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setContentView(popupView);
                        popupWindow.update();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findView(R.id.viewpage);
        addButton = (ImageButton) findView(R.id.actionadd);
        popupView = View.inflate(this, R.layout.popwindow_add, null);
        cursorView = (CursorView) findView(R.id.cursor);
        addButton.setOnClickListener(this);
        popupView.findViewById(R.id.qrsacn).setOnClickListener(this);
        popupView.setFocusable(true);
        popupView.setFocusableInTouchMode(true);
        findView(R.id.actionmenu).setOnClickListener(this);
        // The service runs from here until the exit dialog stops it.
        startService(new Intent(this, MyService.class));
    }

    /**
     * Shows the order types as a grid in a square popup whose sides are 0.8 of the screen width,
     * shifted left by that width from the add button. On a 1080-pixel screen that is 864 by 864
     * pixels.
     */
    public void showWarningGrid(int animStyle) {
        View contentView = View.inflate(MainActivity.this,
                R.layout.activity_warnning, null);
        GridView gv = (GridView) (contentView).findViewById(R.id.gridView);
        gv.setHorizontalSpacing(0);
        ItemListAdapter adapter = new ItemListAdapter(this);
        adapter.setItems(CommonUtil.getAuditTypeMap());
        gv.setAdapter(adapter);
        popupWindow = new PopupWindow(contentView,
                (int) (this.getResources().getDisplayMetrics().widthPixels * 0.8),
                (int) (this.getResources().getDisplayMetrics().widthPixels * 0.8));
        popupWindow.setAnimationStyle(animStyle);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(addButton, -(int) (this.getResources().getDisplayMetrics().widthPixels * 0.8),
                0);
        adapter.setOnItemClickListener(new ItemListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String id) {
                // The id must be present in both maps, since the type code is unboxed.
                String typeName = BillUtils.getOrderTypeNames().get(id);
                int typeid = BillUtils.getOrderTypeCodes().get(id);
                // The type's own name must be allowed first. Types 5 and 6 then also need dd, and
                // every other type needs yw.
                if (hasPermission(typeName)) {
                    // Each inner else pairs with the nearest if, so the last else below belongs to
                    // the type-name check.
                    if (typeid == 5 || typeid == 6)
                        if (hasPermission("dd")) {
                            PermissionLoader.openOrderAdd(MainActivity.this, typeid, id, null);
                        } else {
                            DialogUtil.showToast(MainActivity.this, "未被授权执行该动作功能");
                        }
                    else if (hasPermission("yw")) {
                        PermissionLoader.openOrderAdd(MainActivity.this, typeid, id, null);
                    } else {
                        DialogUtil.showToast(MainActivity.this, "你没有权限执行该行为");
                    }
                } else {
                    DialogUtil.showToast(MainActivity.this, "你没有权限执行该动作");
                }
                // Closes the grid whatever the outcome.
                dismissPopup();
            }
        });
    }

    @Override
    protected void onScanned(String result) {
        super.onScanned(result);
        Intent i = new Intent(this, GoodsManage.class);
        i.putExtra("filter", result);
        startActivity(i);
    }

    public void loadOrderData() {
        // Loads two setting groups, then starts the server requests.
        new PermissionLoader(MainActivity.this, "ordergoods").loadSettings();
        new PermissionLoader(MainActivity.this, "System_Demail").loadSettings();
        refreshData();
    }

    public boolean hasPermission(String key) {
        // False when the map is not loaded yet, when the key is absent, or when the flag is false.
        return permissionMap != null && permissionMap.get(key) != null && permissionMap.get(key);
    }

    public void refreshData() {
        // Authorization is checked only online and outside demo mode; company info is always
        // requested.
        if (!BaseApplication.isDemoMode() && !BaseApplication.isOfflineMode())
            checkAuthorize();
        loadCompanyInfo();
    }

    /**
     * Closes an open popup; returns true when there was nothing to close.
     */
    public boolean dismissPopup() {
        boolean retval = true;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            retval = false;
        } else if (pages != null && pages.length > 1 && pages[1] != null) {
            retval = !pages[1].dismissPopup();
        }
        return retval;
    }

    /**
     * Request 83 asks whether the effective user may open module key, in browse mode for mode 1
     * and edit mode otherwise; the matching screen opens when allowed.
     */
    public void openModule(final String key, final int mode) {
        // Mode 1 caches under the key itself, and other modes cache under key plus 编辑.
        final String typeName = mode == 1 ? key : key + "编辑";
        DataCallback callback = new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> page,String[] keyword,boolean isFromLocal) {
                if (!isFromLocal) {
                    Map<String, String> row = page.get(0);
                    // Permission 1 allows and caches true. -1 and -2 report a bad parameter
                    // without caching, and any other value caches false.
                    if (CommonUtil.toIntOrZero(row.get("权限")) == 1) {
                        permissionMap.put(typeName, true);
                        switch (key) {
                            case "往来单位":
                                if (mode == 1) {
                                    Intent customer = new Intent(MainActivity.this, Customer_Manage.class);
                                    customer.putExtra("title", "往来单位管理");
                                    startActivity(customer);
                                } else {
                                    Intent addnewCustomer = new Intent(MainActivity.this, AddnewCustomer.class);
                                    addnewCustomer.putExtra("title", "新增往来单位");
                                    addnewCustomer.putExtra("isaddnew", true);
                                    startActivity(addnewCustomer);
                                }
                                break;

                            // Goods information opens the list regardless of mode.
                            case "商品信息":
                                final Intent goods = new Intent(MainActivity.this, GoodsManage.class);
                                goods.putExtra("title", "商品列表");
                                startActivity(goods);
                                break;
                            default:
                                break;
                        }
                    } else if (CommonUtil.toIntOrZero(row.get("权限")) == -1)
                        DialogUtil.showToast(MainActivity.this, "明细权限项参数不正确");
                    else if (CommonUtil.toIntOrZero(row.get("权限")) == -2)
                        DialogUtil.showToast(MainActivity.this, "信息类型参数不正确");
                    else {
                        permissionMap.put(typeName, false);
                        DialogUtil.showToast(MainActivity.this, "你尚未有权限浏览板块");
                    }
                }
            }
            @Override
            public void handleError(String msg, Exception e) {
                if (e != null)
                    e.printStackTrace();
                DialogUtil.showToast(MainActivity.this, msg);
            }
        };
        requestClient.load(callback, 83,
                BaseApplication.getEffectiveUserId(), key, mode);
    }
}
