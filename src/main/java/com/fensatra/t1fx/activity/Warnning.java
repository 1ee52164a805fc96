/*
 * Shows the warning categories from the warn_item string array as a grid whose counts start at
 * "0", loads warning records through the inherited httpTask, and opens a detail screen for a
 * tapped category. The loader's callbacks feed the adapter: onItemsLoaded sets its keys, then
 * onListLoaded adds each record. Each tap first checks the "ordergoods" permission set before
 * starting the activity mapped to the item text.
 */
package com.fensatra.t1fx.activity;

import app.report.AuditListAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.fensatra.t1fx.R;

import app.util.DialogUtil;
import app.util.CommonUtil;
import app.util.PermissionLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Warnning extends BaseScanActivity {
	private GridView gridView;
	private AuditListAdapter adapter;
	private Map<String,Class<? extends Activity>> activityMap=CommonUtil.getActivityMap();
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count comes from the orientation constant: portrait (1) gives 3 columns and
		// landscape (2) gives 5.
		gridView.setNumColumns((getResources().getConfiguration().orientation * 2)+1);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Assigned after super.onCreate but before onPostCreate, which copies these values to the
        // toolbar.
        title=getString(R.string.title_activity_warnning);
        titleClickable = false;
		actionIcon = R.drawable.refresh;
		 
		gridView = findView(R.id.gridView);
		adapter = new AuditListAdapter(this);
		String[] itemTexts = getResources().getStringArray(R.array.warn_item);
		for(String key : itemTexts) {
			adapter.putValue(key, "0");
        }
		adapter.setItems(itemTexts);
		gridView.setNumColumns((getResources().getConfiguration().orientation * 2)+1);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
            public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {
                
                new PermissionLoader(Warnning.this, "ordergoods")
                        .setCallback(new PermissionLoader.PermissionCallback() {
                    public void onLoaded(Map<String, Boolean> result) {
						// The first permission key containing the item text decides: if granted,
						// the mapped activity starts; if denied, a toast is shown. With no
						// matching key, an empty map or null, the tap does nothing.
						if(result != null && result.size() > 0) {
                        	String itemText=adapter.getItemText(position);
                        	for(String key : result.keySet()) {
                        		if(key.contains(itemText)) {
                        			if(result.get(key)) {
                        				Intent detail = new Intent(Warnning.this, activityMap.get(adapter.getItemText(position)));
                    					detail.putExtra("title", adapter.getItemText(position));
                    					// The purchase-order and sales-order warning items add
                    					// type and callno (5 and 6 respectively) with isorder 2.
                    					if("进货订单报警".equals(adapter.getItemText(position))){
                    						detail.putExtra("type",5);
                        					detail.putExtra("isorder",2);
                        					detail.putExtra("callno",5);
                    					}else if ("销售订单报警".equals(adapter.getItemText(position))){
                    						detail.putExtra("type",6);
                        					detail.putExtra("isorder",2);
                        					detail.putExtra("callno",6);
                    					}
                    					startActivity(detail);
                    					return;
                        			}
                        			DialogUtil.showToast(Warnning.this,"你没有权限执行该动作");
	    							return;
                        		}
                        	}                      
                        }
                    }
                });
            }
        });
		loadWarnings();
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_audit_list);
	}
	
	@Override
	protected void initToolbar() {
		toolbar =  findView(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	@Override
	protected void onRefresh() {
		super.onRefresh();
		String[] itemTexts = getResources().getStringArray(R.array.warn_item);
		// Resets all counts to "0" before reloading so stale values are not shown; the success
		// toast appears right after the load is started.
		for(String key : itemTexts) {
			adapter.putValue(key, "0");
        }
		adapter.setItems(itemTexts);
		adapter.notifyDataSetChanged();
		loadWarnings();
		DialogUtil.showToast(this, "刷新列表成功");
	}
	
		
	private void loadWarnings() {
		List<Object> params=new ArrayList<Object>();
		// Parameters in order are 0, the effective user id and the current time; results come back
		// through onItemsLoaded and onListLoaded.
		params.add(0);
		params.add(BaseApplication.getEffectiveUserId());
		params.add(new Date());
		httpTask.load(this, params);
	}
	
	@Override
	public void onListLoaded(List<Map<String, String>> records, String[] columns, boolean empty) {
		// super calls onItemsLoaded first, so keys are set before records are added; when empty is
		// true no records are added and the base shows its toast.
		super.onListLoaded(records, columns, empty);
		if(!empty) {
			for(Map<String, String> record : records) {
				adapter.addRecord(record);
			}
		}
	}
	
	@Override
	public void onItemsLoaded(String[] columns) {
		// Does not dismiss the loading dialog; the base onListLoaded dismisses it right after this
		// returns.
		adapter.setKeys(columns);
	}
}
