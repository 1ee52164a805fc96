/*
 * Lets the user pick a Bluetooth printer, either to print the current bill or to make it the saved
 * default, or instead set up a remote print component and server pair. A header radio group
 * switches between two modes on one list: the device list, filled from paired devices and from
 * discovery broadcasts caught by DeviceReceiver, and a settings header whose addresses are checked
 * over HTTP before being saved to preferences. All Bluetooth and print work goes through the
 * shared PrintThread, through its setters and numbered messages posted to its handler. loadData
 * reads settingsView and extras, so it relies on onCreate having already run initSettingsView.
 */
package com.fensatra.t1fx.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PrefUtils;
import app.util.PrintThread;

import app.bill.HttpConnectCapture;

import app.callback.MessageListener;
import app.data.DataCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth printing.
 */
public class BluetoothMain extends SearchListActivity {
    /**
     * Holds a snapshot of the adapter's devices while the settings mode is shown, so they can be
     * restored when the user returns to the list.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    /**
     * Shared PrintThread singleton; this screen only calls its setters and posts numbered messages
     * to its handler.
     */
    private PrintThread printService = PrintThread.getInstance();
    private SortableListAdapter<BluetoothDevice> deviceAdapter;
    private PopupWindow serverPopup;
    private SortableListAdapter<String> serverAdapter;
    private View settingsView;
    /**
     * Created and registered on the first discovery, and unregistered in onDestroy only if it was
     * created.
     */
    private DeviceReceiver receiver;
    private Bundle extras;
    /**
     * Comes from the "default_print_set" extra; when true, taps and new bonds choose the default
     * printer instead of printing.
     */
    private boolean isDefaultPrintSet;
    /**
     * Saved under "default_print" and empty when none is set; it drives the "(默认)" row suffix and
     * the automatic message 100 when that device is found.
     */
    private String defaultPrintAddress;
    /**
     * The "content" extra, which may be null; it is sent as the payload of message 100.
     */
    private String contentText;

    /**
     * Maps a major device class to a display label. For example, PHONE gives "手机", and any value
     * not listed falls to the default label.
     */
    private static String getDeviceTypeName(int majorClass) {
        switch (majorClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "视音频设备";
            case BluetoothClass.Device.Major.COMPUTER:
                return "计算机";
            case BluetoothClass.Device.Major.HEALTH:
                return "健康监测";
            case BluetoothClass.Device.Major.IMAGING:
                return "图像处理";
            case BluetoothClass.Device.Major.MISC:
                return "其他杂项";
            case BluetoothClass.Device.Major.NETWORKING:
                return "网络设备";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "外围设备";
            case BluetoothClass.Device.Major.PHONE:
                return "手机";
            case BluetoothClass.Device.Major.TOY:
                return "电子玩具";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "未知";
            case BluetoothClass.Device.Major.WEARABLE:
                return "可穿戴设备";
            default:
                return "未识别设备";
        }
    }

    /**
     * Switches between the list views.
     *
     * @param showList True if the list should be shown, false for the settings.
     */
    private void switchDeviceList(boolean showList) {
        // Stops the loading indicators first, so a half-finished pull gesture does not carry over
        // into the other mode.
        clearList();
        if (showList) {
            // settingsView is only removed once the header count exceeds two, which happens after
            // the settings branch has added it.
            if (listView.getHeaderViewsCount() > 2) {
                listView.removeHeaderView(settingsView);
            }
            // Restores the snapshot saved by the settings branch and points the adapter back at it
            // before a new scan starts.
            deviceList.addAll(deviceAdapter.getItems());
            deviceAdapter.setItems(deviceList);
            deviceAdapter.notifyDataSetChanged();
            startBluetoothDiscovery();
        } else {
            // Copied into a new list before clearItems, so the snapshot does not depend on the
            // adapter's own storage.
            deviceList = new ArrayList<>(deviceAdapter.getItems());
            printService.getHandler().obtainMessage(4).sendToTarget();
            deviceAdapter.clearItems();
            listView.addHeaderView(settingsView);
        }
        // Set only after the content has switched, because updateState reads listMode to hide the
        // action button and pull gestures in settings mode.
        listMode = showList;
        updateState();
    }


