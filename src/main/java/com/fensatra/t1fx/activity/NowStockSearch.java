/*
 * Collects the search criteria for current stock (stock, tray, goods name) and starts NowStockList
 * with them as intent extras. Stock, tray and goods are chosen in other activities started for a
 * result, and onActivityResult tells their replies apart by result code. A barcode scan instead
 * looks the goods up through goodsLoader and fills in its name. stockId and trayId are the shared
 * state: picker results set them, the reset button clears them and the search button forwards
 * them.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import app.data.DataCallback;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;

import java.util.List;
import java.util.Map;

public class NowStockSearch extends BaseScanActivity implements View.OnClickListener {

	private TextView stockNameView;
	private EditText  goodsNameView;
	private TextView trayNameView;
	private int stockId, trayId;
	private DataLoader goodsLoader;

	private void bindViews(){
		        stockNameView = (TextView) findView(R.id.stocktext);
				goodsNameView = (EditText) findView(R.id.goodsname);
				trayNameView = (TextView) findView(R.id.tray_name);
				stockNameView.setOnClickListener(this);
				findView(R.id.search).setOnClickListener(this);
				findView(R.id.reset).setOnClickListener(this);
				findView(R.id.imageView).setOnClickListener(this);
				trayNameView.setOnClickListener(this);
			// In production builds the tray view's parent row is hidden, so no tray can be picked
			// from this screen.
			if (BaseApplication.isProduction()) {
				View view = (View) trayNameView.getParent();
				view.setVisibility(View.GONE);
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Replies are told apart by result code: 0x0c carries a goods name, 0x71 a tray name and
		// 编号, and any other code is taken as a stock choice.
		if(data!=null && data.getExtras()!=null){
			Bundle bundle = data.getExtras();
			if (resultCode == 0x0c) {
				goodsNameView.setText(bundle.getString("goodsname"));
			} else if (resultCode == 0x71) {
				trayNameView.setText(data.getStringExtra("名称"));
				trayId = CommonUtil.toIntOrZero(data.getStringExtra("编号"));
			} else {
				// Choosing a stock clears the tray, since the tray picker is opened with the
				// current stockId.
				stockNameView.setText(bundle.getString("名称"));
				stockId = CommonUtil.toIntOrZero(bundle.getString("仓库ID"));
				trayNameView.setText("");
				trayId = 0;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView: {
			Intent intent = new Intent(this, GoodsManage.class);
			intent.putExtra("isgoodselect", true);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.search: {
			Intent intent = new Intent(this, NowStockList.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "实时库存列表");
			bundle.putString("goodsname", goodsNameView.getText().toString());
			// The "请选择" placeholder is stripped so an unpicked stock or tray goes out as an empty
			// name; these keys must match the ones NowStockList reads in onCreate.
			bundle.putString("stockname", stockNameView.getText().toString().replace("请选择", ""));
			bundle.putInt("stockid", stockId);
			bundle.putInt("trayID", trayId);
			bundle.putString("trayName", trayNameView.getText().toString().replace("请选择", ""));
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
		// Reset puts the stock placeholder text back but leaves the tray empty; both ids go back
		// to 0.
		case R.id.reset:
			stockNameView.setText("请选择");
			goodsNameView.setText("");
			stockId = trayId = 0;
			trayNameView.setText("");
			break;
		case R.id.tray_name: {
			Intent intent = new Intent(this, EDchoiceActivility.class);
			// The picker gets 0x71, the code it replies with, and the current stockId, which is 0
			// when no stock is chosen.
			intent.putExtra("callno", 0x71);
			intent.putExtra("title", "货位选择列表");
			intent.putExtra("stockid", stockId);
			intent.putExtra("isStop", 0);
			intent.putExtra("goodsid", 0);
			startActivityForResult(intent, 0);
		}
			break;
		case R.id.stocktext: {
			Intent intent = new Intent(this, EDchoiceActivility.class);
			// 0x3e is passed as callno; the reply lands in the stock branch of onActivityResult,
			// which takes every code other than 0x0c and 0x71.
			intent.putExtra("callno", 0x3e);
			intent.putExtra("title", "仓库选择列表");
			startActivityForResult(intent, 0);
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "实时库存查询";
		titleClickable = false;
		actionVisible = false;
		actionVisible = false;
		// goodsLoader is used only by onScanned to resolve barcodes.
		goodsLoader = ApiFactory.getStrategy(this, 1);
		bindViews();
		registerScannerReceiver();
	}
	
	@Override
	protected void onScanned(String barcode) {
		DataCallback callback = new DataCallback() {
			@Override
			public void handleError(String errorMsg, Exception e) {
				DialogUtil.showToast(NowStockSearch.this, errorMsg);
			}
			
			@Override
			public void onListLoaded(List<Map<String, String>> mapList, String[] columns, boolean isSql) {
				if (!isSql) {
					// Only the first returned row is used; its 商品名称 fills the goods field.
					Map<String, String> map = mapList.get(0);
					goodsNameView.setText(map.get("商品名称"));
				}
			}
		};
		// The lookup starts before super.onScanned runs, and the name is filled in later when the
		// callback fires.
		goodsLoader.load(callback, BillUtils.buildLegacyList(barcode));
		super.onScanned(barcode);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.nowstocklayout);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

}
