/*
 * Shows a paged list of products, each drawn as a card of "column:value" lines, with a filter
 * dialog that limits the request to one warehouse. onCreate requests page 1 and quietly loads the
 * map from warehouse name to ID. onRefresh opens the dialog, loading the map first if it is still
 * empty. Choosing a warehouse clears the list, resets pageNo to 1 and requests again. In
 * onListLoaded, the adapter's uniqueOnly flag tells a re-read of page 1, which is prepended and
 * keeps the counter, apart from a normal page, which is appended and advances it.
 */
package com.fensatra.t1fx.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.report.SortableListAdapter;
import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.data.DataCallback;

public class Stock_down extends SearchListActivity {
	private SortableListAdapter<Map<String, String>> productAdapter;
	private int pageNo = 1;
	private int pageSize = 20;
	/**
	 * Keeps insertion order, so the spinner lists warehouses in reply order with 全部 (ID 0) first.
	 * A repeated name keeps its first position but takes the later ID.
	 */
	private Map<String, Integer> warehouseIds = new LinkedHashMap<String, Integer>();
	/**
	 * 0 is the ID stored for 全部, so before any choice the dialog preselects that entry.
	 */
	private int selectedWarehouseId = 0;
	
	/**
	 * Requests page pageNo of warehouse selectedWarehouseId. Callers set both fields before
	 * calling, and the reply comes back through onListLoaded.
	 */
	private void setupListeners() {
		List<Object> param = new ArrayList<Object>();
		param.add(2);
		param.add(pageSize);
		param.add(pageNo);
		param.add(selectedWarehouseId);
		param.add(BaseApplication.getEffectiveUserId());
		httpTask.load(this, param);
	}
	
