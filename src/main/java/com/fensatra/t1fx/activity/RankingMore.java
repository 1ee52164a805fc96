package com.fensatra.t1fx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.report.RankingAdapter;
import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * 排行榜全部条目: the whole ranking behind one card of the ranking tabs. RankingFragment (callno
 * 42, goods), RankingFragment2 (43, trading partners) and GoodsRankFragment (44, salespeople) start
 * it with the card's kind ("typename", e.g. 销量最大, 欠款最多, 回款最多), its period ("datelimit",
 * 今日 or 本月) and a title. The rows come back in the card request's columns and RankingAdapter
 * ranks them; a tapped row opens the detail that RankingAdapter picks for the category.
 */
public class RankingMore extends StatisticListActivity {
	private RankingAdapter adapter;
	private int callNo = 42;
	private String typeName = "";
	private String dateLimit = "";
	private BigDecimal totalQuantity = BigDecimal.ZERO;
	private BigDecimal totalAmount = BigDecimal.ZERO;

	/**
	 * The ranking cards send [callno, 1, date, uid] and get the first entry of each kind and period.
	 * The whole list of one kind asks with 0 (every entry) and names the kind and the period:
	 * [callno, 0, date, uid, typename, datelimit]. It comes in one reply, since the adapter ranks the
	 * rows it holds.
	 */
	private void requestRanking() {
		List<Object> params = new ArrayList<Object>();
		params.add(callNo);
		params.add(0);
		params.add(new Date());
		params.add(BaseApplication.getEffectiveUserId());
		params.add(typeName);
		params.add(dateLimit);
		httpTask.load(this, params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		callNo = intent.getIntExtra("callno", 42);
		typeName = BillUtils.toStringOrEmpty(intent.getStringExtra("typename"));
		dateLimit = BillUtils.toStringOrEmpty(intent.getStringExtra("datelimit"));
		selectLayoutVisible = false;
		filterVisible = false;
		hasMore = false;
		helpText = "取自系统排行榜，按" + dateLimit + typeName + "列出全部条目。触击行可以联查到其对应的明细";
		adapter = new RankingAdapter(this);
		adapter.setCategory(callNo);
		// The adapter reads the kind in setColumnNames, bindRow and updateFooter.
		adapter.setMode(typeName);
		requestRanking();
	}

	@Override
	protected void loadData() {
		adapter.attachListView(listView, true);
		listView.setAdapter(adapter);
	}

	@Override
	public void onListLoaded(List<Map<String, String>> list, String[] columns, boolean empty) {
		super.onListLoaded(list, columns, empty);
		// Rows need the six columns of the ranking cards.
		if (!empty && columns.length > 5) {
			adapter.clearItems();
			totalQuantity = BigDecimal.ZERO;
			totalAmount = BigDecimal.ZERO;
			// Quantity and amount columns per category, as RankingAdapter binds them: goods 4 and 5,
			// partners 4 and 3, salespeople 2 and 3.
			int quantityColumn = callNo == 44 ? 2 : 4;
			int amountColumn = callNo == 42 ? 5 : 3;
			for (Map<String, String> item : list) {
				totalQuantity = totalQuantity.add(CommonUtil.toBigDecimal((Object) item.get(columns[quantityColumn])));
				totalAmount = totalAmount.add(CommonUtil.toBigDecimal((Object) item.get(columns[amountColumn])));
				adapter.addItem(item);
			}
		}
		// Footer cells follow the visible columns: goods show quantity and amount under cells 2 and
		// 3; partners and salespeople under 1 and 2; without the quantity column (欠款, 回款) the
		// amount sits under cell 1.
		SparseArray<String> footers = new SparseArray<String>();
		int count;
		if (typeName.contains("欠款") || typeName.contains("回款")) {
			footers.put(1, CommonUtil.formatDecimal(totalAmount));
			count = 2;
		} else if (callNo == 42) {
			footers.put(2, CommonUtil.formatDecimal(totalQuantity, BillUtils.quantityScale));
			footers.put(3, CommonUtil.formatDecimal(totalAmount));
			count = 4;
		} else {
			footers.put(1, CommonUtil.formatDecimal(totalQuantity, BillUtils.quantityScale));
			footers.put(2, CommonUtil.formatDecimal(totalAmount));
			count = 3;
		}
		// updateFooter also sorts the rows into rank order.
		adapter.updateFooter(footers, count);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemsLoaded(String[] items) {
		super.onItemsLoaded(items);
		// RankingAdapter labels the header from names 0 to 3 and binds rows from columns 0 to 5.
		if (items != null && items.length > 5) {
			adapter.setColumnNames(items);
		}
	}
}
