/*
 * Builds a search form for business documents and, on search, opens Business_Doc_Result with the
 * chosen filters in a Bundle. initViews reads the bill type and inspector flag from the launching
 * Intent, then picks which rows to hide and which status list to show. The last dates, bill state
 * and audit state are restored from app preferences saved in onDestroy. The unit, employee and
 * warehouse pickers are separate activities whose results come back through onActivityResult.
 * Search first loads permissions through PermissionLoader, and draft or history bill states need
 * their matching permission unless the bill type is 1002.
 */
package com.fensatra.t1fx.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.util.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务单据查询
 */

public class Bussiness_Doc_Search extends BaseScanActivity implements  View.OnClickListener{
    /**
     * Index of the selected audit-status spinner item, sent as "isAidit"; 0 is the first entry.
     */
    private int auditStat = 0;
    /**
     * Bill type taken from the Intent "id" extra (default 1); the values 7 and 1002 change which
     * fields are shown.
     */
    private int billType =1;
    /**
     * Unit, employee and warehouse IDs from the picker activities; 0 means none chosen and is what
     * reset restores.
     */
    private int unitId = 0;
    private int empId = 0;
    private int storId=0;
    /**
     * Order-status spinner index minus one, so the first entry gives -1, the second 0 and the
     * third 1; only 0 and 1 are permission-checked and persisted as such.
     */
    private int billState = -1;
    /**
     * Selected inspection-state index; used only when the activity runs in inspector mode.
     */
    private int  inspectorState = 0;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView orderTypeView;
    private TextView handInView;
    private TextView orgView;
    private TextView stockView;
    private EditText orderNoView;
    private EditText additionsView;
    private EditText notesView;
    private Spinner orderStatusSpinner;
    private Spinner auditStatSpinner;