	/**
	 * silent suppresses the toast on failure. onDone runs only after a successful reply has filled
	 * the map, and the loading indicator is dismissed on every path.
	 */
	private void loadWarehouses(boolean silent, final Runnable onDone) {
		ApiFactory.getStrategy(this, ApiFactory.FORCE_NET).load(new DataCallback() {
			@Override
			public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean failed) {
				if (!failed) {
					// Added before the reply's rows so the catch-all entry comes first. Adding it
					// again on a later load leaves its position unchanged.
					warehouseIds.put("全部", 0);
					for (Map<String, String> map : list) {
						warehouseIds.put(map.get("名称"), CommonUtil.toIntOrZero(map.get("仓库ID")));
					}
					if (onDone != null) onDone.run();
				} else if (!silent) {
					DialogUtil.showToast(Stock_down.this, "没有供选择的仓库");
				}
				dismissLoading();
			}
			
			@Override
			public void handleError(String message, Exception e) {
				if (!silent) {
					DialogUtil.showToast(Stock_down.this, "没有供选择的仓库");
				}
				dismissLoading();
			}
		}, 62, "", 0, 0, 1, BaseApplication.getEffectiveUserId(), 20, 0, 1);
	}
	
	/**
	 * Requests the page at the current counter for the current warehouse. uniqueOnly is false
	 * here, so the reply is appended and pageNo advances.
	 */
	@Override
	protected void onRefresh2() {
		super.onRefresh2();
		setupListeners();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleClickable = false;
		searchEnabled = false;
		actionIcon = R.drawable.main_settings;
		productAdapter = new SortableListAdapter<Map<String, String>>(this) {
			@Override
			public int getLayoutId() {
				return R.layout.product_detail;
			}
			
			// Reads columns 0 to 8 by position, so the column list from onItemsLoaded must hold at
			// least nine names.
			@Override
			public void bindViewHolder(ViewHolder holder, int pos) {
				Map<String, String> product = getItem(pos);
				if (product == null) {
					return;
				}
				TextView title = (TextView) holder.findView(R.id.product_name);
				TextView unit = (TextView) holder.findView(R.id.unit);
				TextView name = (TextView) holder.findView(R.id.name);
				TextView goodsno = (TextView) holder.findView(R.id.goodsno);
				TextView spec = (TextView) holder.findView(R.id.spec);
				TextView type = (TextView) holder.findView(R.id.type);
				TextView number = (TextView) holder.findView(R.id.number);
				TextView price = (TextView) holder.findView(R.id.price);
				TextView totalmoney = (TextView) holder.findView(R.id.total_money);
				
				// The quantity in column 5 is formatted to BillUtils.quantityScale and the amount
				// in column 6 with the default decimal format. The other columns are shown as
				// received.
				number.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[5], ":", CommonUtil.formatDecimal(product.get(getColumns()[5]), BillUtils.quantityScale)}));
				name.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[7], ":", product.get(getColumns()[7])}));
				goodsno.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[8], ":", product.get(getColumns()[8])}));
				holder.findView(R.id.goodsbasic).setVisibility(View.VISIBLE);
				title.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[1], ":", product.get(getColumns()[1])}));
				type.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[2], ":", product.get(getColumns()[2])}));
				spec.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[3], ":", product.get(getColumns()[3])}));
				unit.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[0], ":", product.get(getColumns()[0])}));
				price.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[4], ":", product.get(getColumns()[4])}));
				totalmoney.setText(BillUtils.buildRequestUrl(new String[]{getColumns()[6], ":", CommonUtil.formatDecimal((Object) product.get(getColumns()[6]))}));
			}
		};
		title = "库存下限报警";
		
		setupListeners();
		loadWarehouses(true, null);
	}
	
	@Override
	protected void onLoadMore() {
		super.onLoadMore();
		// Set before the request so that onListLoaded prepends the reply instead of appending it,
		// and leaves pageNo alone.
		productAdapter.setUniqueOnly(true);
		// query the first page again, keeping the current page counter
		int temp = pageNo;
		pageNo = 1;
		setupListeners();
		pageNo = temp;
	}
	
	@Override
	public void loadData() {
		listView.setAdapter(productAdapter);
	}
	
	@Override
	protected void onRefresh() {
		super.onRefresh();
		
		// With an empty map, the warehouses are loaded with messages on and then onRefresh runs
		// again. A successful load always stores at least 全部, so the second call opens the dialog
		// rather than loading again. If the load fails, no dialog is shown.
		if (warehouseIds.isEmpty()) {
			loadWarehouses(false, new Runnable() {
				@Override
				public void run() {
					Stock_down.this.onRefresh();
				}
			});
		} else {
			View view = View.inflate(this, R.layout.listfilter, null);
			view.findViewById(R.id.orderno).setVisibility(View.GONE);
			view.findViewById(R.id.ordername).setVisibility(View.GONE);
			view.findViewById(R.id.ordertype).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.textView3)).setText("仓库列表");
			final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.filterlistitem, R.id.textView);
			// pos ends as the spinner index of the warehouse already selected, and stays 0 (全部) if
			// none matches.
			int pos = 0, p = 0;
			for (Map.Entry<String, Integer> entry : warehouseIds.entrySet()) {
				if (entry.getValue() == selectedWarehouseId) {
					pos = p;
				}
				adapter.add(entry.getKey());
				p++;
			}
			spinner.setAdapter(adapter);
			spinner.setSelection(pos);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setTitle("选择查询");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The page and list are reset before the new ID is read, so the reply for the
					// chosen warehouse starts a fresh list at page 1.
					pageNo = 1;
					productAdapter.clearItems();
					int position = spinner.getSelectedItemPosition();
					selectedWarehouseId = warehouseIds.get(adapter.getItem(position));
					setupListeners();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}
	
	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] cols, boolean failed) {
		super.onListLoaded(list, cols, failed);
		if (!failed) {
			if(!productAdapter.isUniqueOnly()){
				pageNo++;
				productAdapter.addItems(list);
			}else{
				productAdapter.prependItems(list);
			}
		}
		// Cleared after every reply, failed ones included, so the next load counts as a normal
		// page again.
		productAdapter.setUniqueOnly(false);
	}
	
	/**
	 * The column names are kept in the adapter, and bindViewHolder reads them by position.
	 */
	@Override
	public void onItemsLoaded(String[] cols) {
		productAdapter.setColumns(cols);
	}
	
}