    private TextView printSpinner;

    /**
     * Settings for remote printing servers.
     */
    private void setupListeners() {
        // The popup is built on the first open only; later calls just update it and show it again.
        // Its width is the measured width of the droplist view, so that view must already have
        // been laid out.
        if (serverPopup == null) {

            // The saved "print/server" history entries come from the "removePrintList" string set.
            Set<String> lists = PrefUtils.getStringSet(PrefUtils.getAppPreferences(this), "removePrintList");
            serverAdapter.setItems(new ArrayList<>(lists));
            serverAdapter.setUniqueOnly(true);

            ListView serverNames = new ListView(this);
            serverNames.setAdapter(serverAdapter);
            serverNames.setBackgroundResource(R.drawable.lineboxnofocus);

            serverPopup = new PopupWindow(serverNames, settingsView.findViewById(R.id.droplist).getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT, true);
            // Gives the popup a non-null background together with outside-touch so a tap outside
            // dismisses it.
            serverPopup.setBackgroundDrawable(new BitmapDrawable());
            serverPopup.setFocusable(false);
            serverPopup.setOutsideTouchable(true);
        }
        serverPopup.update();
        serverPopup.showAsDropDown(printSpinner);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any RESULT_OK, including the Bluetooth enable request
        // (code 6), posts message 3.
        if (resultCode == RESULT_OK) {
            printService.getHandler().obtainMessage(3).sendToTarget();
        } else if (resultCode == RESULT_CANCELED) {
            DialogUtil.showToast(this, R.string.bluetoothopenmsg);
        }
    }

