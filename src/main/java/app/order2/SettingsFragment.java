/*
 * Settings screen. Five switches are bound to boolean preferences. "demo" lives in the default
 * shared preferences, and the other four live in a private file named after the current account
 * name and user. Each switch's listener writes its new state. Tapping a row flips its switch from
 * the stored value, except the picture row, which flips the switch's own state and writes it
 * directly. The other rows open further settings activities, open a share link in a chosen
 * browser, or log out after confirmation. The root view is inflated once and reused, but initViews
 * runs on every onCreateView.
 */
package app.order2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.util.ApiFactory;
import app.util.DialogUtil;
import app.util.PermissionLoader;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.AboutMe;
import com.fensatra.t1fx.activity.ActivityOfflineManage;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BluetoothMain;
import com.fensatra.t1fx.activity.Connectset;
import com.fensatra.t1fx.activity.Defult_Order_Set;
import com.fensatra.t1fx.activity.Feedback;
import com.fensatra.t1fx.activity.PreferencesActivity;
import com.fensatra.t1fx.activity.TrafficStatistics;

import views.SwitchBtn;

public class SettingsFragment extends ToolbarFragment implements View.OnClickListener {

    private Button searchButton;
    private SwitchBtn demoSwitch, stockSwitch, availableSwitch, mergeSwitch, picSwitch;
    /**
     * Per-account preference file, assigned in initViews. onClick depends on it, so initViews must
     * run before any click.
     */
    private SharedPreferences prefs;
    /**
     * Kept across view recreation, so the layout is inflated only once per fragment instance.
     */
    private View rootView;

