/*
 * Looks up goods for a scanned row through a DataLoader and lets the user tick which to keep when
 * several match. It rewrites each goods map's fields for the order type and opens a batch chooser
 * for goods that need one, then reports to onGoodsLoaded. The idle flag refuses a new search while
 * one is running. Each callback outcome sets it back before calling onGoodsLoaded.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.data.DataCallback;
import app.data.DataLoader;

import com.fensatra.t1fx.activity.BaseOrderAdd;
import com.fensatra.t1fx.activity.BaseScanActivity;
import com.fensatra.t1fx.activity.BatchinfoChoose;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class ResultCollector {
	private Context context;
	private DataLoader searcher;

	private String defaultQuantity = "1";
	private int orderType = 1;
	private boolean idle = true;

	public ResultCollector(Context context, int orderType) {
		this.context = context;
		this.orderType = orderType;
		// Mode 1 is neither 3 nor 2, so the offline setting decides which loader is used.
		searcher = ApiFactory.getStrategy(context, 1);
	}

	private void processResults(List<Map<String, String>> list, int storageId, boolean needChoice, int orderId) {
		int count = 0;
		Iterator<Map<String, String>> iterator = list.listIterator();
		while (iterator.hasNext()) {
			Map<String, String> goods = iterator.next();
			// The serial management ID is read before the next line overwrites it with SN_Syb; a
			// value of 2 leaves the quantity empty.
			String quantity = (CommonUtil.toIntOrZero(goods.get("序列号管理ID")) == 2) ? "" : defaultQuantity;
			boolean noSn = BillUtils.isEmptyValue(goods.get("序列号"));
			goods.put("序列号管理ID", goods.get("SN_Syb"));
			goods.put("数量", quantity);
			goods.put("单位", goods.get("单位名称"));
			goods.put("in_hw", goods.get("货位管理"));
			goods.put("out_hw", goods.get("货位管理"));
			// Type 1002 fills the quantity from 换算率 unless the goods are serial-only, and moves
			// the line to the base unit when the units differ.
			if (orderType == 1002) {
				goods.put("数量", BillUtils.hasSerialManageOnly(goods, orderType) ? ""
						: CommonUtil.toBigDecimal(goods.get("换算率")).toString());
				if (CommonUtil.toIntOrZero(goods.get("基本单位ID")) != CommonUtil.toIntOrZero(goods.get("单位ID"))) {
					goods.remove("单位ID");
					goods.put("单位名称", goods.get("基本单位名称"));
					goods.put("单位ID", goods.get("基本单位ID"));
				}
			} else if (BillUtils.isOrderCode(orderType)) {
				goods.put("数量", defaultQuantity);
			}
			// 需要指定批次的商品从列表移除并打开批次选择界面
			if (needChoice && ("手工指定".equals(goods.get("成本算法"))
					|| orderType == 1002 && !"加权平均".equals(goods.get("成本算法")))) {
				// Reached when needChoice is set and costing is 手工指定, or for type 1002 unless
				// costing is 加权平均. Goods that have a serial number and are serial-only stay in the
				// list.
				if (noSn || !BillUtils.hasSerialManageOnly(goods, orderType)) {// 有序列号批次管理由序列号决定
					// Goods sent to the chooser leave the list, and count tells onGoodsLoaded how
					// many choosers were opened.
					iterator.remove();
					Intent intent = new Intent(context, BatchinfoChoose.class);
					intent.putExtra("goodsid", CommonUtil.toIntOrZero(goods.get("商品ID")));
					intent.putExtra("storeid", storageId);
					intent.putExtra("isPDD", orderType == 1002);
					intent.putExtra("ordertypeid", orderType);
					intent.putExtra("ss_ID", orderId);
					intent.putExtra("item", new ParcelableMap(goods));
					count++;
					// On BaseOrderAdd the request goes through fragment 1, so the result returns
					// to that fragment.
					if (context instanceof BaseOrderAdd) {
						((BaseOrderAdd) context).createFragment(1).startActivityForResult(intent, 0);
					} else {
						((Activity) context).startActivityForResult(intent, 0);
					}
				}
			}
		}
		idle = true;
		onGoodsLoaded(list, count);
	}

	public void setSearcher(DataLoader searcher) {
		this.searcher = searcher;
	}

	public void setDefaultQuantity(String quantity) {
		defaultQuantity = quantity;
		if (orderType == 1002) {// 1002类型单据不预填数量
			defaultQuantity = "";
		}
	}

	public abstract void onGoodsLoaded(List<Map<String, String>> goods, int count);

	public void search(final List<Object> row, final boolean needChoice) {
		if (!idle) {
			DialogUtil.showToast(context, "条码正在查询中,请稍后再试！");
		} else {
			idle = false;
			DataCallback callback = new DataCallback() {
				@Override
				public void onListLoaded(List<Map<String, String>> list, String[] header, boolean hasNext) {
					// The third argument is true when the reply holds no rows: then no goods are
					// reported and null is passed on.
					if (!hasNext) {
						// Row slot 3 holds the store ID and slot 9 the order ID.
						int storeId = CommonUtil.toIntOrZero(row.get(3));
						if (list.size() > 1) {// 需要选择
							String[] names = new String[list.size()];
							for (int i = 0; i < names.length; i++) {
								names[i] = list.get(i).get("名称");
							}
							DialogUtil.showMultiChoiceDialog(context, names, new DialogUtil.MultiChoiceCallback() {
								@Override
								public void onChoicesMade(boolean[] checkeds, boolean on_off) {
									ListIterator<Map<String, String>> iterator = list.listIterator();
									// Unchecked names are removed by position; the loop stops when
									// either the choices or the list run out.
									for (int i = 0; i < checkeds.length && iterator.hasNext(); i++) {
										iterator.next();
										if (!checkeds[i]) {
											iterator.remove();
										}
									}
									processResults(list, storeId, needChoice,
											CommonUtil.toIntOrZero(row.get(9)));
								}
							}, true);
						} else {
							processResults(list, storeId, needChoice,
									CommonUtil.toIntOrZero(row.get(9)));
						}
					} else {
						DialogUtil.showToast(context, "未找到符合的商品");
						((BaseScanActivity) context).playAudio();
						idle = true;
						onGoodsLoaded(null, 0);
					}
				}

				@Override
				public void handleError(String message, Exception e) {
					// An error ends the search like an empty reply: the message is shown, idle is
					// reset and null is reported.
					if (e != null) {
						e.printStackTrace();
					}
					DialogUtil.showToast(context, message);
					idle = true;
					onGoodsLoaded(null, 0);
				}
			};
			searcher.load(callback, row, false);
		}
	}
}
