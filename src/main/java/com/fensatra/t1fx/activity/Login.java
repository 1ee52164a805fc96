/*
 * Runs the login screen: it restores saved account-set, user and password values, lets the user
 * pick an account set from the server or from local database files, and logs in through the
 * inherited httpTask loader. onCreate reads the device id and preferences, wires the views, builds
 * httpTask with initApi, and calls restoreLoginState only once a login has been saved. Tapping the
 * account-set field leads to fetchAccountList or loadOfflineDatabases, and both end in
 * showAccountPicker, which sets the shared ztName and ztCode fields. The login button runs
 * attemptLogin, then doLogin, which stores the returned profile in preferences and BaseApplication
 * and opens the main screen through goToMain. Each request reads settings that BaseApplication
 * setters push just before it, and initApi is re-run whenever offline mode or the loaders change.
 */
package com.fensatra.t1fx.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.billing.DataResult;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DataSyncer;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.util.PrintThread;

import app.data.DataCallback;
import app.data.DataLoader;
import app.data.JsonCallback;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every button wired in initViews goes through the single onClick switch below, while dialog and
 * network callbacks are anonymous classes that write the same ztName and ztCode fields.
 */
public class Login extends BaseScanActivity implements View.OnClickListener {

    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * Shows ztCode, the account-set name, rather than ztName, and its text is what saveLoginPrefs
     * stores under Ztcode.
     */
    private EditText ztnameInput;
    private CheckBox rememberCheck;
    private CheckBox offlineCheck;
    private TextView offlineAddrText;

    /**
     * Read in onCreate, used as the AES key for the remembered password, and compared with the
     * saved Uid to decide whether the phone-number prompt appears.
     */
    private String deviceId;
    private String phoneNumber;
    private SharedPreferences prefs;
    /**
     * These four saved fields hold a snapshot of the form, taken when offline mode is switched on
     * or a reset intent arrives, and are put back when offline mode is switched off.
     */
    private String savedUsername;
    private String savedPassword;
    private String savedZtcode;
    private String savedZtname;
    private String serverUrl;
    /**
     * ztName is the identifier sent to BaseApplication and ztCode the name shown in ztnameInput;
     * ztName may be null after an offline toggle or a reset, which TextUtils.isEmpty in
     * attemptLogin treats like empty.
     */
    private String ztName = "";
    private String ztCode = "";
    /**
     * Used as a preference key: saveLoginPrefs writes false under it and onCreate reads it with a
     * default of true, so saved state is restored only after a login has been saved under this
     * key.
     */
    private String appVersion = "2.7.0";

