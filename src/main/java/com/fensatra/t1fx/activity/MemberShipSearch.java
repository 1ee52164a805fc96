/*
 * Collects search criteria for member cards and opens MemberShipResult with them as the string
 * extras unit, cardno, cardhost and telphone. ischoose is not set, so the result screen runs in
 * paged browse mode. Tapping the contact row opens Customer_Manage as a picker of business units
 * (custtype 3). A result with code 1 fills the unit field from its "名称" extra. Reset clears all
 * four fields.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.t1fx.R;

public class MemberShipSearch extends BaseScanActivity implements View.OnClickListener{
	private Button searchButton;
	private Button resetButton;
	private EditText businessEdit;
	private EditText telephoneEdit;
	private EditText cardNoEdit;
	private EditText cardHostEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterVisible = false;
		actionVisible = false;
		titleClickable = false;
		title= "会员卡查询";
		initViews();
	}
	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_membershi_search);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setToolbar(toolbar);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 fills the unit field; the request code is not checked, and any other
		// code leaves the field unchanged.
		if (resultCode == 1){
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				businessEdit.setText(bundle.getString("名称"));
			}
		}
	}
	private void initViews(){
		businessEdit = (EditText) findView(R.id.business);
		telephoneEdit = (EditText) findView(R.id.telphone);
		cardNoEdit = (EditText)findView(R.id.cardno);
		cardHostEdit= (EditText) findView(R.id.cardhost);
		searchButton = (Button) findView(R.id.search);
		resetButton = (Button)findView(R.id.reset);
		searchButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		findView(R.id.contactlayout).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.search){
			// Empty fields are sent as empty strings rather than left out.
			Intent intent = new Intent(MemberShipSearch.this,MemberShipResult.class);
			intent.putExtra("unit", businessEdit.getText().toString());
			intent.putExtra("cardno", cardNoEdit.getText().toString());
			intent.putExtra("cardhost", cardHostEdit.getText().toString());
			intent.putExtra("telphone", telephoneEdit.getText().toString());
			startActivity(intent);
		}else if(v.getId()==R.id.contactlayout){
			// Custchoice asks the list to act as a picker, so that a chosen unit comes back
			// through onActivityResult.
			Intent intent = new Intent(this, Customer_Manage.class);
			intent.putExtra("Custchoice", true);
			intent.putExtra("title", "往来单位列表");
			intent.putExtra("custtype", 3);
			startActivityForResult(intent, 0);
		} else if (v.getId()==R.id.reset) {
			businessEdit.setText("");
			cardNoEdit.setText("");
			cardHostEdit.setText("");
			telephoneEdit.setText("");
		}
		
	}
}
