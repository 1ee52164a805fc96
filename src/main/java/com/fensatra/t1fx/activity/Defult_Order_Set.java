/*
 * Lets the user choose default values for new orders: handler, department, customer, supplier, in
 * and out warehouses, pay and income accounts, plus a default quantity. initViews loads the saved
 * choices from app preferences into the labels. Each label click opens a picker with its own
 * request code. onActivityResult then sorts the returned extras by result code and request code
 * into the shared orderDefaults JSON object and the matching label. onDestroy writes that object
 * and the normalized quantity back to preferences, so picks made here only persist when the screen
 * is destroyed.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.Map;

import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.ParcelableList;
import app.util.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Defult_Order_Set extends BaseScanActivity implements View.OnClickListener{
	private TextView handinText, departText, customerText, purchaseText,inStoreText,payAccountText,
			outStoreText,inAccountText;
	private EditText defaultNumEdit;
	private SharedPreferences prefs;
	/**
	 * Holds every picked name and ID under fixed keys. It is null until a saved value parses or a
	 * picker returns, and onDestroy skips saving it while it is still null.
	 */
	private JSONObject orderDefaults;
	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setupToolbar(toolbar);
	}
	@Override
	protected void setLayout() {
		setContentView(R.layout.defult_order);
	}
	/**
	 * Must run after setLayout has inflated the layout, because every findView here expects these
	 * views to exist; onCreate calls it after super.onCreate.
	 */
	private void initViews(){
		handinText = (TextView) findView(R.id.handin);
		departText = (TextView) findView(R.id.depart);
		customerText = (TextView) findView(R.id.customertext);
		purchaseText = (TextView) findView(R.id.puchasetext);
		inStoreText = (TextView) findView(R.id.comestock);
		outStoreText = (TextView) findView(R.id.outstoretext);
		payAccountText = (TextView) findView(R.id.payaccounttext);
		inAccountText = (TextView) findView(R.id.incomeacctext);
		defaultNumEdit = (EditText) findView(R.id.defaultnum);	
		findView(R.id.reset).setOnClickListener(this);
		handinText.setOnClickListener(this);
		departText.setOnClickListener(this);
		customerText.setOnClickListener(this);
		purchaseText.setOnClickListener(this);
		inStoreText.setOnClickListener(this);
		outStoreText.setOnClickListener(this);
		inAccountText.setOnClickListener(this);
		payAccountText.setOnClickListener(this);
		
		prefs = PrefUtils.getAppPreferences(this);
		// The saved defaults are one JSON string under the key "defultset", the same key onDestroy
		// writes.
		String OrderDefaults = prefs.getString("defultset", null);
		if (!TextUtils.isEmpty(OrderDefaults)) {
			try {
				// If the stored text is not valid JSON, the catch below leaves orderDefaults null
				// and every label keeps its layout text.
				orderDefaults = new JSONObject( new JSONTokener(OrderDefaults));
				if(orderDefaults.has("payaccount")){
					// For each key that is present, an empty stored value shows the placeholder
					// prompt instead of a blank label; keys that are absent leave the label
					// unchanged.
					payAccountText.setText(BillUtils.isEmptyValue(orderDefaults.getString("payaccount")) ? "请选择" : orderDefaults.getString("payaccount"));
				}
				if(orderDefaults.has("inaccount")){
					inAccountText.setText(BillUtils.isEmptyValue(orderDefaults.getString("inaccount")) ? "请选择" : orderDefaults.getString("inaccount"));
				}
				if(orderDefaults.has("instore")){
					inStoreText.setText(BillUtils.isEmptyValue(orderDefaults.getString("instore")) ? "请选择" : orderDefaults.getString("instore"));
				}
				if(orderDefaults.has("outstore")){
					outStoreText.setText(BillUtils.isEmptyValue(orderDefaults.getString("outstore")) ? "请选择" : orderDefaults.getString("outstore"));
				}
				if(orderDefaults.has("handin")){
					handinText.setText(BillUtils.isEmptyValue(orderDefaults.getString("handin")) ? "请选择" : orderDefaults.getString("handin"));
				}
				if(orderDefaults.has("depart")){
					// A stored department equal to one specific name is also shown as the
					// placeholder prompt.
					departText.setText(BillUtils.isEmptyValue(orderDefaults.getString("depart")) ? "请选择" : orderDefaults.getString("depart").replace("其他部门", "请选择"));
				}
				if(orderDefaults.has("customer")){
					customerText.setText(BillUtils.isEmptyValue(orderDefaults.getString("customer")) ? "请选择" : orderDefaults.getString("customer"));
				}
				if(orderDefaults.has("purchase")){
					purchaseText.setText(BillUtils.isEmptyValue(orderDefaults.getString("purchase")) ? "请选择" : orderDefaults.getString("purchase"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		String DefaultNum = prefs.getString("defaultnum", null);
		if(!TextUtils.isEmpty(DefaultNum)){
			defaultNumEdit.setText(DefaultNum);
		}
		// Normalizes the quantity each time the field loses focus. Example: "1.12345678901234567"
		// has precision 18, so it is cut to the 15 characters "1.1234567890123"; that has scale
		// 13, so it is cut again at the point plus 8 digits, giving "1.12345678".
		defaultNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// A true result from checkValueRange for this text empties the field.
					if (CommonUtil.checkValueRange(defaultNumEdit.getText().toString(),Defult_Order_Set.this, true)){
						defaultNumEdit.setText("");
					}else if(CommonUtil.toBigDecimal(defaultNumEdit.getText().toString()).precision() > 14) {
						String amountStr = defaultNumEdit.getText().toString().substring(0, 15);
						if (CommonUtil.toBigDecimal(amountStr).scale() > 8) {
							int pointStart = amountStr.indexOf('.');
							amountStr = amountStr.substring(0, pointStart + 9);
						}
						defaultNumEdit.setText(amountStr);
					} else {
						// Values of 14 significant digits or fewer go through formatDecimal with 8
						// as the decimal places.
						defaultNumEdit.setText(CommonUtil.formatDecimal(defaultNumEdit.getText().toString(),8));
					}
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Creates an empty object when nothing was loaded, so the put calls below have somewhere
		// to write and onDestroy has something to save.
		if (orderDefaults == null) {
			orderDefaults = new JSONObject();
		}
		// The result code names the kind of picker that answered, and the request code from
		// onClick chooses which of a pair of fields receives it.
		switch (resultCode) {
		case 1: // 客户、往来单位   结算单位
			try {
				// Request code 2 comes from the customer label; any other code with result 1 is
				// treated as the supplier (request code 3).
				if (requestCode == 2) {
					Bundle bundle = data.getExtras();
					
					orderDefaults.put("customer", bundle.getString("名称"));
					orderDefaults.put("customerid", bundle.getString("往来单位ID"));
					// A customer pick also stores its settlement unit's ID and name.
					orderDefaults.put("settleid", bundle.getString("结算单位ID"));
					orderDefaults.put("settle", bundle.getString("结算单位名称"));
					customerText.setText(bundle.getString("名称"));
					orderDefaults.put("customeradd", bundle.getString("联系人地址", ""));
				} else {
					Bundle bundle = data.getExtras();

					orderDefaults.put("purchase", bundle.getString("名称"));
					orderDefaults.put("purchaseid", bundle.getString("往来单位ID"));
					
					purchaseText.setText(bundle.getString("名称"));
					orderDefaults.put("purchaseadd", bundle.getString("联系人地址", ""));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 62: //入库、出库仓库
			try {
				Bundle bundle = data.getExtras();
				// Request code 4 is the in-warehouse label and 5 the out-warehouse label; each
				// stores whether the warehouse uses location management as in_hw or out_hw.
				if (requestCode == 4) {

					orderDefaults.put("instore", bundle.getString("名称"));
					orderDefaults.put("instoreid", bundle.getString("仓库ID"));
					orderDefaults.put("in_hw", CommonUtil.isTrue(bundle.get("货位管理")));
					inStoreText.setText(bundle.getString("名称"));
				} else {

					orderDefaults.put("outstore", bundle.getString("名称"));
					orderDefaults.put("outstoreid", bundle.getString("仓库ID"));
					orderDefaults.put("out_hw", CommonUtil.isTrue(bundle.get("货位管理")));
					outStoreText.setText(bundle.getString("名称"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 63: // 经手人以及部门
			try {
				Bundle bundle = data.getExtras();

				orderDefaults.put("handin", bundle.getString("职员信息"));
				orderDefaults.put("handinid", bundle.getString("职员ID"));
				orderDefaults.put("phone", bundle.getString("联系电话"));
				orderDefaults.put("tel", bundle.getString("手机号"));
				handinText.setText(bundle.getString("职员信息"));

				// Choosing a handler also sets the department, but only when the returned
				// department ID parses to a positive integer; otherwise the earlier department
				// stays.
				if (CommonUtil.toIntOrZero(bundle.getString("部门ID")) > 0) {
					orderDefaults.put("depart", bundle.getString("部门名称"));
					orderDefaults.put("departid", bundle.getString("部门ID"));
					departText.setText(bundle.getString("部门名称"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 64: //部门
			try {
				Bundle bundle = data.getExtras();
				orderDefaults.put("depart", bundle.getString("部门名称"));
				// The department picker returns its ID under "s_ID", not under the key used in the
				// handler case.
				orderDefaults.put("departid", bundle.getString("s_ID"));
				departText.setText(bundle.getString("部门名称"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 75: //账户
			try {
				ParcelableList list = data.getParcelableExtra("accounts");
				// Only the first account in the returned list is used; an empty list changes
				// nothing.
				if (!BillUtils.isEmptyValue(list)) {
					Map<String, String> bundle = (Map<String, String>) list.getItems().get(0);
					// Request code 6 is the pay-account label and 7 the income-account label.
					if (requestCode == 6) {
						orderDefaults.put("payaccount", bundle.get("账户名称"));
						orderDefaults.put("payaccountid", bundle.get("账户ID"));
						payAccountText.setText(bundle.get("账户名称"));
					} else {
						orderDefaults.put("inaccount", bundle.get("账户名称"));
						orderDefaults.put("inaccountid", bundle.get("账户ID"));
						inAccountText.setText(bundle.get("账户名称"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// Clearing focus first runs the quantity normalizer, so onDestroy saves the cleaned text.
		if(defaultNumEdit.findFocus() != null){
			defaultNumEdit.findFocus().clearFocus();
		}
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "开单默认";
		actionVisible = false;
		titleClickable = false;
		initViews();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = prefs.edit();
		if (orderDefaults != null) {
			editor.putString("defultset", orderDefaults.toString());
		}
		// A quantity that parses to zero is stored as an empty string, which makes initViews leave
		// the field blank next time.
		editor.putString("defaultnum", CommonUtil.toBigDecimal(defaultNumEdit.getText().toString()).doubleValue() == 0 ? "":CommonUtil.formatDecimal(CommonUtil.toBigDecimal(defaultNumEdit.getText().toString()),8));
		editor.apply();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reset:
			// Reset swaps in an empty object and resets every label; onDestroy then saves that
			// empty object, replacing the old defaults.
			orderDefaults = new JSONObject();
			payAccountText.setText("请选择");
			inAccountText.setText("请选择");
			inStoreText.setText("请选择");
			outStoreText.setText("请选择");
			customerText.setText("请选择");
			purchaseText.setText("请选择");
			handinText.setText("请选择");
			departText.setText("请选择");
			defaultNumEdit.setText("");
			break;
		case R.id.handin : 
			Intent handinIntent = new Intent(this, EDchoiceActivility.class);
			// Handler and department both use request code 0, so their results are told apart only
			// by result codes 63 and 64.
			handinIntent.putExtra("callno", 63);
			handinIntent.putExtra("title", "职员选择列表");
			handinIntent.putExtra("includestop", 0);
			startActivityForResult(handinIntent, 0);
			break;
		case R.id.depart: //部门
			Intent departIntent = new Intent(this, EDchoiceActivility.class);
			departIntent.putExtra("callno", 64);
			departIntent.putExtra("title", "部门选择列表");
			departIntent.putExtra("includestop", 0);
			startActivityForResult(departIntent, 0);
			break;
		case R.id.customertext: // 客户
			Intent customerIntent = new Intent(this, Customer_Manage.class);
			customerIntent.putExtra("Custchoice", true);
			customerIntent.putExtra("title", "客户列表");
			// Customer and supplier open the same list with different custtype values, 3 and 4,
			// and are told apart on return by request codes 2 and 3.
			customerIntent.putExtra("custtype", 3);
			customerIntent.putExtra("includestop", 0);
			startActivityForResult(customerIntent, 2);

			break;
		case R.id.puchasetext: //供应商
			Intent purchaseIntent = new Intent(this, Customer_Manage.class);
			purchaseIntent.putExtra("Custchoice", true);
			purchaseIntent.putExtra("title", "往来单位列表");
			purchaseIntent.putExtra("custtype", 4);
			purchaseIntent.putExtra("includestop", 0);
			startActivityForResult(purchaseIntent, 3);
			break;
		case R.id.outstoretext : //出库仓库选择
			Intent outstoreIntent = new Intent(this, EDchoiceActivility.class);
			outstoreIntent.putExtra("callno", 62);
			outstoreIntent.putExtra("title", "出库仓库选择");
			outstoreIntent.putExtra("includestop", 0);
			startActivityForResult(outstoreIntent, 5);
			break;
		case R.id.comestock: //入库仓库选择
			Intent stockIntent = new Intent(this, EDchoiceActivility.class);
			stockIntent.putExtra("callno", 62);
			stockIntent.putExtra("title", "入库仓库选择");
			stockIntent.putExtra("includestop", 0);
			startActivityForResult(stockIntent, 4);
			break;
		case R.id.payaccounttext : //付款账户
			Intent payIntent = new Intent(this, AccountChoose.class);
			// Pay and income accounts differ in ordertypeid (100 or 101) and payorin (1 or 0), and
			// return under request codes 6 and 7.
			payIntent.putExtra("ordertypeid", 100);
			payIntent.putExtra("departid", 0);
			payIntent.putExtra("payorin", 1);
			startActivityForResult(payIntent, 6);
			
			break;
		case R.id.incomeacctext://收款账户
			Intent inIntent = new Intent(this, AccountChoose.class);
			inIntent.putExtra("ordertypeid", 101);
			inIntent.putExtra("departid", 0);
			inIntent.putExtra("payorin", 0);
			startActivityForResult(inIntent, 7);
			
			break;
		default:
			break;
		}
		
	}
	
	

}
