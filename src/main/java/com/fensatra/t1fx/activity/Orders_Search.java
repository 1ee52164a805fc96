/*
 * Collects order search criteria (date range, order number, extra text, handler, counterparty,
 * warehouse, audit state and order status) and, once the "ordergoods" permission set grants
 * "订单查询", hands them in a Bundle to Business_Doc_Result. Handler, warehouse and counterparty are
 * picked in separate activities that are all started with request code 0; onActivityResult tells
 * their replies apart by result code and keeps an integer ID beside the display text. The dates
 * and both status values are saved to app preferences under the class name in onDestroy. initViews
 * restores them, and onCreate calls initViews only after setting the base-class flags.
 */
package com.fensatra.t1fx.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.util.PrefUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kotlin.jvm.functions.Function3;
import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class Orders_Search extends BaseScanActivity implements View.OnClickListener {

    private TextView startTimeView, endTimeView, handinView, orgView;
    private EditText orderNoEdit, additionsEdit;

    private Spinner auditSpinner, orderStatSpinner;
    private TextView stockText;
    /**
     * Raw position of the audit spinner, sent unchanged as "isAidit".
     */
    private int auditStat =0;
    /**
     * Replaced by the "id" intent extra in initViews. It also picks the counterparty list type: 3
     * when it is 6, otherwise 4.
     */
    private int BillType = 6;
    /**
     * A value of 0 means nothing was chosen. onActivityResult sets these IDs and reset puts them
     * back to 0.
     */
    private int UnitID = 0;
    private int EmpID = 0;
    private int StorID = 0;
    /**
     * Order status spinner position minus one, so the first entry gives -1 and the second gives 0.
     */
    private int BillState = -1;

    /**
     * Date-range popup shown under the title. Its callback writes both the start and end text
     * views at once.
     */
    private DateFilterPopup datePopup;
    private void initViews() {
        Button search = (Button) findView(R.id.search);
        Button reset = (Button) findView(R.id.reset);
        startTimeView = (TextView) findView(R.id.starttime);
        endTimeView = (TextView) findView(R.id.endtime);
        TextView titleView = (TextView) findView(R.id.spinner2);
        orderNoEdit = (EditText) findView(R.id.orderno);
        additionsEdit = (EditText) findView(R.id.editText);

        this.handinView = (TextView) findView(R.id.handin);
        this.orgView = (TextView) findView(R.id.org);
        this.stockText = (TextView) findView(R.id.stock_text);

        auditSpinner = (Spinner) findView(R.id.spinner);
        // This runs before the adapter is attached. The saved selection applied further down is
        // what actually sets the starting audit entry.
        auditSpinner.setSelection(0, true);


        LinearLayout stateLayout = (LinearLayout) findView(R.id.orderstatlayout);
        stateLayout.setVisibility(View.VISIBLE);
        orderStatSpinner = (Spinner) findView(R.id.orderstat);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.bs_dd_status));
        orderStatSpinner.setAdapter(adapter);

        orderStatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 3 gives BillState 2. onCreate and the saved-state restore
                // rely on this offset, which is why the restore adds 1 back.
                BillState = position - 1;
                // Choosing the second status entry (BillState 0) forces the audit filter to its
                // first entry and locks it. Any other entry unlocks the audit spinner again.
                if(position ==1){
                    auditSpinner.setSelection(0);
                }
                auditSpinner.setEnabled(position != 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                R.layout.spinneritem, R.id.textView, getResources().getStringArray(R.array.bs_dd_audit_staus));
        auditSpinner.setAdapter(adapter2);
        auditSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The audit position is stored without any offset, unlike BillState.
                auditStat = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        search.setOnClickListener(this);
        reset.setOnClickListener(this);
        handinView.setOnClickListener(this);
        orgView.setOnClickListener(this);
        stockText.setOnClickListener(this);

        String billType = getIntent().getStringExtra("name");
        titleView.setText(billType);
        // The missing-extra default of 6 matches the field default, so a caller without "id" keeps
        // the same bill type.
        int id = getIntent().getIntExtra("id", 6);
        BillType = id;
        try {
            SharedPreferences settings = PrefUtils.getAppPreferences(this);
            // When nothing has been saved yet, or the saved text is not valid JSON, the JSONObject
            // constructor throws JSONException and the catch block fills in default dates.
            String value = PrefUtils.getString(settings, this.getClass().getName(),"");
            JSONObject object = new JSONObject(value);


            startTimeView.setText(object.getString("startdate"));
            endTimeView.setText(object.getString("enddate"));
            // The spinner listeners are attached before this point, so these selections also
            // update auditStat and BillState. The audit value is restored first so that a restored
            // status of 0 can still force and lock it afterwards.
            auditSpinner.setSelection(object.getInt("auditstat"));
            // 保存的是 position - 1
            orderStatSpinner.setSelection(object.getInt("billState") + 1);
        } catch (JSONException e) {
            e.printStackTrace();
            // Fallback for a failed restore. A missing key also lands here, and any value already
            // restored above stays in place.
            startTimeView.setText(BillUtils.dateFormat.format(BaseApplication.getCustomDate()));
            endTimeView.setText(BillUtils.dateFormat.format(BaseApplication.getCustomDate()));
        }

        datePopup = DateFilterPopup.newInstance();
        // The Function3 callback receives the chosen start date, end date and date type. Only the
        // two dates are used, and null is returned for Unit.
        datePopup.setClickListener(datePopup.createDateClickListener(new Function3<String, String, Integer, Unit>() {
            @Override
            public Unit invoke(String startDate, String endDate, Integer dateType) {
                startTimeView.setText(startDate);
                endTimeView.setText(endDate);
                return null;
            }
        }));
        datePopup.inflateLayout(this, R.layout.popdate);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选择往来单位列表
        if (resultCode == 1) {
            Bundle bundle = data.getExtras();
            String value = bundle.getString("名称");
            orgView.setText(value);
            value = bundle.getString("往来单位ID");
            // The ID arrives as a string extra and is stored as an int through
            // CommonUtil.toIntOrZero.
            UnitID = CommonUtil.toIntOrZero(value);
        } else if (resultCode == 62) { // 选择仓库
            Bundle bundle = data.getExtras();
            String value = bundle.getString("名称");
            stockText.setText(value);
            value = bundle.getString("仓库ID");
            // 62 matches the "callno" extra passed when the warehouse picker is opened.
            StorID = CommonUtil.toIntOrZero(value);
        } else if (resultCode == 63) { // 选择职员
            Bundle bundle = data.getExtras();
            String value = bundle.getString("职员信息");
            handinView.setText(value);
            value = bundle.getString("职员ID");
            // 63 matches the "callno" extra passed when the handler picker is opened.
            EmpID = CommonUtil.toIntOrZero(value);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                // The permission check runs asynchronously. The search fields are read inside the
                // callback, so they hold whatever values the views have when the permissions
                // finish loading.
                PermissionLoader loader = new PermissionLoader(this,"ordergoods");
                loader.setCallback(new PermissionLoader.PermissionCallback() {
                    @Override
                    public void onLoaded(Map<String, Boolean> permissions) {
                        boolean hasPermission = permissions.get("订单查询");
                        if (hasPermission) {
                            Intent intent = new Intent(Orders_Search.this, Business_Doc_Result.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("startdate", startTimeView.getText().toString());
                            bundle.putString("enddate", endTimeView.getText().toString());
                            bundle.putInt("BillType", BillType);
                            bundle.putString("BillSN", orderNoEdit.getText().toString());
                            bundle.putInt("EmpID", EmpID);
                            bundle.putInt("UnitID", UnitID);
                            bundle.putInt("StorID", StorID);
                            // The "isDD" flag and the "title" extra tell Business_Doc_Result that
                            // the request comes from the order search.
                            bundle.putBoolean("isDD", true);
                            bundle.putInt("isAidit", auditStat);
                            // Sent as-is, so -1 is passed when the first status entry is selected.
                            bundle.putInt("BillState", BillState);
                            bundle.putString("title", "订单查询");
                            bundle.putString("ordertypename", getIntent().getStringExtra("name"));
                            bundle.putString("additions", additionsEdit.getText().toString());
                            intent.putExtras(bundle);
                            Orders_Search.this.startActivity(intent);
                        } else {
                            DialogUtil.showToast(Orders_Search.this,"您尚未被授权执行该功能！");
                        }
                    }

                });

                break;
            case R.id.reset:
                SimpleDateFormat df = BillUtils.dateFormat;
                // Reset uses the device's current date, whereas a failed restore in initViews uses
                // BaseApplication.getCustomDate().
                Date date = new Date();
                startTimeView.setText(df.format(date));
                endTimeView.setText(df.format(date));
                orderNoEdit.setText("");
                handinView.setText("请选择");
                orgView.setText("请选择");
                stockText.setText("请选择");
                additionsEdit.setText("");
                EmpID = 0;
                UnitID = 0;
                StorID = 0;
                auditSpinner.setSelection(0, true);
                // BillState is not cleared directly. Selecting status position 0 makes the
                // listener set it to -1, which also unlocks the audit spinner.
                orderStatSpinner.setSelection(0, true);
                break;

            case R.id.starttime:
                pickDate(startTimeView);
                break;
            case R.id.endtime:
                pickDate(endTimeView);
                break;

            case R.id.handin://打开经手人

                Intent intent3 = new Intent(this, EDchoiceActivility.class);
                intent3.putExtra("callno", 63);
                intent3.putExtra("title", "职员选择列表");
                // The handler picker is told "haspermiss" false. The warehouse picker gets no such
                // extra.
                intent3.putExtra("haspermiss", false);
                startActivityForResult(intent3, 0);
                break;

            case R.id.stock_text:
                Intent intent2 = new Intent(this, EDchoiceActivility.class);
                intent2.putExtra("callno", 62);
                intent2.putExtra("title", "仓库选择列表");
                startActivityForResult(intent2, 0);
                break;
            case R.id.org: //打开往来单位
                Intent intent = new Intent(this, Customer_Manage.class);
                intent.putExtra("Custchoice", true);
                intent.putExtra("title", "往来单位列表");
                // Customer list type depends on BillType: 3 for bill type 6 and 4 for any other.
                intent.putExtra("custtype", BillType == 6 ? 3
                        : 4);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These base-class flags are set before initViews, which reads the saved state and wires
        // up the views.
        actionVisible = false;
        filterVisible = false;
        titleClickable = true;
        title = "订单查询";
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Only the two dates and the two spinner states are saved. IDs, order number and extra
            // text start empty on every new launch.
            JSONObject object = new JSONObject();
            object.put("startdate", startTimeView.getText().toString());
            object.put("enddate", endTimeView.getText().toString());
            object.put("billState", BillState);
            object.put("auditstat", auditStat);
            PrefUtils.putAppValue(this, this.getClass().getName(),object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();
        // Shows the date-range popup as a dropdown under the title view.
        datePopup.showAsDropdown(titleView);
    }

    @Override
    protected void setLayout() {
        // Inflates the search form from its layout.
        setContentView(R.layout.orders_search);
    }

    @Override
    protected void initToolbar() {
        // Attaches the layout's toolbar through the base-class setup.
        toolbar = (Toolbar) findView(R.id.toolbar);
        setupToolbar(toolbar);
    }

        /**
         * Opens a date picker on today's date, whatever the target view currently shows, and
         * writes the chosen date back into target in the BillUtils.dateFormat format.
         */
        public void pickDate(final TextView target){
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The Calendar keeps the current time of day, so the date it produces falls
                    // later than the end date's parsed midnight on the same day.
                    c.set(Calendar.YEAR,year);
                    c.set(Calendar.MONTH,month);
                    c.set(Calendar.DAY_OF_MONTH,dayOfMonth);

                    Date date = c.getTime();

                    // 开始日期不晚于结束日期
                    if (target == startTimeView) {
                        try {
                            Date endDate = BillUtils.dateFormat.parse(endTimeView.getText().toString());
                            // Only the start date is clamped: a start on or after the end date
                            // becomes the end date. For example, picking a start three days after
                            // the end, or on the same day, gives the end date. The end date is
                            // never checked against the start.
                            if(!date.before(endDate)) {
                                date = endDate;
                            }
                        } catch (ParseException e) {
                            // If the end text cannot be parsed, the picked start date is kept
                            // unclamped.
                            e.printStackTrace();
                        }
                    }
                    target.setText(BillUtils.dateFormat.format(date));
                }
            }, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH)).show();

        }

}