    /**
     * Title drop-down that sets both date fields at once through its callback.
     */
    private DateFilterPopup datePopup;
    private boolean inspector;
    /**
     * Shared formatter from BillUtils, used to render and parse both date fields.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Binds the views, configures both spinners for the bill type and inspector mode, restores
     * saved filters and builds the date popup; onCreate calls it after the format and title are
     * set.
     */
    private void initViews(){
        startTimeView = findView(R.id.starttime);
        endTimeView = findView(R.id.endtime);

        orderTypeView =findView(R.id.ordertype);
        orderNoView = findView(R.id.orderno);
        handInView = findView(R.id.handin);
        orgView = findView(R.id.org);
        stockView = findView(R.id.stock_text);

        auditStatSpinner = findView(R.id.spinner);
        orderStatusSpinner = findView(R.id.orderstat);
        notesView = findView(R.id.notes);
        additionsView = findView(R.id.additions);

        auditStatSpinner.setSelection(0,true);

        ArrayAdapter<String> adapter2 =  new ArrayAdapter<String>(
                this,R.layout.spinneritem,R.id.textView);
        String [] audits  = getResources().getStringArray(R.array.bs_order_audit_staus);
        adapter2.addAll(audits);
        // The "name" extra is both shown as the order type and reused in the result title as
        // "<name>列表".
        String orderType = getIntent().getStringExtra("name");
        orderTypeView.setText(orderType);
        billType = getIntent().getIntExtra("id", 1);
        // Type 7 hides only the unit row; type 1002 also hides the audit-status and additions
        // rows.
        if (billType == 7){
            orgView.setVisibility(View.GONE);
            findView(R.id.textView7).setVisibility(View.GONE);
        }else if(billType==1002){
            findView(R.id.textView7).setVisibility(View.GONE);
            findView(R.id.org).setVisibility(View.GONE);
            findView(R.id.audit_stat).setVisibility(View.GONE);
            findView(R.id.spinner).setVisibility(View.GONE);
            findView(R.id.textView42).setVisibility(View.GONE);
            findView(R.id.additions).setVisibility(View.GONE);
        }
        auditStatSpinner.setAdapter(adapter2);
        auditStatSpinner.setSelection(0,true);
        auditStatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Records the index only; the value is read when Search builds the Bundle.
                auditStat = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayAdapter<String> adapter = null;
        inspector = getIntent().getBooleanExtra("inspector", false);
        // Inspector mode swaps the status list for inspection states, relabels the row and hides
        // the audit spinner, since search forces audit state to 0 anyway.
        if(inspector){
            inspectorState = 0;
            TextView stateView = findView(R.id.textView40);
            stateView.setText("验货状态");
            String [] status = getResources().getStringArray(R.array.inspection_stat);
            adapter = new ArrayAdapter<>(this,R.layout.spinneritem,R.id.textView,status);

            auditStatSpinner.setSelection(0);
            auditStatSpinner.setEnabled(false);
            findView(R.id.audit_stat).setVisibility(View.GONE);
            auditStatSpinner.setVisibility(View.GONE);
        }else{
            // Type 1002 has its own status list; every other non-inspector type uses the shared
            // order-status list.
            if(billType==1002){
                String [] status = getResources().getStringArray(R.array.pdcc_status);
                adapter = new ArrayAdapter<>(this,R.layout.spinneritem,R.id.textView,status);
            }else{
                String [] status = getResources().getStringArray(R.array.order_status);
                adapter = new ArrayAdapter<>(this,R.layout.spinneritem,R.id.textView,status);
            }
        }
        orderStatusSpinner.setAdapter(adapter);
        // Starts on inspectorState, which is 0 here in both modes, so the first entry is selected
        // before saved settings are applied.
        orderStatusSpinner.setSelection(inspectorState,false);

        orderStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(inspector){
                    inspectorState = i;
                }else{
                    // Example: picking index 2 sets billState 1; picking index 1 sets billState 0,
                    // resets the audit spinner to its first entry and disables it.
                    billState = i-1;
                    if(i == 1){
                        auditStatSpinner.setSelection(0,true);
                    }
                    auditStatSpinner.setEnabled(i==1?false:true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        findView(R.id.search).setOnClickListener(this);
        findView(R.id.reset).setOnClickListener(this);
        handInView.setOnClickListener(this);
        orgView.setOnClickListener(this);
        stockView.setOnClickListener(this);


        try{
            // The config is stored under this class's name; if it is absent or lacks a key, a
            // JSONException skips the rest of the block and the dates fall back below.
            String config = PrefUtils.getString(PrefUtils.getAppPreferences(this),getClass().getName(),"");
            JSONObject jsonObject = new JSONObject(config);
            startTimeView.setText(jsonObject.getString("startdate"));
            endTimeView.setText(jsonObject.getString("enddate"));
            int state = jsonObject.getInt("billState");
            int audit =  jsonObject.getInt("auditstat");
            // Only 0 and 1 are kept, and any other stored value becomes -1, so a stored 5 selects
            // the first status entry (5 clamps to -1, -1 + 1 = 0).
            billState =  state<2 && state >= 0?state:-1;
            state = state<2 && state >= 0?state:-1;
            auditStat = audit;
            // In inspector mode the spinner holds inspection states with no "all" entry, so it
            // stays on the current inspection state.
            orderStatusSpinner.setSelection(inspector?inspectorState:state+1,true);
            // Restores the stored audit index as-is; it must still be in range for the audit
            // array.
            auditStatSpinner.setSelection(audit,true);
        }catch (JSONException e){
            e.printStackTrace();

            // Both dates default to the same day taken from BaseApplication.getCustomDate().
            startTimeView.setText(BillUtils.dateFormat.format(BaseApplication.getCustomDate()));
            endTimeView.setText(BillUtils.dateFormat.format(BaseApplication.getCustomDate()));
        }


        datePopup = DateFilterPopup.newInstance();
        // The popup callback receives the start and end strings and writes them straight into the
        // two date views; the Integer argument is ignored.
        datePopup.setClickListener(datePopup.createDateClickListener(new Function3<String, String, Integer, Unit>() {
            @Override
            public Unit invoke(String start, String end, Integer which) {
                startTimeView.setText(start);
                endTimeView.setText(end);
                return  null;
            }
        }));
        datePopup.inflateLayout(this, R.layout.popdate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled picker or one with no extras leaves the current selection unchanged.
        if(result == null || result.getExtras() == null){
            return;
        }
        // Code 1 comes from the unit list; 62 and 63 match the "callno" values sent to the
        // warehouse and employee pickers. Non-numeric IDs become 0 through toIntOrZero.
        if(resultCode == 1){
            Bundle bundle = result.getExtras();
            orgView.setText(bundle.getString("名称"));
            unitId = CommonUtil.toIntOrZero(bundle.getString("往来单位ID"));
        }else if(resultCode == 62) {
            Bundle bundle = result.getExtras();
            stockView.setText(bundle.getString("名称"));
            storId = CommonUtil.toIntOrZero(bundle.getString("仓库ID"));

        }else if(resultCode == 63){
            Bundle bundle = result.getExtras();
            handInView.setText(bundle.getString("职员信息"));
            empId = CommonUtil.toIntOrZero(bundle.getString("职员ID"));
        }
    }

    @Override
    public void onClick(final View view) {
        if(view == startTimeView) {
            showDatePicker(startTimeView);
        }else if(view == endTimeView){
            showDatePicker(endTimeView);
        }else if(view ==findView(R.id.search)){
            // Permissions arrive asynchronously, so the Bundle is built from the field values as
            // they stand when the callback runs.
            new PermissionLoader(this,"ordergoods").setCallback(new PermissionLoader.PermissionCallback() {
                @Override
                public void onLoaded(Map<String, Boolean> map) {
                    // Bill state 0 needs the draft permission and state 1 the history permission;
                    // -1 and type 1002 skip the check.
                    if (billType !=1002 &&  ((billState == 0 && !map.get("业务草稿")) || (billState == 1 && !map.get("经营历程")))) {
                        DialogUtil.showToast(Bussiness_Doc_Search.this,"你没有权限执行该行为");
                    }else{
                        Intent intent = new Intent(Bussiness_Doc_Search.this,Business_Doc_Result.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("startdate",startTimeView.getText().toString());
                        bundle.putString("enddate",endTimeView.getText().toString());
                        bundle.putInt("BillType",billType);
                        bundle.putString("BillSN",orderNoView.getText().toString());
                        bundle.putInt("EmpID",empId);
                        bundle.putInt("UnitID",unitId);
                        bundle.putInt("StorID",storId);
                        bundle.putBoolean("inspector", inspector);
                        if(inspector){
                            bundle.putInt("inspectorState",inspectorState);
                            // In inspector mode, bill and audit state are forced to 0 in the
                            // fields themselves, so onDestroy also persists 0.
                            billState = 0;
                            auditStat = 0;
                        }
                        bundle.putInt("isAidit",auditStat);
                        bundle.putInt("BillState",billState);
                        bundle.putString("ordertypename",orderTypeView.getText().toString());
                        bundle.putString("notes",notesView.getText().toString());
                        bundle.putString("additions",additionsView.getText().toString());
                        bundle.putString("title",orderTypeView.getText().toString()+"列表");
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

        }else if(view == findView(R.id.reset)){
            // Reset uses the device's current date, not getCustomDate(), and does not touch
            // billState directly; only the spinner listener updates it.
            Date dt = new Date();
            startTimeView.setText(dateFormat.format(dt));
            endTimeView.setText(dateFormat.format(dt));
            orderNoView.setText("");
            handInView.setText("请选择");
            orgView.setText("请选择");
            stockView.setText("请选择");
            additionsView.setText("");
            orderStatusSpinner.setSelection(0);
            notesView.setText("");
            empId = 0;
            unitId = 0;
            storId = 0;
            auditStatSpinner.setSelection(0,true);
        }else if(view == handInView){
            // The employee picker is asked to apply its own permission filtering and to answer
            // with code 63.
            Intent intent = new Intent(Bussiness_Doc_Search.this,EDchoiceActivility.class);
            intent.putExtra("callno",63);
            intent.putExtra("title","职员选择列表");
            intent.putExtra("haspermiss",true);
            startActivityForResult(intent,0);
        }else if(view == stockView){
            Intent intent = new Intent(Bussiness_Doc_Search.this,EDchoiceActivility.class);
            intent.putExtra("callno",62);
            intent.putExtra("title","仓库选择列表");
            startActivityForResult(intent,0);
        }else if(view == orgView){
            // Opens the customer list in choice mode with type 3; its answer arrives with result
            // code 1.
            Intent intent = new Intent(this,Customer_Manage.class);
            intent.putExtra("Custchoice",true);
            intent.putExtra("title", "往来单位列表");
            intent.putExtra("custtype", 3);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = false;
        filterVisible = false;
        titleClickable =true;
        // The toolbar title is the order-type name with a search suffix; tapping it opens the date
        // popup.
        title = getIntent().getStringExtra("name")+"查询";
        dateFormat = BillUtils.dateFormat;
        initViews();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("startdate",startTimeView.getText().toString());
            jsonObject.put("enddate",endTimeView.getText().toString());
            jsonObject.put("billState",billState);
            jsonObject.put("auditstat",auditStat);
            PrefUtils.putAppValue(this,getClass().getName(),jsonObject.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();
        // Anchors the date-range popup under the toolbar title view.
        datePopup.showAsDropdown(titleView);
    }
    @Override
    protected void setLayout() {
        setContentView(R.layout.bussiness_doc_search);
    }
    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.toolbar);
        setupToolbar(toolbar);
    }

    /**
     * Opens a date picker preset to today and writes the picked date into the given field, bounded
     * by the opposite field.
     */
    public void showDatePicker(final TextView view) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.set(Calendar.YEAR,year);
                calendar.set(Calendar.MONTH,month);
                calendar.set(Calendar.DATE,day);
                Date time = calendar.getTime();
                try {
                    Date other;
                    // Example: if the end field shows day 10 and day 12 is picked as start, the
                    // start is set to day 10; for the end field, picking a day before the start
                    // gives the start's date instead.
                    if (view==startTimeView) {
                        // the start date may not pass the end date
                        other = dateFormat.parse(endTimeView.getText().toString());
                        if (!time.after(other)) {
                            other = time;
                        }
                    } else {
                        // the end date may not precede the start date
                        other = dateFormat.parse(startTimeView.getText().toString());
                        if (time.after(other)) {
                            other = time;
                        }
                    }
                    view.setText(dateFormat.format(other));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

}