    private void initViews() {
        availableSwitch = (SwitchBtn) rootView.findViewById(R.id.available_btn);
        stockSwitch = (SwitchBtn) rootView.findViewById(R.id.stock_btn);
        demoSwitch = (SwitchBtn) rootView.findViewById(R.id.showdemobtn);
        searchButton = (Button) rootView.findViewById(R.id.search_button);
        mergeSwitch = (SwitchBtn) rootView.findViewById(R.id.merge_btn);
        picSwitch = (SwitchBtn) rootView.findViewById(R.id.showpic_btn);
        searchButton.setOnClickListener(this);
        // The file name joins the account name and user name, so each account keeps separate
        // switch settings.
        prefs = getActivity().getSharedPreferences(BaseApplication.getZtName() + BaseApplication.getUserName(), Context.MODE_PRIVATE);
        // Demo mode is read from the default preferences, so one setting covers all accounts. It
        // defaults to on.
        Boolean demoOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("demo", true);
        demoSwitch.setToggleState(demoOn);

        demoSwitch.setmListener(new SwitchBtn.SwitchListener() {

            @Override
            public void onSwitchChanged(boolean isToggleOn) {
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("demo", isToggleOn);
                editor.apply();
            }
        });

        // These defaults (showstock true, isshowvail false, automerge true, goodspicmode true)
        // must match the ones read in onClick, or tapping a row would flip from a different state
        // than the one shown.
        Boolean stockOn = prefs.getBoolean("showstock", true);
        stockSwitch.setToggleState(stockOn);
        stockSwitch.setmListener(new SwitchBtn.SwitchListener() {

            @Override
            public void onSwitchChanged(boolean isToggleOn) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showstock", isToggleOn);
                editor.apply();
            }
        });
        Boolean availableOn = prefs.getBoolean("isshowvail", false);
        availableSwitch.setToggleState(availableOn);
        availableSwitch.setmListener(new SwitchBtn.SwitchListener() {

            @Override
            public void onSwitchChanged(boolean isToggleOn) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isshowvail", isToggleOn);
                editor.apply();
            }
        });

        Boolean mergeOn = prefs.getBoolean("automerge", true);
        mergeSwitch.setToggleState(mergeOn);
        picSwitch.setToggleState(prefs.getBoolean("goodspicmode", true));

        mergeSwitch.setmListener(new SwitchBtn.SwitchListener() {

            @Override
            public void onSwitchChanged(boolean isToggleOn) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("automerge", isToggleOn);
                editor.apply();
            }
        });
        picSwitch.setmListener(new SwitchBtn.SwitchListener() {

            @Override
            public void onSwitchChanged(boolean isToggleOn) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("goodspicmode", isToggleOn);
                editor.apply();
            }
        });

        rootView.findViewById(R.id.connectset).setOnClickListener(this);
        rootView.findViewById(R.id.floodset).setOnClickListener(this);
        rootView.findViewById(R.id.demo).setOnClickListener(this);
        rootView.findViewById(R.id.stockshow).setOnClickListener(this);
        rootView.findViewById(R.id.available).setOnClickListener(this);
        rootView.findViewById(R.id.aboutuplus).setOnClickListener(this);
        rootView.findViewById(R.id.feedback).setOnClickListener(this);
        rootView.findViewById(R.id.auto_merge).setOnClickListener(this);
        rootView.findViewById(R.id.order_defult).setOnClickListener(this);
        rootView.findViewById(R.id.offine).setOnClickListener(this);
        // The listener is attached but the row is hidden, so the auto_merge case in onClick cannot
        // be reached by a tap while the row stays gone.
        rootView.findViewById(R.id.auto_merge).setVisibility(View.GONE);
        rootView.findViewById(R.id.default_print_set).setOnClickListener(this);
        rootView.findViewById(R.id.scanset).setOnClickListener(this);
        rootView.findViewById(R.id.shareSoft).setOnClickListener(this);
        rootView.findViewById(R.id.showpic).setOnClickListener(this);
        rootView.findViewById(R.id.qcset).setOnClickListener(this);

        // Production builds hide the offline management row.
        if (BaseApplication.isProduction()) {
            rootView.findViewById(R.id.offine).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent per click. Each case either sets a target class or an action before starting
        // it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.search_button:
                // Logout happens only after the user confirms. The permission cache is cleared
                // before the loader's requests are cancelled, and the host activity is finished last.
                DialogUtil.showConfirm(getActivity(), getString(R.string.logout_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        PermissionLoader.clearCache();
                        ApiFactory.getStrategy(getActivity(), ApiFactory.ACTIVITY_NET).cancelAll();
                        getActivity().finish();
                    }
                });
                break;
            // Only the stored value is read and the switch flipped. Saving is left to the switch
            // itself, unlike the showpic case, which writes the preference here.
            case R.id.demo:
                Boolean demoOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("demo", true);
                demoSwitch.setToggleState(!demoOn);
                break;
            case R.id.connectset:// 连接设置
                intent.setClass(getActivity(), Connectset.class);
                startActivity(intent);
                break;
            case R.id.offine://离线管理
                intent.setClass(getActivity(), ActivityOfflineManage.class);
                startActivity(intent);
                break;
            // The same Bluetooth screen is opened with a flag that puts it in default-printer
            // mode.
            case R.id.default_print_set:// 默认打印机设置
                intent.setClass(getActivity(), BluetoothMain.class);
                intent.putExtra("default_print_set", true);
                startActivity(intent);
                break;
            case R.id.order_defult:// 默认开单设置
                intent.setClass(getActivity(), Defult_Order_Set.class);
                startActivity(intent);
                break;
            case R.id.stockshow:
                Boolean stockOn = prefs.getBoolean("showstock", true);
                stockSwitch.setToggleState(!stockOn);
                break;
            case R.id.available:
                Boolean availableOn = prefs.getBoolean("isshowvail", false);
                availableSwitch.setToggleState(!availableOn);
                break;
            // This flips from the switch's current state, not from the preference, and then saves.
            // For example, a switch that is on becomes off, and goodspicmode is stored as false.
            case R.id.showpic:
                picSwitch.setToggleState(!picSwitch.isToggled());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("goodspicmode", picSwitch.isToggled());
                editor.apply();
                break;
            case R.id.auto_merge:
                Boolean mergeOn = prefs.getBoolean("automerge", true);
                mergeSwitch.setToggleState(!mergeOn);
                break;
            // QC and camera-scan settings share PreferencesActivity. Only the title and the "scan"
            // flag (false here, true below) tell the two apart.
            case R.id.qcset:// 验货
                intent.setClass(getActivity(), PreferencesActivity.class);
                intent.putExtra("title", "验货设置");
                intent.putExtra("scan", false);
                startActivity(intent);
                break;
            case R.id.scanset:// 摄像头扫描
                intent.setClass(getActivity(), PreferencesActivity.class);
                intent.putExtra("title", "摄像头扫描设置");
                intent.putExtra("scan", true);
                startActivity(intent);
                break;
            case R.id.floodset:
                intent.setClass(getActivity(), TrafficStatistics.class);
                startActivity(intent);
                break;
            case R.id.aboutuplus:
                intent.setClass(getActivity(), AboutMe.class);
                startActivity(intent);
                break;
            // The view intent is wrapped in a chooser so the user picks which browser opens the
            // share page.
            case R.id.shareSoft:
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://share.example/s/app"));
                startActivity(Intent.createChooser(intent, "选择浏览器"));
                break;
            case R.id.feedback:
                intent.setClass(getActivity(), Feedback.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base result is ignored; this fragment's own cached layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_frag_set, container, false);
        }
        // the cached view may still be attached to a previous container
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // This runs on every call, so the switches re-read the stored values each time the view is
        // shown again.
        initViews();

        return rootView;
    }
}
