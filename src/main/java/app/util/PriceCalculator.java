/*
 * Works out the price fields for one goods line from local SQLite data: unit price, discount,
 * discounted price, tax rate, special price and cost price. getPriceInfo runs a series of queries
 * that write into the shared result map, and later steps mostly fill what earlier ones left zero
 * or absent. applyPriceQuery takes a row only when its unit price is positive, and applyPriceSet
 * walks the configured rule codes until one such query succeeds. The map is a field that is never
 * cleared, so one instance carries values into its next call.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensatra.t1fx.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceCalculator {
	Map<String, String> result = new HashMap<>();
	private Context context;

	public PriceCalculator(Context context) {
		this.context = context;
	}

	private void computeCostPrice(String[] param, SQLiteDatabase db) {
		String unitId = param[3];
		Cursor cursor = db.rawQuery(context.getString(R.string.getCosPriceUnit),
				new String[] { param[1], param[9], param[3] });
		if (cursor.moveToFirst()) {
			unitId = cursor.getString(0);
			cursor.close();
		}

		String cosPrice = "0";
		cursor = db.rawQuery(context.getString(R.string.bs66), new String[] { param[1], unitId });
		if (cursor.moveToFirst()) {
			List<String> listPrices = new ArrayList<>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				listPrices.add(cursor.getString(i));
			}
			cursor.close();
			// The first two columns are dropped, and the rule code below picks an index into the
			// rest.
			listPrices.remove(0);
			listPrices.remove(0);
			cursor = db.rawQuery(context.getString(R.string.getCosPriceSet), new String[] { param[9] });
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String code = cursor.getString(0);
					if (code.length() > 9) {
						code = code.substring(code.length() - 5);
					}
					// Index mapping: code 1 uses index 14, codes 2 to 6 use the code minus 2 (4
					// gives 2), code 7 uses 11, and higher codes use the code minus 3 (9 gives 6).
					int res = CommonUtil.toIntOrZero(code);
					if (res == 1) {
						cosPrice = listPrices.get(14);
					} else if (res < 7) {
						cosPrice = listPrices.get(res - 2);
					} else if (res == 7) {
						cosPrice = listPrices.get(11);
					} else {
						cosPrice = listPrices.get(res - 3);
					}
					// The first positive price ends the search; if none is positive, the last one
					// read is kept.
					if (CommonUtil.toBigDecimal(cosPrice).doubleValue() > 0) {
						break;
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		result.put("成本单价", cosPrice);
	}

	/**
	 * Starts at the cursor's current row and tries each rule by the five-digit code it contains.
	 * It stops at the first query that sets a positive unit price, and skips codes it does not
	 * match.
	 */
	private void applyPriceSet(SQLiteDatabase db, Cursor cursor, String[] params) {
		while (!cursor.isAfterLast()) {
			String code = cursor.getString(0);
			if (code.length() > 5) {
				code = code.substring(code.length() - 5);
			}
			if (code.contains("00027")) {
				if (applyPriceQuery(db, context.getString(R.string.getUnitPrice), params[9], params[9], params[2],
						params[1], params[3])) {
					break;
				}
			} else if (code.contains("00024")) {
				if (applyPriceQuery(db, context.getString(R.string.getStorPrice), params[9], params[9], params[2],
						params[1], params[3], params[4])) {
					break;
				}
			} else if (code.contains("00025")) {
				if (applyPriceQuery(db, context.getString(R.string.getDeptPrice), params[9], params[9], params[2],
						params[1], params[3], params[11])) {
					break;
				}
			} else if (code.contains("00009")) {
				if (applyPriceQuery(db, context.getString(R.string.getUnitLogPrice), params[2], params[1], params[3],
						params[9])) {
					break;
				}
			} else if (code.contains("00010")) {
				if (applyPriceQuery(db, context.getString(R.string.getStockLogPrice), params[4], params[1], params[3],
						params[9])) {
					break;
				}
			} else if (code.contains("00026")) {
				if (applyPriceQuery(db, context.getString(R.string.getDefaultPrice), params[9], params[1], params[3])) {
					break;
				}
			} else if (code.contains("00023")) {
				if (applyPriceQuery(db, context.getString(R.string.getQuotePrice), params[2], params[1], params[3],
						params[7], params[7])) {
					break;
				}
			}
			cursor.moveToNext();
		}
	}

	/**
	 * Reads only the first row. When that row's unit price is positive, copies 单价 and 税率 and
	 * returns true. A discount already in the result is kept and applied to the new price;
	 * otherwise the row's discount is taken.
	 */
	private boolean applyPriceQuery(SQLiteDatabase db, String sql, String... sqlParams) {
		boolean result = false;
		Cursor cursor = db.rawQuery(sql, sqlParams);
		if (cursor.moveToFirst()) {
			Map<String, String> map = new HashMap<>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
			if (!map.containsKey("折扣单价")) {
				// Derived when the query lacks it: 单价 12.5 with 折扣 80 gives 10, at
				// BillUtils.amountScale decimals.
				map.put("折扣单价", CommonUtil.toBigDecimal(map.get("单价"))
						.multiply(CommonUtil.toBigDecimal(map.get("折扣")))
						.divide(BigDecimal.valueOf(100), BillUtils.amountScale, BigDecimal.ROUND_HALF_UP).toString());
			}
			if (CommonUtil.toBigDecimal(map.get("单价")).compareTo(BigDecimal.ZERO) > 0) {
				this.result.put("单价", map.get("单价"));
				this.result.put("税率", map.get("税率"));
				if (CommonUtil.toBigDecimal(this.result.get("折扣")).doubleValue() > 0) {
					// 4 is BigDecimal.ROUND_HALF_UP, and the result keeps the scale of the
					// product.
					this.result.put("折扣单价",
							CommonUtil.toBigDecimal(this.result.get("单价"))
									.multiply(CommonUtil.toBigDecimal(this.result.get("折扣")))
									.divide(BigDecimal.valueOf(100), 4).toString());
				} else {
					this.result.put("折扣", map.get("折扣"));
					this.result.put("折扣单价", map.get("折扣单价"));
				}
				result = true;
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * 获取商品价格信息(成本单价，单价，折扣单价，折扣，税率，特价)
	 */
	public Map<String, String> getPriceInfo(String[] param, SQLiteDatabase db) {
		// Order types 7 and 1002 first try bs94 with 15 in its eight repeated argument slots.
		if ("7".equals(param[0]) || "1002".equals(param[0])) {
			applyPriceQuery(db, context.getString(R.string.bs94), param[8], "15", "15", "15", "15", param[8], "15",
					"15", "15", "15", param[10], param[1], param[3]);
		}
		Cursor cursor = db.rawQuery(context.getString(R.string.getStockCosPrice),
				new String[] { param[4], param[1], param[3], param[13], param[13] });
		BigDecimal totalQty = CommonUtil.toBigDecimal(param[12]);
		String costPrice = "";
		if (cursor.moveToFirst()) {
			boolean exceedRepo = totalQty.compareTo(BigDecimal.ZERO) == 0;
			BigDecimal totalPrice = BigDecimal.ZERO;
			BigDecimal accQty = BigDecimal.ZERO;
			// The needed quantity is the line quantity times column 4 of the first row; a zero
			// line quantity takes the averaging branch.
			BigDecimal requiredQty = totalQty
					.multiply(new BigDecimal(cursor.getString(4)));
			// When column 3 of the first row is 1, rows are taken in order until their quantity
			// covers the need. The excess of the last row, priced at its column 2, is subtracted.
			// Example: need 5, rows (30, 3, 10) and (40, 4, 10) give 70 less 2 × 10 = 50, so the
			// cost is 10.
			if (!exceedRepo && cursor.getDouble(3) == 1d) {
				while (true) {
					if (cursor.isAfterLast()) {
						costPrice = "";
						break;
					}
					accQty = accQty.add(new BigDecimal(cursor.getString(1)));
					totalPrice = totalPrice.add(new BigDecimal(cursor.getString(0)));
					if (accQty.compareTo(requiredQty) < 0) {
						cursor.moveToNext();
						continue;
					}
					totalPrice = totalPrice.subtract(new BigDecimal(cursor.getString(2))
							.multiply(accQty.subtract(requiredQty)));
					costPrice = totalPrice.divide(requiredQty, 8, RoundingMode.HALF_UP).toString();
					break;
				}
                // The rows ran out before covering the need, so the rows taken are averaged: 30
                // over 3 gives 10.
                if (accQty.compareTo(requiredQty) < 0) {
					costPrice = totalPrice.divide(accQty, 8, RoundingMode.HALF_UP).toString();
				}
			} else {
				// Otherwise the cost is total amount over total quantity; a zero quantity leaves
				// the cost empty.
				while (!cursor.isAfterLast()) {
					totalPrice = totalPrice.add(new BigDecimal(cursor.getString(0)));
					accQty = accQty.add(new BigDecimal(cursor.getString(1)));
					cursor.moveToNext();
				}
				costPrice = accQty.compareTo(BigDecimal.ZERO) != 0
						? totalPrice.divide(accQty, 8, RoundingMode.HALF_UP).toString()
						: "";
			}
			cursor.close();
		}
		this.result.put("成本单价", costPrice);

        // 特价
		if ("1".equals(param[0])) {
			// Type 1 checks special prices. The first row with a positive first column has all its
			// columns copied into the result, which can replace unit price and discount.
			cursor = db.rawQuery(context.getResources().getString(R.string.getBsTjPrice),
					new String[] { param[10], param[10], param[1], param[3], BillUtils.currentWeekKey(), param[2],
							param[4] });
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (cursor.getDouble(0) > 0) {
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							result.put(cursor.getColumnName(i), cursor.getString(i));
						}
						break;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		if (CommonUtil.toBigDecimal(this.result.get("单价")).doubleValue() == 0d) {
			// Member price is tried for types 1 and 4 when param[10] is set; the first row is
			// copied whole, even when its price is zero.
			if (("1".equals(param[0]) || "4".equals(param[0])) && !BillUtils.isEmptyValue(param[10])) {
				cursor = db.rawQuery(context.getResources().getString(R.string.getVipGoodsPrice),
						new String[] { param[10], param[1], param[1], param[3], param[10], param[1], param[3] });
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						result.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				cursor.close();
			}
		}
		// A param[6] other than "0" tries bs94 with that value; otherwise the configured price
		// rules are tried.
		if (!"0".equals(param[6]) && CommonUtil.toBigDecimal(this.result.get("单价")).doubleValue() == 0d) {
			applyPriceQuery(db, context.getString(R.string.bs94), param[8], param[6], param[6], param[6],
					param[6], param[8], param[6], param[6], param[6], param[6], param[10], param[1], param[3]);
		} else if (this.result.isEmpty() || CommonUtil.toBigDecimal(this.result.get("单价")).doubleValue() == 0d) {
			// 按单价设置编号的匹配规则依次查询价格
			cursor = db.rawQuery(context.getString(R.string.getPriceSet), new String[] { param[9] });
			if (cursor.moveToFirst()) {
				applyPriceSet(db, cursor, param);
			}
			cursor.close();
		}

		if (this.result.isEmpty() || CommonUtil.toBigDecimal(this.result.get("单价")).doubleValue() == 0d) {// 未取到单价时归0
			this.result.put("单价", "0");
			this.result.put("折扣单价", "0");
		}
		// A missing or zero discount becomes 100, so the discounted price equals the unit price.
		if (!this.result.containsKey("折扣") || CommonUtil.toBigDecimal(this.result.get("折扣")).doubleValue() == 0d) {
			this.result.put("折扣", "100");
			this.result.put("折扣单价",
					CommonUtil.toBigDecimal(this.result.get("单价"))
							.multiply(CommonUtil.toBigDecimal(this.result.get("折扣")))
							.divide(BigDecimal.valueOf(100), 4).toString());
		}

		if (this.result.get("税率") == null) {
			cursor = db.rawQuery(context.getString(R.string.getProductTax),
					new String[] { param[9], param[1], param[3] });
			if (cursor.moveToFirst()) {
				this.result.put(cursor.getColumnName(0), cursor.getString(0));
			} else {
				this.result.put("税率", "0");
			}
			cursor.close();
		}

		if (!this.result.containsKey("特价")){
			this.result.put("特价", "");
		}
		// A cost still zero or below after the stock query is replaced by computeCostPrice's
		// result.
		if (CommonUtil.toBigDecimal(this.result.get("成本单价")).doubleValue() <= 0) {
			computeCostPrice(param, db);
		}

		return result;
	}
}
