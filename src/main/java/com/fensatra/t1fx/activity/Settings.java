/*
 * Settings screen where five switches mirror boolean preferences and each change is written
 * straight back. The remaining rows either flip a preference or open another screen. The demo flag
 * lives in the default preferences and the other four in the app preferences from PrefUtils; each
 * is read with its own default when the views are built. onClick shares one Intent that each case
 * points at its target activity. Logging out is confirmed in a dialog before it opens Login, tells
 * MyService to log out and finishes.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.fensatra.t1fx.R;

import app.util.ApiFactory;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.util.PrefUtils;

import views.SwitchBtn;

/**
 * 主界面设置显示界面
 * 
 * 
 */
public class Settings extends BaseScanActivity implements View.OnClickListener {
	Button searchButton;
	private SwitchBtn demoSwitch, stockSwitch, availableSwitch, mergeSwitch, picSwitch;
	/**
	 * App preferences holding showstock, isshowvail, automerge and goodspicmode. The field is
	 * assigned in initViews before any switch listener or row click can use it.
	 */
	private SharedPreferences prefs;

	private void initViews() {
		availableSwitch = (SwitchBtn) findView(R.id.available_btn);
		stockSwitch = (SwitchBtn) findView(R.id.stock_btn);
		demoSwitch = (SwitchBtn) findView(R.id.showdemobtn);
		searchButton = (Button) findView(R.id.search_button);
		mergeSwitch = (SwitchBtn) findView(R.id.merge_btn);
		picSwitch = (SwitchBtn) findView(R.id.showpic_btn);
		searchButton.setOnClickListener(this);
		// 设置是否查看示范开关
		prefs = PrefUtils.getAppPreferences(this);
		SharedPreferences defaultPrefs = PrefUtils.getDefaultPreferences(this);
		// The defaults are demo true, showstock true, isshowvail false, automerge true and
		// goodspicmode true. The same defaults are repeated in onClick, so changing one means
		// changing both places.
		boolean demo = defaultPrefs.getBoolean("demo", true);
		demoSwitch.setToggleState(demo);
		demoSwitch.setmListener(new SwitchBtn.SwitchListener() {
			@Override
			public void onSwitchChanged(boolean on) {
				PrefUtils.putDefaultValue(Settings.this, "demo", on);
			}
		});
		boolean isShowstock = prefs.getBoolean("showstock", true);
		stockSwitch.setToggleState(isShowstock);
		stockSwitch.setmListener(new SwitchBtn.SwitchListener() {
			@Override
			public void onSwitchChanged(boolean on) {
				PrefUtils.putValue(prefs, "showstock", on);
			}
		});
		boolean isShowvail = prefs.getBoolean("isshowvail", false);
		availableSwitch.setToggleState(isShowvail);
		availableSwitch.setmListener(new SwitchBtn.SwitchListener() {
			@Override
			public void onSwitchChanged(boolean on) {
				PrefUtils.putValue(prefs, "isshowvail", on);
			}
		});
		boolean isAutoMerge = prefs.getBoolean("automerge", true);
		mergeSwitch.setToggleState(isAutoMerge);
		
		//商品图片显示设置
		picSwitch.setToggleState(prefs.getBoolean("goodspicmode", true));
		
		mergeSwitch.setmListener(new SwitchBtn.SwitchListener() {
			@Override
			public void onSwitchChanged(boolean on) {
				PrefUtils.putValue(prefs, "automerge", on);
			}
		});
		
		picSwitch.setmListener(new SwitchBtn.SwitchListener() {
			@Override
			public void onSwitchChanged(boolean on) {
				PrefUtils.putValue(prefs, "goodspicmode", on);
			}
		});
		findView(R.id.connectset).setOnClickListener(this);
		findView(R.id.floodset).setOnClickListener(this);
		findView(R.id.demo).setOnClickListener(this);
		findView(R.id.stockshow).setOnClickListener(this);
		findView(R.id.available).setOnClickListener(this);
		findView(R.id.aboutuplus).setOnClickListener(this);
		findView(R.id.feedback).setOnClickListener(this);
		// The auto_merge row is hidden, but mergeSwitch is still initialised from automerge and
		// writes it back.
		findView(R.id.auto_merge).setVisibility(View.GONE);
		findView(R.id.order_defult).setOnClickListener(this);
		findView(R.id.offine).setOnClickListener(this);
		findView(R.id.default_print_set).setOnClickListener(this);
		findView(R.id.scanset).setOnClickListener(this);
		findView(R.id.shareSoft).setOnClickListener(this);
		findView(R.id.showpic).setOnClickListener(this);
		findView(R.id.qcset).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One Intent serves every navigation case, and each case sets its own target class and
		// extras.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.search_button:
            DialogUtil.showConfirm(this, "是否注销用户登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs only after the user confirms. It starts Login, sends MyService
                    // logout=true, clears the PermissionLoader cache and cancels pending requests
                    // of the ACTIVITY_NET strategy before finishing.
                    Intent intent = new Intent(Settings.this, Login.class);
                    startActivity(intent);
                    Intent intent01 = new Intent(Settings.this, MyService.class);
                    intent01.putExtra("logout", true);
                    startService(intent01);
                    PermissionLoader.clearCache();
                    ApiFactory.getStrategy(Settings.this, ApiFactory.ACTIVITY_NET).cancel();
                    finish();
                }
            });
			break;
		case R.id.default_print_set:
		    // 设置默认打印设置
            intent.setClass(this, BluetoothMain.class);
            intent.putExtra("default_print_set", true);
            startActivity(intent);
            break;
		case R.id.connectset:
			// 设置
			intent.setClass(this, Connectset.class);
			startActivity(intent);
			break;
		case R.id.offine:
			intent.setClass(this, ActivityOfflineManage.class);
			startActivity(intent);
			break;
		case R.id.demo:
			// 是否查看示范
            SharedPreferences defaultPrefs = PrefUtils.getDefaultPreferences(this);
			// Flips the stored demo flag in the default preferences, treating an unset value as
			// true.
			PrefUtils.putValue(defaultPrefs, "demo", !
                    PrefUtils.getBooleanWithDefault(defaultPrefs, "demo", true));
			break;
		case R.id.stockshow:
			// 隐藏库存
			boolean isShowstock = prefs.getBoolean("showstock", true);
			// The new switch state is the inverse of the stored preference, not of the switch's
			// current state.
			stockSwitch.setToggleState(!isShowstock);
			break;
		case R.id.available:
			// 显示可用量
			boolean isShowvail = prefs.getBoolean("isshowvail", false);
			availableSwitch.setToggleState(!isShowvail);
			break;
		case R.id.showpic:
			// 显示商品图片
			picSwitch.setToggleState(!picSwitch.isToggled());
			// Here the preference is written explicitly from the switch after toggling.
			PrefUtils.putValue(prefs, "goodspicmode", picSwitch.isToggled());
			break;
		case R.id.auto_merge:
			// 自动合并重复产品
			boolean isAutoMerge = prefs.getBoolean("automerge", true);
			mergeSwitch.setToggleState(!isAutoMerge);
			break;
		case R.id.order_defult:
			// 默认订单设置
			intent.setClass(this, Defult_Order_Set.class);
			startActivity(intent);
			break;
		case R.id.qcset:
			// 验货设置
            intent.setClass(this, PreferencesActivity.class);
            intent.putExtra("title", "验货设置");
            intent.putExtra("scan", false);
            startActivity(intent);
            break;
        case R.id.scanset:
            // 扫描设置
            intent.setClass(this, PreferencesActivity.class);
            intent.putExtra("title", "扫描设置");
            intent.putExtra("scan", true);
            startActivity(intent);
			break;
		case R.id.floodset:
			// 流量统计
			intent.setClass(this, TrafficStatistics.class);
			startActivity(intent);
			break;
		case R.id.aboutuplus:
			// 关于
			intent.setClass(this, AboutMe.class);
			startActivity(intent);
			break;
        case R.id.shareSoft:
            // Opens the share link through a chooser so the user picks the browser.
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://share.example/app"));
            startActivity(Intent.createChooser(intent, "选择浏览器"));
            break;
		case R.id.feedback:
            // 问题反馈
            intent.setClass(this, Feedback.class);
            startActivity(intent);
            break;
		default:
			break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "设置";
		actionVisible = false;
		titleClickable = false;
		initViews();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_settings);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setToolbar(toolbar);
	}
}
