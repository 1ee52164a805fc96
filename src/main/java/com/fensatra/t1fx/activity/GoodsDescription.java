/*
 * Shows one goods record's details and picture and lets the user edit, share or check stock for
 * it. onCreate picks a data loader from the intent's "isOff" flag, binds the views, then starts
 * the image load and the detail load; the detail callback fills the text views and copies the
 * record's fields into the shared extras bundle. The edit action later sends that bundle to the
 * edit screen. When that screen returns result 136, the detail is reloaded from the network and
 * Glide's caches are cleared before the picture is fetched again.
 */
package com.fensatra.t1fx.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fensatra.t1fx.R;

import app.util.ApiFactory;
import app.util.BillUtils;
import app.util.CommonUtil;
import app.util.DateFilterPopup;
import app.util.DialogUtil;
import app.util.PermissionLoader;
import app.data.DataCallback;
import app.data.DataLoader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class GoodsDescription extends BaseScanActivity implements View.OnClickListener {
	private TextView nameView, noView, modelView, specView, brandView, originView, unitView,
			shelfLifeView, custom1View, custom2View, custom3View,
			recentPriceView, recentPpView, recentSpView, memberPriceView, retailPriceView,
			descriptionView;
	private ImageView imageView;
	/**
	 * Popup holding the edit and share actions; onRefresh opens it under the toolbar action
	 * button.
	 */
	private DateFilterPopup actionMenu = DateFilterPopup.newInstance();
	/**
	 * Set in onCreate from the "isOff" extra and replaced with the forced-network strategy after
	 * an edit, so later reloads skip offline data.
	 */
	private DataLoader loader;
	private int goodsId = 0;
	/**
	 * Starts as the launching intent's extras; loadDetail adds every loaded field except the
	 * picture, and the edit action forwards the whole bundle.
	 */
	private Bundle extras;

	/**
	 * Requests the record for goodsId and fills the views by column position rather than by name:
	 * 2 code, 3 name, 5 unit, 6 to 13 labelled attributes, 14 to 18 prices, 19 description.
	 * Labelled rows show the column name, a colon and the value. For example, if columns[6] is
	 * "spec" and its value is "500g", the text is "spec:500g". Must run after bindViews and after
	 * extras and loader are set.
	 */
	private void loadDetail() {
		DataCallback callback = new DataCallback() {

			@Override
			public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean hasMore) {
				// A result that still has more rows is skipped, so only a final result is shown.
				if (hasMore) return;
				// Only the first row is used, so an empty final list would fail here.
				final Map<String, String> goods = data.get(0);
				for (Map.Entry<String, String> entry : goods.entrySet()) {
					// The picture entry is kept out of extras; the image is loaded separately by
					// goodsId.
					if (!entry.getKey().equals("图片")) {
						extras.putString(entry.getKey(), entry.getValue());						
					}
				}

				noView.setText(BillUtils.concatSerializables(new String[]{"编码", ":", goods.get(columns[2])}));
				nameView.setText(goods.get(columns[3]));
				modelView.setText(BillUtils.concatSerializables(new String[]{columns[7], ":", goods.get(columns[7])}));
				specView.setText(BillUtils.concatSerializables(new String[]{columns[6], ":", goods.get(columns[6])}));
				brandView.setText(BillUtils.concatSerializables(new String[]{columns[8], ":", goods.get(columns[8])}));
				originView.setText(BillUtils.concatSerializables(new String[]{columns[9], ":", goods.get(columns[9])}));
				shelfLifeView.setText(BillUtils.concatSerializables(new String[]{columns[10], ":", goods.get(columns[10])}));
				custom1View.setText(BillUtils.concatSerializables(new String[]{columns[11], ":", goods.get(columns[11])}));
				custom2View.setText(BillUtils.concatSerializables(new String[]{columns[12], ":", goods.get(columns[12])}));
				custom3View.setText(BillUtils.concatSerializables(new String[]{columns[13], ":", goods.get(columns[13])}));

				// Prices load asynchronously behind permissions. A price view stays untouched when
				// its permission is missing, and the purchase price needs both the cost permission
				// and its own flag.
				new PermissionLoader(GoodsDescription.this, "ordergoods").setCallback(new PermissionLoader.PermissionCallback() {

					@Override
					public void onLoaded(Map<String, Boolean> permissions) {
						if (permissions.get("商品最近售价")) {
							recentPriceView.setText(BillUtils.concatSerializables(new String[]{"最近售价:", CommonUtil.formatDecimal(goods.get(columns[14]), BillUtils.amountScale), "元"}));							
						}
						if (permissions.get("商品会员价")) {
							memberPriceView.setText(BillUtils.concatSerializables(new String[]{"会员价:", CommonUtil.formatDecimal(goods.get(columns[18]), BillUtils.amountScale), "元"}));							
						}
						if (permissions.get("商品零售价")) {
							retailPriceView.setText(BillUtils.concatSerializables(new String[]{"零售价:", CommonUtil.formatDecimal(goods.get(columns[17]), BillUtils.amountScale), "元"}));							
						}
						if (permissions.get("商品最低售价")) {
							recentSpView.setText(BillUtils.concatSerializables(new String[]{"最低售价:", CommonUtil.formatDecimal(goods.get(columns[16]), BillUtils.amountScale), "元"}));							
						}
						if (permissions.get("查看成本权限") && permissions.get("商品最近进价")) {
							recentPpView.setText(BillUtils.concatSerializables(new String[]{"最近进价:", CommonUtil.formatDecimal(goods.get(columns[15]), BillUtils.amountScale), "元"}));
						}
					}
				});

				unitView.setText(BillUtils.concatSerializables(new String[]{columns[5], ":", goods.get(columns[5])}));
				descriptionView.setText(goods.get(columns[19]));
			}

			@Override
			public void handleError(String message, Exception e) {
				// Errors only raise a toast; the views keep their layout defaults.
				if (e != null) e.printStackTrace();
				DialogUtil.showToast(GoodsDescription.this, message);				
			}

		};
		loader.load(callback, 13, goodsId);
	}

	/**
	 * Builds the picture URL from goodsId and loads it with Glide, never using the disk cache;
	 * passing true also skips the memory cache so a freshly edited picture shows.
	 */
	private void loadImage(boolean cached) {
		String url = BillUtils.imageUrl(Integer.toString(goodsId));    	
		Glide.with(this)
			.load(url)    	
			.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).skipMemoryCache(cached))
			.into(imageView);
	}

	private void bindViews() {
		imageView = (ImageView)findView(R.id.imageView);
		noView = (TextView) findView(R.id.no);
		nameView = (TextView) findView(R.id.name);
		modelView = (TextView) findView(R.id.model);
		originView = (TextView) findView(R.id.origin);
		brandView = (TextView) findView(R.id.brand);
		specView = (TextView) findView(R.id.spec);
		shelfLifeView = (TextView) findView(R.id.shelflife);
		custom1View = (TextView) findView(R.id.custom1);
		custom2View = (TextView) findView(R.id.custom2);
		custom3View = (TextView) findView(R.id.custom3);
		unitView = (TextView) findView(R.id.unit);
		recentPriceView = (TextView) findView(R.id.recentprice);
		recentPpView = (TextView) findView(R.id.recentpp);
		recentSpView = (TextView) findView(R.id.recentsp);
		memberPriceView = (TextView) findView(R.id.memberprice);
		retailPriceView = (TextView) findView(R.id.retailprice);
		descriptionView = (TextView) findView(R.id.description);
		TextView stock_search =(TextView)findView(R.id.stock_search);
		
		// goodsId must be read here, before onCreate calls loadImage and loadDetail, because both
		// build their requests from it; it defaults to 0 when the extra is absent.
		goodsId = getIntent().getIntExtra("goodsid", 0);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsDescription.this, ImageDetail.class);
				// Forwards the launching intent's extras, not the enriched extras field.
				intent.putExtras(getIntent().getExtras());
				startActivity(intent);
			}
		});
		/**
		 *  库存查询
		 */
		stock_search.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		stock_search.setTextColor(0xFF0000FF);
		stock_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GoodsDescription.this, StockListDetal.class);
				intent.putExtra("goodsid", Integer.toString(goodsId));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Reloads everything after the edit screen returns 136, forcing network data first so the
		// edited values appear.
		if (resultCode == 136) {
			loader = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);
			loadDetail();
			// Glide's disk cache must be cleared off the main thread, so that step runs on a new
			// thread. The memory clear and image reload then run on the main thread, in that
			// order, so the reload cannot hit stale entries.
			Observable.fromArray(new GoodsDescription[]{GoodsDescription.this})
			.doOnNext(new Consumer<GoodsDescription>() {

				@Override
				public void accept(GoodsDescription activity) {
					Glide.get((Context) activity).clearDiskCache();
				}

			})
			.subscribeOn(Schedulers.newThread())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Consumer<GoodsDescription>() {

				@Override
				public void accept(GoodsDescription activity) {
					Glide.get((Context) activity).clearMemory();
					loadImage(true);
				}
			}, new Consumer<Throwable>() {

				@Override
				public void accept(Throwable e) {
					e.printStackTrace();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.imageView:
			intent.setClass(this, ImageDetail.class);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			break;
		case R.id.mmslayout:
			// Asks the server whether this user may edit goods; only a final result whose "权限"
			// value is true opens the edit screen, and anything else shows the forbidden toast.
			httpTask.load(new DataCallback() {

				@Override
				public void onListLoaded(List<Map<String, String>> data, String[] columns, boolean hasMore) {
					if (!hasMore && CommonUtil.isTrue(data.get(0).get("权限"))) {
						Intent intent = new Intent(GoodsDescription.this, GoodsAddActivity.class);
						intent.setClass(GoodsDescription.this, GoodsAddActivity.class);
						// Marks the bundle as an edit of this record; the request uses
						// startActivityForResult so onActivityResult can refresh.
						extras.putBoolean("edit", true);
						intent.putExtras(extras);
						startActivityForResult(intent, 0);
					}
					else DialogUtil.showToast(GoodsDescription.this, R.string.author_forbidden);
				}

				@Override
				public void handleError(String message, Exception e) {
					DialogUtil.showToast(GoodsDescription.this, message);
				}
			}, 83, BaseApplication.getEffectiveUserId(), "商品信息", 2);
			break;
		case R.id.tellayout:
			// Shares plain text made from the name, spec and recent price as they are currently
			// displayed, so a price hidden by permissions goes out as its layout default.
			intent.setAction(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					BillUtils.concatSerializables(new String[]{
							"名称:", nameView.getText().toString(), "\n", 
							specView.getText().toString(), "\n",
							recentPriceView.getText().toString()
							})
					);
			intent.setType("text/plain");
			startActivity(intent);
			break;
		case R.id.stock_search:
			intent.setClass(this, StockListDetal.class);
			intent.putExtra("goodsid", Integer.toString(goodsId));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = "商品详情";
		actionVisible = true;
		titleClickable = false;
		filterVisible = false;
		// extras must be assigned before loadDetail, whose callback writes into it; an intent
		// without extras would fail on the next line.
		extras = getIntent().getExtras();
		// An "isOff" value of 0 (also the default when absent) forces the network; any other value
		// uses strategy 2, which GoodsManage selects for offline data.
		if (extras.getInt("isOff") == 0)
			loader = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET);
		else 
			loader = ApiFactory.getStrategy(this, 2);
		bindViews();
		loadImage(false);
		loadDetail();
		// The shared action layout is relabelled as edit and share, with new icons, and this
		// activity handles its clicks.
		View actionView = LayoutInflater.from(this).inflate(R.layout.popcustomer, null);
		TextView mmslayout = (TextView) actionView.findViewById(R.id.mmslayout);
		mmslayout.setText("编辑");
		mmslayout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_new_order,0,0,0);
		TextView tellayout = (TextView) actionView.findViewById(R.id.tellayout);
		tellayout.setText("转发");
		tellayout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_share,0,0,0);
		actionMenu.setContent(actionView);
		actionMenu.setClickListener(this);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.goodsdetail);
	}

	@Override
	protected void initToolbar() {
		toolbar = (Toolbar) findView(R.id.toolbar);
		setToolbar(toolbar);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		actionMenu.showAsDropdown(actionButton);
	}
}
