/*
 * Shows a paged list of member birthday rows fetched through httpTask and opens MemberDetail for a
 * tapped row. onCreate and onRefresh2 both send the request through setupListeners. Column names
 * arrive in onItemsLoaded and are kept in keywords, which the row binder and the click handler
 * both index. Rows arrive in onListLoaded and go into the adapter that loadData creates.
 */
package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.DialogUtil;

/**
 *会员生日
 */
public class MembersBirthday extends SearchListActivity {
	
	/**
	 * Created in loadData; showToast, onListItemClick, onListLoaded and onItemsLoaded all
	 * dereference it, so they rely on loadData having run first.
	 */
	private SortableListAdapter<Map<String, String>> adapter;
	/**
	 * Column names from onItemsLoaded; binding reads indexes 0 to 2, so at least three names must
	 * be present before any row is bound.
	 */
	private String[] keywords;
	private int pageSize = 20;
	private int pageNo = 1;

	@Override
	protected void onRefresh2() {
		// Re-sends the request with the current pageNo, which is not reset here.
		super.onRefresh2();
		setupListeners();
	}
	
	private void setupListeners() {
		List<Object> params = new ArrayList<Object>();
		params.add(8);
		params.add(pageSize);
		params.add(pageNo);
		params.add("");
		params.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, params);


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleClickable = false;
		actionVisible = false ;
		loadMoreEnabled = false;
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		setupListeners();
	}
	
	@Override
	protected void onListItemClick(int position) {
		super.onListItemClick(position);
		Map<String,String> data = adapter.getItem(position);
		if(data != null) {
			Bundle bundle = new Bundle();
			// Each column value is copied under its own name, and the name array goes under
			// "keyword" so the detail screen can read them back in order.
			for(String key : keywords) {
				bundle.putString(key, data.get(key));
			}
			bundle.putStringArray("keyword", keywords);
			Intent intent = new Intent(this,MemberDetail.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	@Override
	public void showToast(String text) {
		// With an empty list the message goes through DialogUtil instead of the base class; either
		// way the loading indicator is stopped afterwards.
		if(adapter.getCount() <= 0) {
			DialogUtil.showToast(this, text);
		} else {
			super.showToast(text);
		}
		stopListLoading();
	}
	
	@Override
	public void loadData() {
		adapter = new SortableListAdapter<Map<String,String>>(this) {
			@Override
			public int getLayoutId() {
				return R.layout.product_detail;
			}

			@Override
			public void bindViewHolder(ViewHolder viewHolder, int position) {
				Map<String,String> data = getItem(position);
				if(data != null) {
					TextView row0col0 = (TextView) viewHolder.findView(R.id.product_name);
					TextView row1col0 = (TextView) viewHolder.findView(R.id.unit);
					TextView row1col1 = (TextView) viewHolder.findView(R.id.spec);
					TextView row2col0 = (TextView) viewHolder.findView(R.id.type);
					TextView row2col1 = (TextView) viewHolder.findView(R.id.number);
					TextView row3col0 = (TextView) viewHolder.findView(R.id.price);
					TextView row3col1 = (TextView) viewHolder.findView(R.id.total_money);
					
					// Each shown cell gets its column name, a colon and the row's value, passed
					// through BillUtils.buildRequestUrl; the four cells below are hidden.
					row0col0.setText(BillUtils.buildRequestUrl(new String[]{keywords[0],":",data.get(keywords[0])}));
					row2col0.setText(BillUtils.buildRequestUrl(new String[]{keywords[1],":",data.get(keywords[1])}));
					
					row3col1.setVisibility(View.GONE);
					row3col0.setVisibility(View.GONE);
					row1col1.setVisibility(View.GONE);
					row1col0.setVisibility(View.GONE);
					
					row2col1.setText(BillUtils.buildRequestUrl(new String[]{keywords[2],":",data.get(keywords[2])}));
				}
			}
		};
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onListLoaded(List<Map<String, String>> list,
			String[] fetchedKeywords, boolean hasMore) {
		super.onListLoaded(list, fetchedKeywords, hasMore);
		// Rows are appended and the page advanced only when hasMore is false.
		if(!hasMore) {
			pageNo++;
			for(Map<String,String> map : list) {
				adapter.addItem(map);
			}
		}
	}

	@Override
	public void onItemsLoaded(String[] items) {
		super.onItemsLoaded(items);
		keywords = items;
		adapter.setColumns(items);
	}

}
