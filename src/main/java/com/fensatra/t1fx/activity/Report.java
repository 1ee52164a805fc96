package com.fensatra.t1fx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.GridView;

import com.fensatra.t1fx.R;

import app.report.ItemListAdapter;
import app.util.BillUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表中心 ("bb" of CommonUtil.getActivityMap(), the tile 报表中心 of report_order): a grid of the
 * statistics that have no other entry, each opened for today: 库存金额汇总 (Stock_List) and
 * 往来单位应收应付统计 (RankingMostArrears over every partner: no keyword, with totals). The daily reports and
 * rankings keep their own tiles (日报, 排行榜).
 */
public class Report extends BaseScanActivity {
	private GridView gridView;
	private ItemListAdapter adapter;
	/** Tile name to the screen it opens, in grid order. */
	private final Map<String, Class<? extends Activity>> reports = new LinkedHashMap<String, Class<? extends Activity>>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 3 columns in portrait, 5 in landscape, as in Warnning.
		gridView.setNumColumns((getResources().getConfiguration().orientation * 2) + 1);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		if (BillUtils.isEmptyValue(title)) {
			title = getString(R.string.title_activity_report);
		}
		titleClickable = false;
		actionVisible = false;

		reports.put("库存金额汇总", Stock_List.class);
		reports.put("往来单位应收应付统计", RankingMostArrears.class);
		// Tile name to its raw icon name; a missing icon leaves the tile without one.
		Map<String, String> tiles = new LinkedHashMap<String, String>();
		tiles.put("库存金额汇总", "report1");
		tiles.put("往来单位应收应付统计", "report2");

		gridView = findView(R.id.gridView);
		gridView.setNumColumns((getResources().getConfiguration().orientation * 2) + 1);
		adapter = new ItemListAdapter(this);
		adapter.setItems(tiles);
		adapter.setOnItemClickListener(new ItemListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, String name) {
				openReport(name);
			}
		});
		gridView.setAdapter(adapter);
	}

	/** Opens a tile's statistics for today, with the extras that screen reads. */
	private void openReport(String name) {
		Class<? extends Activity> target = reports.get(name);
		if (target == null) {
			return;
		}
		Intent intent = new Intent(this, target);
		intent.putExtra("title", name);
		intent.putExtra("date", BillUtils.dateFormat.format(new Date()));
		startActivity(intent);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_audit_list);
	}

	@Override
	protected void initToolbar() {
		toolbar = findView(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
