/*
 * Shows a header row that opens a sales ranking screen, then ranking entries from one request
 * placed in one of two layouts by their first column. addRankingItem inflates each entry and
 * records it in items, so when the view is recreated the stored views are re-added instead of
 * loaded again. The ready flag, set once permissions arrive, decides whether a new entry is
 * attached at once or only stored. Each permission result calls addItemsToLayouts, which either
 * starts the load or re-attaches.
 */
package app.order2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.t1fx.R;
import com.fensatra.t1fx.activity.BaseApplication;
import com.fensatra.t1fx.activity.BaseFragmentActivity;
import com.fensatra.t1fx.activity.RankingMore;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.data.DataCallback;
import app.data.DataLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingFragment extends android.support.v4.app.Fragment {


	private LinearLayout todayLayout;
	
	private LinearLayout customLayout;

	private DataLoader loader;
	
	/**
	 * Each map holds one entry view under one of two keys; the key picks the layout when
	 * re-attaching.
	 */
	private List<Map<String, View>> items;
	
	/**
	 * False until permissions arrive and again after onDestroyView, so entries built without a
	 * live view are only stored.
	 */
	private boolean ready = false;
	
	private boolean showCost, showAmount;
	
	private void addItemsToLayouts() {
		// Empty means nothing loaded yet, so a new list is made and a load starts; otherwise the
		// stored views are added back.
		if (BillUtils.isEmptyValue(items))
		{
			items = new ArrayList<Map<String, View>>();
			loadRanking();
		} else {
			for (Map<String, View> m : items) {
				if (m.get("今日") != null)
					todayLayout.addView(m.get("今日"));
				else if (m.get("本月") != null)
					customLayout.addView(m.get("本月"));
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Detaching the entries here lets addItemsToLayouts add the same views to the next
		// layouts, since Android rejects a view that still has a parent.
		customLayout.removeAllViews();
		todayLayout.removeAllViews();
		ready = false;
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.rank_goods, container, false);
		
		todayLayout = (LinearLayout) root.findViewById(R.id.todaylayout);
		customLayout = (LinearLayout) root.findViewById(R.id.cust);
		
		loader = ApiFactory.getStrategy(getActivity(), ApiFactory.ACTIVITY_NET);
		
		new PermissionLoader(getActivity(), "ordergoods")
		.setCallback(new PermissionLoader.PermissionCallback(){

			@Override
			public void onLoaded(Map<String, Boolean> perms) {
				showAmount = perms.get("查看金额权限");
				showCost = perms.get("查看成本权限");
				
				ready = true;
				
				addItemsToLayouts();
			}

		});
		
		LinearLayout rank_layout = (LinearLayout)root.findViewById(R.id.rank_layout);
		
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		
		params.topMargin = 1;
		
		View layout = View.inflate(getActivity(),
				R.layout.ranking_item, null);
		
		TextView typename = (TextView) layout.findViewById(R.id.typename);
		
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) typename.getLayoutParams();
		llp.weight = 1;
		
		typename.setLayoutParams(llp);
		
		typename.setText("商品销售排行榜");
		
		layout.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Permissions are fetched again on each click; without the ranking flag a toast is
				// shown, otherwise BaseFragmentActivity opens hosting SalesRankFragment by class
				// name.
				new PermissionLoader(getContext(), "ordergoods")
				.setCallback(new PermissionLoader.PermissionCallback(){

					@Override
					public void onLoaded(Map<String, Boolean> perms) {
						
						if (!CommonUtil.isTrue(perms.get("商品销售排行榜"))){
							DialogUtil.showToast(getActivity(),R.string.author_forbidden);
						}
						else {
							Intent slips = new Intent(getActivity(),
									BaseFragmentActivity.class);
										
							slips.putExtra("name", "商品销售排行榜");
							slips.putExtra("className", SalesRankFragment.class.getCanonicalName());							
							
							RankingFragment.this.startActivity(slips);							
						}
					}
					
				});
				
			}
			
		});
		
		rank_layout.addView(layout, 0, params);
		
		return root;
	}

	private String[] headers;

	public void loadRanking() {
		
		items.clear();
		
		DataCallback rowsCallback = new DataCallback() {

			@Override
			public void onListLoaded(List<Map<String, String>> rows, String[] headers,
					boolean noData) {
				RankingFragment.this.headers = headers;
				// Rows are added only while items is empty, so a second response does not append
				// duplicates.
				if (getActivity() != null && noData == false && BillUtils.isEmptyValue(items)) {
					
					for (Map<String, String> ss : rows) {
						
						addRankingItem(ss);
						
					}
				}
			}

			@Override
			public void handleError(String errorMsg, Exception ex) {
				DialogUtil.showToast(getActivity(), errorMsg);
			}
		};

		loader.load(rowsCallback, 42, 1, new Date(), BaseApplication.getEffectiveUserId());
		
	}

	/**
	 * headers[0] picks the layout, headers[1] is the type shown, headers[3] the name, headers[4]
	 * the quantity and headers[5] the amount.
	 */
	public void addRankingItem(Map<String, String> ss) {
		if (getActivity() != null) {
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			
			params.topMargin = 1;
			
			View layout = View.inflate(getActivity(),
					R.layout.ranking_item, null);
			
			TextView typename = (TextView) layout.findViewById(R.id.typename);
			TextView name = (TextView) layout.findViewById(R.id.name);
			TextView number = (TextView) layout.findViewById(R.id.number);
			TextView money = (TextView) layout.findViewById(R.id.money);
			
			ImageButton imbtn = (ImageButton) layout.findViewById(R.id.imageButton);			
			
			imbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), RankingMore.class);
					intent.putExtra("typename", ss.get(headers[1]));
					intent.putExtra("datelimit", ss.get(headers[0]));
					// The title joins the first column with the type, after two words are stripped
					// from the type, plus a suffix.
					intent.putExtra("title", ss.get(headers[0]) + ss.get(headers[1]).replace("最大", "").replace("最多", "") + "排行");
					intent.putExtra("callno", 42);
					RankingFragment.this.startActivity(intent);					
				}
			});
						
			typename.setText(ss.get(headers[1]));
			name.setText(ss.get(headers[3]));
			
			number.setText(String.format("数量：%s", 
					CommonUtil.formatDecimal(ss.get(headers[4]), BillUtils.quantityScale)));
			
			// A type containing the marker text needs both permissions to show its value; any
			// other type needs showAmount alone.
			if (ss.get(headers[1]).contains("毛利"))
				money.setText(String.format("毛利：%s", showAmount && showCost ? 
						CommonUtil.formatDecimal((Object) ss.get(headers[5])) : "***"));
			else
				money.setText(String.format("折后金额：%s", showAmount ? 
						CommonUtil.formatDecimal((Object) ss.get(headers[5])) : "***"));
						
			// Only an exact match of the first column goes to todayLayout; any other value, null
			// included, goes to customLayout under the other key.
			if ("今日".equals(ss.get(headers[0]))) {
				if (ready)
					todayLayout.addView(layout, params);
				Map<String, View> vws = new HashMap<String, View>();
				vws.put("今日", layout);
				items.add(vws);
			} else {
				if (ready)
					customLayout.addView(layout, params);
				Map<String, View> vws = new HashMap<String, View>();
				vws.put("本月", layout);
				items.add(vws);
			}
		}
	}
}