    /**
     * Shows the clear button of one field while that field has text and hides it when the field is
     * emptied.
     */
    private class ClearTextWatcher implements TextWatcher{
        View clearButton;
        public ClearTextWatcher(View button){
            clearButton = button;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if(BillUtils.isEmptyValue(charSequence)){
                clearButton.setVisibility(View.GONE);
                // clearing the user name also clears the password
                if(clearButton == findView(R.id.usernamedel)){
                    passwordInput.setText("");
                }
            }else{
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Copies the saved account set into the form and pushes the saved platform and ignored flags
     * into BaseApplication. In offline mode it then replaces the flag, file directory and base URL
     * with values read from the saved database file. It ends with initApi so httpTask is built
     * from those settings.
     */
    private void restoreLoginState() {
        ztName = prefs.getString("Ztname", "");
        ztCode = prefs.getString("Ztcode", "");

        ztnameInput.setText(ztCode);
        // Credentials are filled in only when a saved account-set identifier exists.
        if (!TextUtils.isEmpty(ztName)) {
            restoreCredentials();
        }
        BaseApplication.setZtName(ztName);
        BaseApplication.setPlatformMode(prefs.getBoolean("platform", false));
        BaseApplication.setIgnoredFlag(prefs.getBoolean("Isbs", false));

        if (offlineCheck.isChecked()) {
            BaseApplication.setFileDir(new File(prefs.getString("File", "")));
            if (BaseApplication.getFileDir() != null) {
                try {
                    // Any failure while reading the account info is only printed, which leaves the
                    // values set just before in place.
                    Map<String, String> accountInfo = DataSyncer.readAccountInfo(BaseApplication.getFileDir(), true);
                    BaseApplication.setIgnoredFlag(CommonUtil.isTrue(accountInfo.get("isBS")));
                    BaseApplication.setFileDir(new File(accountInfo.get("File")));
                    BaseApplication.setBaseUrl(accountInfo.get("httpurl"));
                    offlineAddrText.setText(BillUtils.buildRequestUrl(new String[]{"账套使用地址:", accountInfo.get("httpurl")}));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        initApi();
    }

    /**
     * Rebuilds httpTask from ApiFactory strategy 1; it is called after every change to offline
     * mode or to the loaders, so later requests use the current settings.
     */
    private void initApi() {
        httpTask = ApiFactory.getStrategy(this, 1);
    }

    /**
     * Writes to the default preferences, the same store that onCreate opens as prefs. It also
     * writes false under the appVersion key so the next onCreate restores this state. The file
     * path is stored only in offline mode, which needs BaseApplication's file directory to be set
     * by then.
     */
    private void saveLoginPrefs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("telnumber", phoneNumber);
        editor.putString("Ztname", ztName);
        editor.putString("Ztcode", ztnameInput.getText().toString());
        editor.putBoolean("remamber", rememberCheck.isChecked());
        editor.putString("username", usernameInput.getText().toString());
        editor.putString("Uid", deviceId);
        editor.putBoolean("offlinemode", offlineCheck.isChecked());
        editor.putBoolean("platform", BaseApplication.isPlatformOrDemo());
        editor.putBoolean(appVersion, false);
        if (offlineCheck.isChecked()) {
            editor.putBoolean("goodspicmode", false);
            editor.putString("File", BaseApplication.getFileDir().getAbsolutePath());
        }
        editor.apply();
    }

    /**
     * Sends request 71 with the user name, the password and the loginversion string resource.
     * Success is detected when the login-info field of the first row contains the success text,
     * and the profile fields are then copied into prefs and BaseApplication before the main screen
     * opens.
     */
    private void doLogin() {
        DataCallback loginCallback = new DataCallback() {

            @Override
            public void onListLoaded(List<Map<String, String>> data, String[] keys, boolean isMerged) {
                // A merged result produces no message at all; only the first row of an unmerged
                // result is read.
                if (!isMerged) {
                    Map<String, String> profile = data.get(0);
                    if (String.valueOf(profile.get("登录信息")).contains("登录成功")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The password is AES-encrypted with the device id bytes as the key and
                        // then Base64-encoded, or stored as an empty string when remember is
                        // unchecked; restoreCredentials reverses this.
                        editor.putString("password", rememberCheck.isChecked() ? Base64.encodeToString(CommonUtil.aesEncrypt(
                                passwordInput.getText().toString().getBytes(),
                                deviceId.getBytes()),Base64.DEFAULT) : "");

                        if(!rememberCheck.isChecked()){
                            passwordInput.setText("");
                        }

                        editor.putString("empname", profile.get("职员名称"));
                        editor.putString("Proname", profile.get("产品标识"));
                        editor.putInt("UserId", CommonUtil.toIntOrZero(profile.get("UserId")));
                        // A product identifier containing U+ sets both the Isbs preference and the
                        // ignored flag.
                        editor.putBoolean("Isbs", profile.get("产品标识").contains("U+"));
                        editor.putInt("ID", CommonUtil.toIntOrZero(profile.get("职员ID")));
                        editor.putBoolean("isdemo", false);
                        editor.putString("PTCODE", BaseApplication.getPtCode());
                        editor.apply();
                        // Uses its own editor on the same preferences, after the profile editor
                        // has been applied.
                        saveLoginPrefs();
                        BaseApplication.setUid(deviceId);
                        BaseApplication.setIgnoredFlag(profile.get("产品标识").contains("U+"));
                        BaseApplication.setDemoMode(false);
                        BaseApplication.setZtName(ztName);
                        BaseApplication.setUserName(usernameInput.getText().toString());
                        BaseApplication.setEmpName(profile.get("职员名称"));
                        BaseApplication.setProName(profile.get("产品标识"));
                        BaseApplication.setUserId(CommonUtil.toIntOrZero(profile.get("UserId")));
                        BaseApplication.setPlatformId(CommonUtil.toIntOrZero(profile.get("职员ID")));
                        // Refreshing serverUrl here lets the offline toggle in onClick compare
                        // against the address this login used.
                        serverUrl = prefs.getString("neturladd", "");
                        goToMain();
                    } else if (profile.get("登录信息") != null) {
                        DialogUtil.showToast(Login.this, profile.get("登录信息"));
                    }
                }
            }

            @Override
            public void handleError(String msg, Exception error) {
                // IOException is reported as a generic network failure, and any other error shows
                // the server's message.
                if (error instanceof IOException) {
                    DialogUtil.showToast(Login.this, "网络连接失败");
                } else {
                    DialogUtil.showToast(Login.this, msg);
                }
            }
        };

        // These are set before the load so that request 71 is built with them.
        BaseApplication.setZtName(ztName);
        BaseApplication.setUid(deviceId);
        // In offline mode the base URL stays the one taken from the chosen database's account
        // info.
        if (!offlineCheck.isChecked()) {
            BaseApplication.setBaseUrl(prefs.getString("neturladd", ""));
        }
        BaseApplication.setDemoMode(false);
        httpTask.load(loginCallback, 71,
                usernameInput.getText().toString(),
                passwordInput.getText().toString(),
                getResources().getString(R.string.loginversion));
    }

    /**
     * Validates the account-set field (production only), then the user name, then the password,
     * stopping at the first empty one. A production build first resolves the typed customer or
     * phone number through request 1001 and logs in from its callback. Other builds need ztName to
     * have been set by the picker.
     */
    private void attemptLogin() {
        if (BaseApplication.isProduction() && ztnameInput.getText().toString().trim().isEmpty()) {
            DialogUtil.showToast(this, "请录入客户号或手机号");
        } else if (usernameInput.length() == 0) {
            DialogUtil.showToast(this, "用户名不能够为空");
        } else if (passwordInput.length() == 0) {
            DialogUtil.showToast(this, "密码不能够为空");
        } else if (BaseApplication.isProduction()) {
            DataCallback ztnameCallback = new DataCallback() {
                @Override
                public void onListLoaded(List<Map<String, String>> data, String[] keys, boolean isMerged) {
                    if (!isMerged) {
                        // Only the first matching row is used: its name field becomes ztCode and
                        // its identifier becomes ztName before doLogin runs.
                        Map<String, String> prodCode = data.get(0);
                        ztCode = prodCode.get("帐套名称");
                        ztName = prodCode.get("帐套标识");
                        doLogin();
                    } else {
                        DialogUtil.showToast(Login.this, "没有找到匹配的账套");
                    }
                }

                @Override
                public void handleError(String msg, Exception error) {
                    if (error instanceof IOException) {
                        DialogUtil.showToast(Login.this, "网络连接失败");
                    } else {
                        DialogUtil.showToast(Login.this, msg);
                    }
                }
            };

            httpTask.load(ztnameCallback, 1001, ztnameInput.getText().toString());
        } else {
            // Both null and an empty string count as no account set chosen.
            if (TextUtils.isEmpty(ztName)) {
                DialogUtil.showToast(this, "请先选择账套");
            } else {
                doLogin();
            }
        }
    }

    /**
     * Scans the external files directory, or the internal one when there is none, reading account
     * info from each file whose name contains .db but not journal. Files that fail to read are
     * skipped, so a directory holding only other files still opens the picker, which then shows
     * its no-account message. An empty or missing directory unchecks offline mode and restores
     * ztName from prefs instead.
     */
    private void loadOfflineDatabases() {
        List<Map<String, String>> accounts = new ArrayList<>();
        File appDir = getExternalFilesDir("");
        if(appDir == null)
            appDir = getFilesDir();
        if (appDir != null && appDir.exists() && appDir.isDirectory() && appDir.listFiles().length > 0) {
            for (File dbFile : appDir.listFiles()) {
                String fileName = dbFile.getName();
                if (fileName.contains(".db") && !fileName.contains("journal")) {
                    try {
                        accounts.add(DataSyncer.readAccountInfo(dbFile, true));
                    } catch (Exception ignored) {
                    }
                }
            }
            // An empty password lists only the account sets that have no password.
            showAccountPicker(accounts, "");
        } else {
            // setChecked does not trigger the click listener, so the offlinemode preference is not
            // rewritten here.
            offlineCheck.setChecked(false);
            loadSavedZtname();
            DialogUtil.showToast(this, "没有找到离线数据库，请先下载！");
        }
    }

    private void loadSavedZtname() {
        ztName = prefs.getString("Ztname", "");
    }

    /**
     * Loads the model permissions first and starts NewMainActivity for request code 0 only from
     * that callback; onActivityResult closes the app when it returns RESULT_OK.
     */
    private void goToMain() {

        new PermissionLoader(this, "model").setCallback(new PermissionLoader.PermissionCallback() {
            @Override
            public void onLoaded(Map<String, Boolean> map) {
                Intent intent = new Intent(Login.this, NewMainActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }


    /**
     * Requests the ztlist action with the device id and phone number and keeps only rows whose
     * isBS matches the platform integer resource. toIntOrZero makes a missing isBS count as 0, so
     * with a platform value of 1 both rows with isBS 0 and rows without it are dropped.
     */
    private void fetchAccountList() {

        DataCallback ztListCallback = new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> data, String[] keys, boolean isMerged) {
                if (!isMerged) {
                    // keep only the account sets matching this build's platform
                    for (Iterator<Map<String, String>> iterator = (data).listIterator(); iterator.hasNext(); ) {
                        Map<String, String> item = iterator.next();
                        if (CommonUtil.toIntOrZero(item.get("isBS")) != getResources().getInteger(R.integer.platform)) {
                            iterator.remove();
                        }
                    }
                    showAccountPicker(data, "");
                    // Saving here stores the phone number and the device id as Uid, so the next
                    // tap on the field skips the phone prompt.
                    saveLoginPrefs();
                } else if (!BaseApplication.isProduction()) {
                    DialogUtil.showToast(Login.this, "没有找到可用的账套");
                } else {
                    saveLoginPrefs();
                }
            }

            @Override
            public void handleError(String msg, Exception error) {

                // Any non-null exception is shown as a network failure, whatever its type.
                if (error != null) {
                    error.printStackTrace();
                    DialogUtil.showToast(Login.this, "网络连接失败");
                } else if (msg.contains("授权")) {
                    new AlertDialog.Builder(Login.this).setTitle(msg).setMessage(getString(R.string.authorityInfo)).
                            setPositiveButton(getString(R.string.confirm), null).setNegativeButton(getString(R.string.refreshAuthority), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        // The list and error callbacks do nothing, so only a JSON reply has any
                        // effect.
                        httpTask.load(new JsonCallback() {
                            @Override
                            public void onListLoaded(List<Map<String, String>> data, String[] headers, boolean isFromCache) {

                            }

                            @Override
                            public void handleError(String msg, Exception e) {

                            }

                            @Override
                            public void onJsonLoaded(JSONObject json) {
                                try {
                                    if (json.getInt("success") == 1) {
                                        DialogUtil.showAlert(Login.this, json.getString("Result"), null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);
                        }
                    }).show();
                } else {
                    DialogUtil.showAlert(Login.this, msg, null);
                }
            }
        };

        List<Object> actionParams = new ArrayList<>();

        actionParams.add("ztlist");
        actionParams.add(deviceId);
        actionParams.add(phoneNumber);
        httpTask.load(ztListCallback, actionParams);
    }

    /**
     * Looks up the views and wires their listeners. The offline checkbox is restored from prefs
     * only while it is visible. Production builds then switch the account-set field to free text
     * and hide offline mode.
     */
    private void initViews() {
        usernameInput = (EditText) findView(R.id.username);
        passwordInput = (EditText) findView(R.id.password);
        ztnameInput = (EditText) findView(R.id.ztname);
        rememberCheck = (CheckBox) findView(R.id.checkBox);
        offlineCheck = (CheckBox) findView(R.id.offline_mode);
        offlineAddrText = (TextView) findView(R.id.offadd);

        findView(R.id.login).setOnClickListener(this);
        rememberCheck.setOnClickListener(this);
        offlineCheck.setOnClickListener(this);
        ztnameInput.setOnClickListener(this);
        findView(R.id.netset).setOnClickListener(this);
        findView(R.id.demo).setOnClickListener(this);
        findView(R.id.usernamedel).setOnClickListener(this);
        findView(R.id.psddel).setOnClickListener(this);
        offlineCheck.setChecked(offlineCheck.getVisibility() == View.VISIBLE && prefs.getBoolean("offlinemode", false));
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setImeActionLabel("登陆", EditorInfo.IME_ACTION_DONE);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action logs in, and returning false leaves the editor's default
                // handling in place.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }
                return false;
            }
        });

        usernameInput.addTextChangedListener(new ClearTextWatcher(findView(R.id.usernamedel)));
        passwordInput.addTextChangedListener(new ClearTextWatcher(findView(R.id.psddel)));

        if (BaseApplication.isProduction()) {
            ztnameInput.setEnabled(true);
            ztnameInput.setInputType(InputType.TYPE_CLASS_TEXT);
            ztnameInput.setHint(getString(R.string.inputVerInfo));
            offlineCheck.setChecked(false);
            offlineCheck.setVisibility(View.GONE);
            offlineAddrText.setText("");
            findView(R.id.zt_del).setVisibility(View.VISIBLE);
            // Clearing the field also drops ztName and ztCode, so the next login has to resolve
            // them again through request 1001.
            findView(R.id.zt_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ztnameInput.setText("");
                    ztName = "";
                    ztCode = "";
                }
            });
        }

        CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked boxes use a fixed blue and unchecked ones use the cardview dark
                // background colour.
                buttonView.setTextColor(isChecked ? 0xFF237EFD : getResources().getColor(R.color.cardview_dark_background));
            }
        };
        rememberCheck.setOnCheckedChangeListener(checkChangeListener);
        offlineCheck.setOnCheckedChangeListener(checkChangeListener);
    }

    /**
     * Fills the user name, remember flag and account-set name from prefs, then decrypts the stored
     * password with the current device id. When decryption returns null, the password field keeps
     * whatever it held.
     */
    private void restoreCredentials() {
        usernameInput.setText(prefs.getString("username", ""));
        boolean remember = prefs.getBoolean("remamber", false);
        rememberCheck.setChecked(remember);
        ztCode = prefs.getString("Ztcode", "");
        ztnameInput.setText(ztCode);
        if (remember) {
            byte[] decrypted = CommonUtil.aesDecrypt(Base64.decode(prefs.getString("password", ""), Base64.DEFAULT), deviceId.getBytes());
            if (decrypted != null) {
                passwordInput.setText(new String(decrypted));
            }
        }
    }

    /**
     * Lists the account sets whose password is empty or equal to the password argument. ztName and
     * ztCode are snapshotted first so Cancel can undo selections, because a tap on an item updates
     * them at once rather than on OK. If the app's version name differs from the set's Version, an
     * update check runs and the selection is not applied.
     */
    private void showAccountPicker(final List<Map<String, String>> data, String password) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择");

        final String finalZtname = ztName;
        final String finalZtcode = ztCode;

        if (data.isEmpty()) {
            builder.setMessage("没有找到可用的账套");
        } else {
            // account sets with a password are only listed when that password was entered
            final List<Map<String, String>> ztList = new ArrayList<>();
            for (Map<String, String> item : data) {
                String account = BillUtils.toStringOrEmpty((Object) item.get("密码"));
                // For example, with the typed password abc, sets whose password field is empty or
                // abc are listed and sets with any other password are hidden.
                if ("".equals(account) || password.equals(account)) {
                    ztList.add(item);
                }
            }
            final String[] ztCodes = new String[ztList.size()];
            for (int i = 0; i < ztList.size(); i++) {
                ztCodes[i] = ztList.get(i).get("帐套名称");
            }

            // -1 starts the list with no item preselected.
            builder.setSingleChoiceItems(ztCodes, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    try {
                        if (!getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                                .equals(ztList.get(which).get("Version"))) {
                            CommonUtil.checkAppUpdate(Login.this, ztList.get(which).get("Version"));
                        } else {
                            ztCode = ztCodes[which];
                            ztName = ztList.get(which).get("帐套标识");
                            // In offline mode the chosen set's flag, database file and URL are
                            // applied at once, and its URL is shown under the form.
                            if (offlineCheck.isChecked()) {
                                BaseApplication.setIgnoredFlag(CommonUtil.isTrue(ztList.get(which).get("isBS")));
                                BaseApplication.setFileDir(new File(ztList.get(which).get("File")));
                                BaseApplication.setBaseUrl(ztList.get(which).get("httpurl"));
                                offlineAddrText.setText(BillUtils.buildRequestUrl(new String[]{"账套使用地址:", ztList.get(which).get("httpurl")}));
                                // The setHttpTasks override below calls initApi after replacing
                                // the loaders, so httpTask is rebuilt for the offline database.
                                setHttpTasks(new DataLoader[2]);
                            } else {
                                offlineAddrText.setText("");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // volume up asks for a password that unlocks protected account sets
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Releasing volume up closes this dialog and, after a password is entered, reopens
                // it with that password so protected sets appear.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    DialogUtil.showInputDialog(Login.this, "请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false, new DialogUtil.InputCallback() {
                        @Override
                        public void onInput(String text, boolean cancelled) {
                            if (!cancelled) {
                                showAccountPicker(data, text);
                            }
                        }
                    });
                }
                // Every volume-up event, press or release, is consumed so the system volume does
                // not change while the dialog is open.
                return keyCode == KeyEvent.KEYCODE_VOLUME_UP;
            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Choosing a different account set shows its name and clears the credentials;
                // confirming the same set keeps them.
                if (ztName != null && !ztName.equals(finalZtname)) {
                    ztnameInput.setText(ztCode);
                    usernameInput.setText("");
                    passwordInput.setText("");
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Restores the snapshot, undoing changes that item taps made before Cancel.
                ztCode = finalZtcode;
                ztName = finalZtname;
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        // On confirmation the PrintThread singleton is released before the activity finishes and
        // the process exits.
        DialogUtil.showConfirm(this, "是否退出应用?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrintThread.getInstance().release();
                        finish();
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.netset:
                startActivity(new Intent(this, Connectset.class));
                break;
            case R.id.demo:
                // The demo needs the demo preference (default true) and online mode. If the
                // version name cannot be read, versionCode stays empty.
                if (prefs.getBoolean("demo", true) && !offlineCheck.isChecked()) {
                    String versionCode = "";
                    try {
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.replace('.', '_');
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    BaseApplication.setUid("119");
                    BaseApplication.setBaseUrl(prefs.getString("demoaddress", "203.0.113.10:32021"));
                    // The demo account-set identifier is built from a prefix and the version name
                    // with dots turned into underscores, so version 2.7.1 gives 2_7_1.
                    BaseApplication.setZtName(BillUtils.buildRequestUrl(new String[]{"DBFX_", versionCode}));
                    BaseApplication.setDemoMode(true);
                    BaseApplication.setUserId(1);
                    BaseApplication.setIgnoredFlag(true);
                    BaseApplication.setUserName("admin");
                    goToMain();
                } else if (!offlineCheck.isChecked()) {
                    DialogUtil.showToast(this, "设置未启用演示功能");
                } else {
                    DialogUtil.showToast(this, "演示请在在线模式下体验!");
                }
                break;
            case R.id.login:
                attemptLogin();
                break;
            case R.id.offline_mode:
                // Turning offline mode on needs a non-empty files directory; the form is then
                // snapshotted and ztName cleared so a local database has to be picked.
                if (offlineCheck.isChecked()) {
                    File appDir = getExternalFilesDir("");
                    if(appDir == null)
                        appDir = getFilesDir();
                    if (appDir != null && appDir.exists() && appDir.isDirectory() && appDir.listFiles().length > 0) {
                        savedZtname = ztName;
                        savedUsername = usernameInput.getText().toString();
                        savedZtcode = ztnameInput.getText().toString();
                        savedPassword= passwordInput.getText().toString();
                        ztName = null;
                        ztnameInput.setText("请选择账套");
                        usernameInput.setText("");
                        passwordInput.setText("");
                    } else {
                        offlineCheck.setChecked(false);
                        DialogUtil.showToast(this, "没有找到离线数据库，请先下载！");
                    }
                } else {
                    // Turning offline mode off restores the form only when the saved server
                    // address is non-empty and equals serverUrl; the snapshot is used if one
                    // exists, otherwise the saved preferences.
                    if (!BillUtils.isEmptyValue((Object) prefs.getString("neturladd", "")) &&
                            prefs.getString("neturladd", "").equals(serverUrl)) {
                        if (!BillUtils.isEmptyValue((Object) savedZtname)) {
                            ztName = savedZtname;
                            ztnameInput.setText(savedZtcode);
                            usernameInput.setText(savedUsername);
                            passwordInput.setText(savedPassword);
                        } else {
                            loadSavedZtname();
                            restoreCredentials();
                        }
                        offlineAddrText.setText("");
                    }
                }
                // Both branches save the checkbox state and rebuild httpTask, including when the
                // box was just unchecked for lack of database files.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("offlinemode", offlineCheck.isChecked());
                editor.apply();
                BaseApplication.setOfflineMode(offlineCheck.isChecked());
                initApi();
                break;
            case R.id.psddel:
                passwordInput.setText("");
                break;
            case R.id.usernamedel:
                usernameInput.setText("");
                break;
            case R.id.ztname:
                // Checks in this order: a server address must be set; a device id that differs
                // from the saved Uid opens the phone prompt; offline mode lists local databases;
                // an online non-production build fetches the server list. An online production
                // build does nothing here because the field is typed.
                if (BillUtils.isEmptyValue((Object) prefs.getString("neturladd", ""))) {
                    DialogUtil.showConfirm(this, "请先设置服务器地址", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Login.this, Connectset.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    if (!deviceId.equals(prefs.getString("Uid", ""))) {
                        promptPhoneNumber();
                    } else if (offlineCheck.isChecked()) {
                        loadOfflineDatabases();
                    } else if (!BaseApplication.isProduction()) {
                        BaseApplication.setBaseUrl(prefs.getString("neturladd", ""));
                        fetchAccountList();
                    }
                }
                break;
            case R.id.checkBox:
                // Unchecking remember wipes the stored password at once; checking it stores
                // nothing until the next successful login.
                if (!rememberCheck.isChecked()) {
                    editor = prefs.edit();
                    editor.putString("password", "");
                    editor.apply();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        deviceId = CommonUtil.getDeviceUniqueId(this);
        if (TextUtils.isEmpty(deviceId)) {
            // fall back to the saved id if the last match is at most four days old
            String lastDate = prefs.getString("lastMather", "");
            if (!BillUtils.isEmptyValue((Object) lastDate)) {
                try {
                    Date date = BillUtils.dateFormat.parse(lastDate);
                    Date currentDate = new Date();
                    // Four days is 1000*60*60*24*4 = 345,600,000 ms, which fits in an int; a date
                    // that cannot be parsed leaves the id empty.
                    if ((currentDate.getTime() - date.getTime()) <= 1000 * 60 * 60 * 24 * 4) {
                        deviceId = prefs.getString("Uid", "");
                    }
                } catch (ParseException ignored) {
                }
            }
        }
        // The screen still opens with an empty id after this toast, so later requests send an
        // empty Uid.
        if (TextUtils.isEmpty(deviceId))
            DialogUtil.showToast(this, "获取手机识别码失败");
        serverUrl = prefs.getString("neturladd", "");
        phoneNumber = prefs.getString("telnumber", "");
        BaseApplication.setBaseUrl(serverUrl);
        BaseApplication.setUid(deviceId);
        initViews();

        // Stays true until saveLoginPrefs writes false under the appVersion key.
        boolean isFirstRun = prefs.getBoolean(appVersion, true);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findView(R.id.version)).setText(String.format("ver:%s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        initApi();
        // initApi runs both before this and again inside restoreLoginState, after the offline
        // settings it restores.
        if (!isFirstRun) {
            restoreLoginState();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reset intent snapshots the form just as turning offline mode on does, then clears it
        // and sets ztName and ztCode to null.
        if (intent.getBooleanExtra("reset", false)) {
            savedZtname = ztName;
            savedUsername = usernameInput.getText().toString();
            savedZtcode = ztnameInput.getText().toString();
            savedPassword= passwordInput.getText().toString();
            ztName = null;
            ztnameInput.setText("");
            usernameInput.setText("");
            passwordInput.setText("");
            ztCode = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background is set on resume and dropped in onStop, so the drawable is held only
        // while the screen is visible.
        findView(R.id.container).setBackgroundResource(R.drawable.login_bg);
    }

    @Override
    protected void onStop() {
        super.onStop();
        findView(R.id.container).setBackgroundDrawable(null);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initToolbar() {

    }

    /**
     * Prefills the current phone number and rejects empty input. An accepted value is kept only in
     * the field until fetchAccountList's callback saves it through saveLoginPrefs.
     */
    public void promptPhoneNumber() {

        DialogUtil.showEditDialog(this, "输入手机号或识别码", phoneNumber, InputType.TYPE_CLASS_TEXT, true, new DialogUtil.InputCallback() {
            @Override
            public void onInput(String text, boolean cancelled) {
                if (!cancelled) {
                    if (TextUtils.isEmpty(text)) {
                        DialogUtil.showToast(Login.this, "输入不能为空");
                    } else {
                        phoneNumber = text;
                        fetchAccountList();
                    }
                }
            }
        });
    }

    @Override
    public void setHttpTasks(DataLoader<DataResult>[] dataLoaders){
        super.setHttpTasks(dataLoaders);
        initApi();
    }
}