    /**
     * Sets the result to a code and finishes the Activity
     *
     * @param ok value passed back as the "Ok" extra
     */
    private void setResultAndFinish(boolean ok) {
        Intent res = new Intent();
        // Result code 6 carries the "Ok" extra: true when a printer was chosen or printing
        // finished, false on back press.
        setResult(6, res);
        res.putExtra("Ok", ok);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResultAndFinish(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = "默认打印机设置";
        // A cached bundle takes precedence over the intent extras; onDestroy clears it so the next
        // launch falls back to the intent.
        extras = BillUtils.cachedBundle == null ? getIntent().getExtras() : BillUtils.cachedBundle;


        // Every status message dismisses the loading dialog and shows a toast. The activity then
        // finishes with ok=true unless e is an IOException; a null e is not an IOException, so it
        // also finishes.
        printService.setStatusListener(new MessageListener() {
            @Override
            public void onMessage(String message, Exception e) {
                dismissLoading();
                DialogUtil.showToast(BluetoothMain.this, message);
                if (!(e instanceof IOException)) {
                    setResultAndFinish(true);
                }
            }
        });


        actionIcon = R.drawable.ic_settings_white_48dp;
        searchEnabled = false;
        drawerEnabled = false;
        loadMoreEnabled = false;
        pullRefreshEnabled = true;

        defaultPrintAddress = PrefUtils.getString(
                PrefUtils.getAppPreferences(this), "default_print", "");
        // Primes the print service with the saved default address, which may be empty.
        printService.setRemoteDevice(defaultPrintAddress);

        contentText = extras.getString("content");
        // extras must be non-null here; a missing flag means print mode.
        isDefaultPrintSet = extras.getBoolean("default_print_set", false);
        // Starts in list mode; loadData may switch to settings when the saved "isBlueTooth" flag
        // is false.
        listMode = true;

        refreshPrinterState();
        initSettingsView();
    }

    private void refreshPrinterState() {
        updateState();
    }

    /** True while the Bluetooth device list is shown, false for the remote print settings. */
    private boolean listMode;

    /**
     * The template settings button and the pull gestures (pull down rescans) belong to the device
     * list only.
     */
    private void updateState() {
        setActionVisible(listMode);
        listView.setPullRefreshEnable(listMode && pullRefreshEnabled);
        listView.setPullLoadEnable(listMode && loadMoreEnabled);
    }

    /** Stops the list's loading indicators before the list switches its content. */
    private void clearList() {
        stopListLoading();
    }

    @SuppressWarnings("ResourceType")
    private void initSettingsView() {


        // The connectset layout is inflated without a parent and its toolbar removed, so the rest
        // can serve as a list header.
        settingsView = View.inflate(this, R.layout.connectset, null);
        View toolbar = settingsView.findViewById(R.id.toolbar);
        ((ViewGroup) toolbar.getParent()).removeView(toolbar);

        settingsView.findViewById(R.id.server_add).setVisibility(View.VISIBLE);
        TextView compView = (TextView) settingsView.findViewById(R.id.comp);
        ViewStub stub = (ViewStub) settingsView.findViewById(R.id.printLayout);
        // tabsLayout may sit directly in the layout or inside the printLayout ViewStub; the stub
        // is inflated only when the direct lookup fails.
        final RadioGroup tabsGroup = settingsView.findViewById(R.id.tabsLayout) == null
                ? (RadioGroup) stub.inflate().findViewById(R.id.tabsLayout)
                : (RadioGroup) settingsView.findViewById(R.id.tabsLayout);
        final RadioGroup radiosGroup = (RadioGroup) settingsView.findViewById(R.id.radiosLayout);

        // Adds one tab per order-type label, with the button id set to that label's order type
        // code. Production builds use the saas label array.
        for (String text : getResources().getStringArray(BaseApplication.isProduction() ?
                R.array.saas_print_order : R.array.print_order)) {
            addRadioButton(text, BillUtils.getOrderTypeCodes().get(text), tabsGroup);
        }

        // The company label doubles as the dropdown anchor that opens the server history popup.
        printSpinner = compView;


        printSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupListeners();
            }
        });

        final TextView printAddressView = (TextView) settingsView.findViewById(R.id.address);
        final TextView printPortView = (TextView) settingsView.findViewById(R.id.portnum);
        final EditText serverAddressEdit = (EditText) settingsView.findViewById(R.id.server_address);
        serverAddressEdit.setHint("请录入分销网址地址");
        final EditText serverPortEdit = (EditText) settingsView.findViewById(R.id.server_portnum);
        compView.setText("打印服务器地址");

        printAddressView.setHint("请录入打印组件地址");
        // Default ports 32011 and 6980 stay in place unless a saved address below overrides them.
        printPortView.setText("32011");
        serverPortEdit.setText("6980");

        // The saved value is "host:port" under the key "pirnt_address". It is applied only when
        // splitting on ":" yields at least two parts; for example, "printer:32011" fills host
        // "printer" and port "32011".
        String printAddressPref = PrefUtils.getAppPreferences(this).getString("pirnt_address", "");
        if (!printAddressPref.isEmpty()) {
            String[] printParts = printAddressPref.split(":");
            if (printParts.length > 1) {
                printAddressView.setText(printParts[0]);
                printPortView.setText(printParts[1]);
            }
        }

        String serverAddressPref = PrefUtils.getAppPreferences(this).getString("server_address", "");
        if (!serverAddressPref.isEmpty()) {
            String[] serverParts = serverAddressPref.split(":");
            if (serverParts.length > 1) {
                serverAddressEdit.setText(serverParts[0]);
                serverPortEdit.setText(serverParts[1]);
            }
        }

        settingsView.findViewById(R.id.saveadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String printAddress = printAddressView.getText().toString();
                // toIntOrZero turns a non-numeric port into 0, which then fails the range check
                // below.
                int printPort = CommonUtil.toIntOrZero(printPortView.getText().toString().trim());
                String serverAddress = serverAddressEdit.getText().toString();
                int serverPort = CommonUtil.toIntOrZero(serverPortEdit.getText().toString().trim());

                // The checks run in order and the first failing one shows its toast. Only when all
                // pass is verifyAndSaveServer called. As written, a port passes only from 2 to
                // 65534: for example, 65535 is rejected and 2 is accepted.
                if (printAddress.isEmpty()) {
                    DialogUtil.showToast(BluetoothMain.this, "请先设置打印组件连接地址");
                } else if (printPort <= 1 || printPort >= 65535) {
                    DialogUtil.showToast(BluetoothMain.this, "打印组件端口必须大于0并小于65535");
                } else if (serverAddress.isEmpty()) {
                    DialogUtil.showToast(BluetoothMain.this, "请先设置分销网址连接地址");
                } else if (serverPort <= 1 || serverPort >= 65535) {
                    DialogUtil.showToast(BluetoothMain.this, "分销网址端口必须大于0并小于65535");
                } else {
                    verifyAndSaveServer(printAddress, printPort, serverAddress, serverPort);

                }
            }
        });


        // Remembers the chosen print style id per order type under "remotePrint" plus the type
        // code. The checkedId > 0 test skips the -1 that clearCheck reports.
        radiosGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId > 0) {
                    int printCheckedId = tabsGroup.getCheckedRadioButtonId();
                    RadioButton typeButton = (RadioButton) tabsGroup.findViewById(printCheckedId);
                    // The order type comes from the label of the tab currently checked, not from
                    // this group.
                    int orderType = BillUtils.getOrderTypeCodes().get(typeButton.getText().toString());

                    PrefUtils.putAppValue(BluetoothMain.this, "remotePrint" + orderType, checkedId);
                }
            }
        });

        tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final RadioButton button = (RadioButton) group.findViewById(checkedId);
                // Ignores clearCheck (-1) and any id without a button in this group.
                if (checkedId >= 0 && button != null) {

                    String orderTypeStr = button.getText().toString();
                    final int orderType = CommonUtil.toIntOrZero(BillUtils.getOrderTypeCodes().get(orderTypeStr));
                    // The previously saved style id for this order type, or 0 if none was saved.
                    final int selectedSampleId = PrefUtils.getInt(PrefUtils.getAppPreferences(BluetoothMain.this),
                            "remotePrint" + orderType, 0);

                    // Cleared before the request so the previous type's styles do not linger while
                    // loading. The response clears again in case the user switched tabs meanwhile.
                    radiosGroup.removeAllViews();
                    radiosGroup.clearCheck();

                    httpTask.load(new DataCallback() {
                        @Override
                        public void handleError(String message, Exception e) {
                            DialogUtil.showToast(BluetoothMain.this, message);
                        }

                        @Override
                        public void onListLoaded(List<Map<String, String>> result, String[] resultHead, boolean hasNext) {
                            // The loader passes isEmpty as the third argument, so an empty
                            // response is treated as "no print style configured".
                            if (!hasNext) {
                                radiosGroup.removeAllViews();
                                radiosGroup.clearCheck();
                                boolean hasContain = false;
                                int checkId = selectedSampleId;
                                // Each row becomes a full-width radio whose id is its List_ID and
                                // whose text is its ShowName.
                                for (Map<String, String> element : result) {
                                    int currentPrintId = CommonUtil.toIntOrZero(element.get("List_ID"));
                                    AppCompatRadioButton radioButton = (AppCompatRadioButton) addRadioButton(element.get("ShowName"), currentPrintId, radiosGroup);
                                    ViewGroup.LayoutParams lParams = radioButton.getLayoutParams();
                                    lParams.width = RadioGroup.LayoutParams.MATCH_PARENT;
                                    lParams.height = RadioGroup.LayoutParams.WRAP_CONTENT;
                                    // Records whether the saved style id is among the returned
                                    // rows.
                                    hasContain = hasContain | checkId == currentPrintId;
                                    radioButton.setLayoutParams(lParams);
                                }
                                // Falls back to the first row when nothing was saved or the saved
                                // id is gone. For example, with saved id 12 and returned ids 5 and
                                // 7, style 5 is checked; that check fires the radiosGroup
                                // listener, which saves 5.
                                if (checkId <= 0 || !hasContain) {
                                    checkId = CommonUtil.toIntOrZero(result.get(0).get("List_ID"));
                                }
                                radiosGroup.check(checkId);
                            } else {
                                DialogUtil.showToast(BluetoothMain.this, "尚未设置打印样式，请在平台进行设置");
                            }
                        }
                    }, 127, orderType);
                }
            }
        });

        // Saved print/server address pairs: tap to fill in, delete to remove
        serverAdapter = new SortableListAdapter<String>(this) {
            @Override
            public int getLayoutId() {
                return R.layout.serversadditem;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, final int position) {

                TextView addressItemView = (TextView) holder.findView(R.id.address);
                ImageView deleteButton = (ImageView) holder.findView(R.id.delbtn);
                LinearLayout layout = (LinearLayout) holder.findView(R.id.layout);

                addressItemView.setText(getItem(position));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Entries have the form "print:port/server:port", as built in
                        // verifyAndSaveServer. Tapping one only fills the four fields without
                        // saving, and the popup is dismissed either way.
                        String[] finalGroups = getItem(position).split("/");
                        if (finalGroups.length > 1) {
                            String[] printParts = finalGroups[0].split(":");
                            if (printParts.length > 1) {
                                printAddressView.setText(printParts[0]);
                                printPortView.setText(printParts[1]);
                            }
                            String[] serverParts = finalGroups[1].split(":");
                            if (serverParts.length > 1) {
                                serverAddressEdit.setText(serverParts[0]);
                                serverPortEdit.setText(serverParts[1]);
                            }
                        }
                        serverPopup.dismiss();
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the entry, then writes the remaining list back to
                        // "removePrintList". When the list becomes empty, setupListeners refreshes
                        // and re-shows the popup.
                        removeAt(position);
                        PrefUtils.putAppValue(BluetoothMain.this, "removePrintList",
                                getItems().toArray(new String[getCount()]));
                        if (getCount() == 0) {
                            setupListeners();
                        }
                    }
                });

            }
        };

    }


    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);

        BluetoothDevice device = deviceAdapter.getItem(position);
        if (device != null) {
            // Three paths by bond state: bonded devices are used, devices still bonding are
            // refused with a toast, and any other device starts pairing.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                // Default-selection mode: tapping the current default asks to clear it, while any
                // other bonded device becomes the default and the activity finishes.
                if (isDefaultPrintSet) {
                    if (defaultPrintAddress.equals(device.getAddress())) {
                        DialogUtil.showConfirm(this, "是否取消默认打印设备设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing keeps the activity open (finishActivity false) and
                                // refreshes the rows so the "(默认)" suffix disappears.
                                defaultPrintAddress = "";
                                setDefaultPrinter("", "已经取消默认打印设置", false);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        setDefaultPrinter(device.getAddress(), device.getName(), true);
                    }
                } else {

                    // Print mode: posts message 4, then targets this device by its toString, which
                    // for BluetoothDevice is its hardware address. It then calls print with
                    // ordertypeid (default 1), 65 and printFlag, blocks with a loading dialog
                    // until the status listener fires, and finally posts message 101 carrying all
                    // extras.
                    printService.getHandler().obtainMessage(4).sendToTarget();
                    printService.setRemoteDevice(device.toString());
                    printService.print(BluetoothMain.this,
                            extras.getInt("ordertypeid", 1), 65, extras.getInt("printFlag", 0));
                    showBlockingLoading();
                    Message message = printService.getHandler().obtainMessage();
                    message.what = 101;
                    message.setData(extras);
                    message.sendToTarget();
                }
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                DialogUtil.showToast(this, "配对中，在在配对成功后再进行操作");
            } else {
                // An unbonded device is targeted and message 1 is posted; the pairing outcome
                // arrives through DeviceReceiver's bond-state branch.
                printService.setRemoteDevice(device.toString());
                printService.getHandler().obtainMessage(1).sendToTarget();
            }
            deviceAdapter.notifyDataSetChanged();
        }

    }


    private void startBluetoothDiscovery() {
        // Registered once. The filter covers more actions than onReceive handles; the extra
        // actions only cause the list refresh at the end of onReceive.
        if (receiver == null) {
            receiver = new DeviceReceiver();
            IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            intent.addAction(BluetoothDevice.ACTION_FOUND);
            intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
            intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(receiver, intent);
        }
        // If Bluetooth is off, the system enable dialog is opened with request code 6, and
        // onActivityResult posts message 3 once it is enabled.
        if (printService.isBluetoothOn()) {
            printService.getHandler().obtainMessage(3).sendToTarget();
        } else {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, 6);
        }
    }

    /**
     * Sets the button id to the given value, so check() and getCheckedRadioButtonId map straight
     * to an order type code or a List_ID.
     */
    private RadioButton addRadioButton(String value, int id, RadioGroup parent) {
        RadioButton button = (RadioButton) LayoutInflater.from(this).inflate(
                R.layout.item_radiobutton, parent, false);
        button.setId(id);
        button.setText(value);
        parent.addView(button);
        return button;
    }


    private void verifyAndSaveServer(final String printAddress, final int printPort,
                                     final String serverAddress, final int serverPort) {


        // The server URL is emitted first and the print URL second. The subscriber relies on this
        // order: index 0 is reported as the distribution address. The timestamp makes each print
        // test URL unique.
        String serverTestUrl = String.format(Locale.CHINA,
                "http://%s:%d/ReportDocking/PrintCheck", serverAddress, serverPort);
        String printTestUrl = "http://" + printAddress + ":" + printPort +
                "/test.api?call=1&t=" + System.currentTimeMillis();

        showBlockingLoading();
        Observable.fromArray(new String[]{serverTestUrl, printTestUrl})
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws JSONException {
                        try {
                            Request request = new Request.Builder().url(s).build();
                            String text = HttpConnectCapture.httpClient.newCall(request).execute().body().string();
                            // Takes the brace-delimited span on a single line and accepts
                            // success==1 or Call==1. For example, a body of cb({"Call":1}) yields
                            // {"Call":1}, so the result is true.
                            Pattern pattern = Pattern.compile("\\{(.)+\\}");
                            Matcher matcher = pattern.matcher(text);
                            if (matcher.find()) {
                                text = matcher.group();
                                JSONObject json = new JSONObject(text);
                                return json.has("success") && json.getInt("success") == 1 ||
                                        json.has("Call") && json.getInt("Call") == 1;
                            }
                        } catch (IOException e) {

                        }
                        // A response with no brace span, or an IOException, counts as a failed
                        // check. A JSONException is not caught here and goes to the error consumer
                        // instead.
                        return false;
                    }
                }).toList().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Boolean>>() {
                    @Override
                    public void accept(List<Boolean> list) {
                        // Stops at the first failed check and names which address failed. Settings
                        // are saved only when both checks succeed.
                        boolean isSuccess = true;
                        for (int i = 0; i < list.size(); i++) {
                            isSuccess = list.get(i);
                            if (!isSuccess) {
                                String msg = String.format(Locale.CHINA, "检测%s连接失败，请检查录入后重试",
                                        i == 0 ? "分销地址" : "打印组件地址");
                                DialogUtil.showToast(BluetoothMain.this, msg);
                                break;
                            }
                        }
                        dismissLoading();
                        if (isSuccess) {
                            // Saves each endpoint as "host:port" under the keys initSettingsView
                            // reads. It then appends the combined "print/server" entry to the
                            // history and persists the whole list.
                            String printAddr = String.format(Locale.CHINA, "%s:%d", printAddress, printPort);
                            String serverAddr = String.format(Locale.CHINA, "%s:%d", serverAddress, serverPort);
                            PrefUtils.putAppValue(BluetoothMain.this, "pirnt_address", printAddr);
                            PrefUtils.putAppValue(BluetoothMain.this, "server_address", serverAddr);
                            serverAdapter.addItem(String.format(Locale.CHINA, "%s/%s", printAddr, serverAddr));

                            PrefUtils.putAppValue(BluetoothMain.this, "removePrintList",
                                    serverAdapter.getItems().toArray(new String[serverAdapter.getCount()]));

                            DialogUtil.showToast(BluetoothMain.this, "默认打印机已设置为远程打印");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Reached by any error in the stream, such as a brace span that is not
                        // valid JSON.
                        DialogUtil.showToast(BluetoothMain.this, "网络连接失败，请检查录入地址");
                        dismissLoading();
                    }
                });
    }

    /**
     * Persists the address, retargets the print service and shows a toast. An empty address clears
     * the default. With finishActivity true, the activity closes with ok=true.
     */
    private void setDefaultPrinter(String address, String name, boolean finishActivity) {
        PrefUtils.putAppValue(this, "default_print", address);
        printService.setRemoteDevice(address);
        DialogUtil.showToast(this, "默认打印机已设置为" + name);
        if (finishActivity) {
            setResultAndFinish(true);
        }
    }

    private class DeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            // A found device is added to the list. Outside default-selection mode, finding the
            // saved default device posts message 100 with contentText.
            if (BluetoothDevice.ACTION_FOUND.equals(data.getAction())) {
                BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                deviceAdapter.addItem(device);
                if (!isDefaultPrintSet && device.getAddress().equals(defaultPrintAddress)) {
                    printService.getHandler().obtainMessage(100, contentText).sendToTarget();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(data.getAction())) {
                // Ends the pull-to-refresh indicator when the scan finishes.
                stopListLoading();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(data.getAction())) {
                final BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // When a new bond completes, default-selection mode makes the device the default
                // and finishes; otherwise message 100 is posted for printing. BOND_NONE, which
                // also arrives when pairing fails, shows a failure toast.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (isDefaultPrintSet) {
                        DialogUtil.showToast(BluetoothMain.this, BillUtils.concatSerializables(
                                device.getName(), "配对成功，将默认此设备进行打印"));
                        setDefaultPrinter(device.getAddress(), device.getName(), true);
                    } else {
                        DialogUtil.showToast(BluetoothMain.this, BillUtils.concatSerializables(
                                device.getName(), "已经配对成功，可选择进行打印操作"));
                        printService.getHandler().obtainMessage(100, contentText).sendToTarget();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    DialogUtil.showToast(BluetoothMain.this, BillUtils.concatSerializables(device.getName(), "配对失败！"));
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(data.getAction())) {
                // After an adapter state change, a fresh scan message is posted only if Bluetooth
                // ended up on.
                if (printService.isBluetoothOn()) {
                    printService.getHandler().obtainMessage(3).sendToTarget();
                }
            }

            // Guarded because the adapter is created only in loadData.
            if (deviceAdapter != null) {
                deviceAdapter.notifyDataSetChanged();
            }


        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) unregisterReceiver(receiver);
        // Persisted so the next loadData reopens the same mode.
        PrefUtils.putAppValue(this, "isBlueTooth", listMode);
        printService.getHandler().obtainMessage(4).sendToTarget();
        // Cleared so a later launch reads its own intent extras.
        BillUtils.cachedBundle = null;
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // Posts message 3, the same message used after Bluetooth is enabled.
        printService.getHandler().obtainMessage(3).sendToTarget();
    }

    @Override
    protected void loadData() {
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A one-density-pixel divider; for example, at density 2.0 it is 2 px tall.
        listView.setDividerHeight((int) (metrics.density));

        // Rows show the device type label, the name with "(默认)" for the saved default, the address
        // and a bond label. An unbonded default device gets an empty bond label instead of the
        // pairing hint.
        deviceAdapter = new SortableListAdapter<BluetoothDevice>(this) {

            @Override
            public int getLayoutId() {
                return R.layout.bluetoothlistitem;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                TextView nameView = (TextView) holder.findView(R.id.name);
                TextView addressView = (TextView) holder.findView(R.id.address);
                TextView bondStateView = (TextView) holder.findView(R.id.BondState);
                TextView typeView = (TextView) holder.findView(R.id.devicetype);
                BluetoothDevice device = getItem(position);

                if (device != null) {
                    if (device.getBluetoothClass() != null) {
                        typeView.setText(BillUtils.concatSerializables("类型:", getDeviceTypeName(device.getBluetoothClass().getMajorDeviceClass())));
                    } else {
                        typeView.setText("");
                    }
                    if (defaultPrintAddress.equals(device.getAddress())) {
                        nameView.setText(BillUtils.concatSerializables(device.getName(), "(默认)"));
                    } else {
                        nameView.setText(device.getName());
                    }
                    addressView.setText(device.getAddress());

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bondStateView.setText("已配对");
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        bondStateView.setText("配对中");
                    } else if (!defaultPrintAddress.equals(device.getAddress())) {
                        bondStateView.setText("点击进行配对");
                    } else {
                        bondStateView.setText("");
                    }
                }
            }
        };

        deviceAdapter.setUniqueOnly(true);

        // Paired devices are listed before any scan; a null set is skipped.
        Set<BluetoothDevice> devices = printService.getPairedDevices();

        if (devices != null) {
            for (BluetoothDevice device : devices) {
                deviceAdapter.addItem(device);
            }
        }


        View view = LayoutInflater.from(this).inflate(R.layout.groupchoice, null);
        RadioGroup tabsGroup = (RadioGroup) view.findViewById(R.id.radios);
        // Checking "first" shows the device list; any other choice shows the settings header.
        tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switchDeviceList(checkedId == R.id.first);
            }
        });

        listView.addHeaderView(view);
        listView.setAdapter(deviceAdapter);

        // The tabs are looked up in the list headers themselves (not yet in the window, where the
        // list layout's own hidden tabsLayout/first/second would answer); checking one switches.
        if (!PrefUtils.getBoolean(PrefUtils.getAppPreferences(this), "isBlueTooth")) {
            ((RadioButton) view.findViewById(R.id.second)).setChecked(true);
            RadioGroup remoteTabsGroup = (RadioGroup) settingsView.findViewById(R.id.tabsLayout);
            // Selects the tab whose id equals the "ordertypeid" extra, which triggers the style
            // load. The default of -1 clears the selection instead.
            remoteTabsGroup.check(extras.getInt("ordertypeid", -1));
        } else {
            ((RadioButton) view.findViewById(R.id.first)).setChecked(true);
        }


    }

    /** The settings action button opens the print template designer. */
    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Forwards the order type, its name and the isYh and compose flags to the template
        // designer.
        Intent intent = new Intent(this, BlueToothPrinterSet.class);
        intent.putExtra("ordertypeid", extras.getInt("ordertypeid", 1));
        intent.putExtra("ordertypename", extras.getString("ordertypename"));
        intent.putExtra("isYh", extras.getBoolean("isYh", false));
        intent.putExtra("compose", extras.getBoolean("compose", false));
        startActivity(intent);
    }
}
