/*
 * Shows a paged list of delivery addresses for the partner ID passed in the "partnerid" extra and
 * returns the tapped address to the caller. loadData builds the adapter and requests the first
 * page. Each later load that is not a refresh appends its rows and advances pageIndex. A tap
 * copies every field of the row into the result Intent and finishes with result code 107.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.BillUtils;

public class DeliveryAddChoose extends SearchListActivity{
	private int partnerId = 0;
	private SortableListAdapter<Map<String, String>> adapter;
	/**
	 * Page number for the next request; it starts at 1 and only grows.
	 */
	private int pageIndex = 1;
	@Override
	public void onListLoaded(List<Map<String, String>> ret, String[] titles,
			boolean onRefresh) {
		super.onListLoaded(ret, titles, onRefresh);
		// Refresh results are not appended here, and pageIndex does not advance for them.
		if (!onRefresh) {
			adapter.addItems(ret);
			pageIndex++;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		partnerId = getIntent().getIntExtra("partnerid", 0);
		title = "送货地址列表";
		searchEnabled = false;
		drawerEnabled = false;
		actionVisible = false;
		pullRefreshEnabled = false;
		loadMoreEnabled = true;
	}
	@Override
	protected void onRefresh2() {
		// Requests the page at the current pageIndex again.
		super.onRefresh2();
		setupListeners();
		
	}
	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		Map<String, String> map = adapter.getItem(position);
		if (map != null) {
			Intent returnIntent = new Intent();
			// Each column of the row becomes a string extra under its own name.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				returnIntent.putExtra(entry.getKey(), entry.getValue());
			}
			setResult(107, returnIntent);
			finish();
		}
	}

	// requests the current page of delivery addresses
	private void setupListeners(){
		// Sends the page index, partner ID and the "vipNo" extra, defaulting to 0 when absent, to
		// httpTask.
		httpTask.load(this, 107, 20, pageIndex, partnerId, getIntent().getIntExtra("vipNo",0));
	}
	
	@Override
	protected void loadData() {
		listView.setPadding(0, 0, 0, 0);
		listView.setDivider(new ColorDrawable(0x88cccccc));
		// One pixel per density unit gives a one-dp divider.
		listView.setDividerHeight((int) getResources().getDisplayMetrics().density);
		
		adapter = new SortableListAdapter<Map<String, String>>(this) {

			@Override
			public int getLayoutId() {
			return R.layout.adapter_deliveryadd;
			}

			@Override
			public void bindViewHolder(ViewHolder holder, int position) {
				Map<String, String> map = getItem(position);
				if (map != null ) {
					TextView name = (TextView) holder.findView(R.id.deliveryname);
					TextView add = (TextView) holder.findView(R.id.deliveryadd);
					TextView tel =(TextView) holder.findView(R.id.deliverytel);
					TextView phone = (TextView) holder.findView(R.id.deliveryphone);
					
					// Each line shows a fixed label followed by the row's value for that column.
					name.setText(BillUtils.concatSerializables(new String[]{"联系人:",map.get("联系人")}));
					add.setText(BillUtils.concatSerializables(new String[]{"地址:",map.get("地址")}));
					tel.setText(BillUtils.concatSerializables(new String[]{"手机:",map.get("手机")}));
					phone.setText(BillUtils.concatSerializables(new String[]{"联系电话:",map.get("联系电话")}));
						
				}
			}
		};
		listView.setAdapter(adapter);
		// The adapter must exist before this first request, since onListLoaded appends to it.
		setupListeners();
	}
	

}
