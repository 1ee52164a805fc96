/*
 * Collects static helpers for bill (order) documents: name-to-code tables for order types, server
 * request URLs, parameter quoting, line recalculation, pre-submit validation and saving a Bundle
 * to a file and reading it back. All URL and text builders share one StringBuilder, urlBuilder,
 * and each one locks on it, clears it and returns a snapshot. getUrlString's default branch relies
 * on this: it calls buildCallUrl and then quoteParams while holding the same reentrant lock, so
 * the query keeps growing in the buffer between the two calls. validateOrder checks the header
 * fields of an order Bundle and then passes each goods list to validateItems. It signals every
 * failure by throwing IllegalArgumentException with a message the user can read.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.fensatra.t1fx.activity.BaseApplication;

import app.order.OrderData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class BillUtils {
    /**
     * Formats Date parameters as yyyy-MM-dd in quoteParamsFrom; there the shared instance is only
     * used while the urlBuilder lock is held.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Decimal places for unit prices: recalcLine and validateItems round the discounted unit price
     * to this scale, and recalcLine also scales the cost unit price with it.
     */
    public static int amountScale = 2;
    public static int quantityScale = 2;
    /**
     * Decimal places for line totals (金额, 折后金额, 成本金额) written by recalcLine.
     */
    public static int moneyScale = 4;
    public static int ratioScale = 2;
    public static int countScale = 2;
    public static int pointScale = 2;
    /**
     * Discounts are stored as percentages, so a price is multiplied by the discount and divided by
     * this value: a discount of 85 turns 10 into 8.5.
     */
    public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Indexed Sunday-first, so Calendar.DAY_OF_WEEK minus one gives the index, the same offset
     * that currentWeekKey uses.
     */
    static final String[] weekNames = {"日", "一", "二", "三", "四", "五", "六"};
    public static Bundle cachedBundle = null;
    /**
     * Maps a Chinese order-type name to its numeric type id. Several names share one id (three
     * names map to 1), so the reverse lookup in getOrderTypeName cannot be a plain inverse.
     */
    private static final Map<String, Integer> orderTypeCodes;
    /**
     * Scratch buffer shared by every URL and text builder here. Callers must hold its monitor from
     * the clear to the final toString, because any other builder clears it.
     */
    private static final StringBuilder urlBuilder;
    /**
     * Filled lazily by getOrderTypeNames; it stays empty until the first call.
     */
    private static final LinkedHashMap<String, String> orderTypeNames;

    static {
        // The map is fully built before it is wrapped, so the unmodifiable view never sees a
        // partly filled table.
        Map<String, Integer> builtMap = buildOrderTypeMap();
        orderTypeCodes = Collections.unmodifiableMap(builtMap);
        urlBuilder = new StringBuilder();
        orderTypeNames = new LinkedHashMap<>();
    }

    /**
     * Insertion order matters: a LinkedHashMap keeps it, so getOrderTypeName returns the first
     * name entered for a shared id. Id 1 resolves to "销售单", not "销售单验货" or "销售验货单". "全部" with -1
     * is always the first entry during iteration.
     */
    private static Map<String, Integer> buildOrderTypeMap() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("全部", -1);

        map.put("进货单", 0);
        map.put("进货退货单", 3);
        map.put("进货订单", 5);
        map.put("进货换货单", 61);

        map.put("销售单", 1);
        map.put("销售单验货", 1);
        map.put("销售退货单", 4);
        map.put("销售订单", 6);
        map.put("销售换货单", 14);

        map.put("付款单", 100);
        map.put("收款单", 101);
        map.put("盘点采集单", 1002);
        map.put("现金费用单", 102);
        map.put("一般费用单", 103);
        map.put("其它收入单", 104);
        map.put("内部转款单", 105);
        map.put("固定资产购买单", 106);
        map.put("固定资产折旧单", 107);
        map.put("固定资产变卖单", 108);
        map.put("应收款增加", 109);
        map.put("应收款减少", 110);
        map.put("应付款增加", 111);
        map.put("应付款减少", 112);
        map.put("资金增加", 113);
        map.put("资金减少", 114);
        map.put("待摊费用发生单", 115);
        map.put("待摊费用摊销单", 116);
        map.put("会计凭证", 117);

        map.put("库存成本调价单", 2);
        map.put("同价调拨单", 7);
        map.put("变价调拨单", 8);
        map.put("报损单", 9);
        map.put("报溢单", 10);
        map.put("赠送单", 11);
        map.put("获赠单", 12);
        map.put("拆装单", 13);
        map.put("盘点单", 67);
        map.put("其它入库单", 17);
        map.put("其它出库单", 18);

        map.put("经销商订单", 118);
        map.put("要货单", 119);
        map.put("配货单", 120);
        map.put("经销商库存销量上报单", 121);
        map.put("特价促销单", 122);
        map.put("赠品促销单", 123);
        map.put("打折促销单", 124);
        map.put("让利促销单", 125);
        map.put("组合促销单", 126);
        map.put("零售单", 127);
        map.put("预收款单", 128);
        map.put("预付款单", 129);
        map.put("报价单", 19);
        map.put("询价单", 15);
        map.put("采购费用分摊单", 130);
        map.put("销售费用分摊单", 131);

        map.put("进货发票", 132);
        map.put("销售发票", 133);
        map.put("分量验货单", 1003);
        map.put("销售验货单", 1);

        return map;
    }

    /**
     * On the first call (map still empty) it loads 30 short-code to display-name pairs, then adds
     * each pair reversed, so one map answers both directions. "jhd" gives "进货单" and "进货单" gives
     * "jhd". All codes are ASCII and all names are distinct Chinese text, so no key collides and
     * the map ends with 60 entries. Later calls skip the fill because the size is no longer zero.
     */
    public static LinkedHashMap<String, String> getOrderTypeNames() {
        if (orderTypeNames.size() == 0) {
            orderTypeNames.put("ddjh", "进货订单");
            orderTypeNames.put("ddxs", "销售订单");
            orderTypeNames.put("jhd", "进货单");
            orderTypeNames.put("ywxs", "销售单");
            orderTypeNames.put("jhthd", "进货退货单");
            orderTypeNames.put("ywxsth", "销售退货单");
            orderTypeNames.put("ywxshh", "销售换货单");
            orderTypeNames.put("ywtjdb", "同价调拨单");
            orderTypeNames.put("skd", "收款单");
            orderTypeNames.put("fkd", "付款单");
            orderTypeNames.put("xjfyd", "现金费用单");
            orderTypeNames.put("ybfyd", "一般费用单");
            orderTypeNames.put("pdcjd", "盘点采集单");
            orderTypeNames.put("sh", "审核");
            orderTypeNames.put("kc", "实时库存查询");
            orderTypeNames.put("dd", "订单查询");
            orderTypeNames.put("yw", "业务单据查询");
            orderTypeNames.put("kh", "往来单位管理");
            orderTypeNames.put("sp", "商品管理");
            orderTypeNames.put("yj", "预警");
            orderTypeNames.put("vip", "会员卡查询");
            orderTypeNames.put("xs", "销售明细查询");
            orderTypeNames.put("ph", "排行榜");
            orderTypeNames.put("bb", "报表中心");
            orderTypeNames.put("rb", "日报");
            orderTypeNames.put("xsdyh", "销售验货单");
            orderTypeNames.put("flyhd", "分量验货单");
            orderTypeNames.put("xsddzxqk", "销售订单执行表");
            orderTypeNames.put("xsddqcgzb", "销售订单跟踪表");
            orderTypeNames.put("lx", "离线单据");

            // Also allow lookups from display name back to code.
            Map<String, String> reverseMap = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : orderTypeNames.entrySet()) {
                reverseMap.put(entry.getValue(), entry.getKey());
            }
            orderTypeNames.putAll(reverseMap);
        }
        return orderTypeNames;
    }

    /**
     * True for ids 100 to 103, which orderTypeCodes names 付款单, 收款单, 现金费用单 and 一般费用单; every other
     * id gives false.
     */
    public static boolean isPaymentType(int orderTypeId) {
        switch (orderTypeId) {
            case 101:
            case 100:
            case 102:
            case 103:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for ids 5 and 6 (进货订单 and 销售订单 in orderTypeCodes). validateItems uses it to skip
     * serial and storage-slot checks for these types.
     */
    public static boolean isOrderCode(int orderTypeId) {
        return orderTypeId == 5 || orderTypeId == 6;
    }

    /**
     * A line counts as serial-managed when either the 序列号管理ID field or the SN_Syb field parses
     * above zero, and the order type is not 5 or 6.
     */
    public static boolean hasSerialManage(Map<String, String> detail, int orderTypeId) {
        return (CommonUtil.toIntOrZero(detail.get("序列号管理ID")) > 0
                || CommonUtil.toIntOrZero(detail.get("SN_Syb")) > 0) && !isOrderCode(orderTypeId);
    }

    /**
     * Narrower than hasSerialManage: one of the two serial fields must equal exactly 2.
     */
    public static boolean hasSerialManageOnly(Map<String, String> detail, int orderTypeId) {
        return (CommonUtil.toIntOrZero(detail.get("序列号管理ID")) == 2
                || CommonUtil.toIntOrZero(detail.get("SN_Syb")) == 2) && !isOrderCode(orderTypeId);
    }

    /**
     * Null, empty values and anything numerically zero all give the string "0". For example 0.00
     * and "" both give "0", while 12.5 is passed to formatDecimal with 8 decimal places.
     */
    public static Object formatAmount(Object value) {
        if (value == null || isEmptyValue(value) || CommonUtil.toBigDecimal(value).doubleValue() == 0.0) {
            return "0";
        }
        return CommonUtil.formatDecimal(value, 8);
    }

    /**
     * Produces <base>/Imge.api?UID=<uid>/<zt>&Prod=<code>; the product code is appended as given.
     */
    public static String imageUrl(String productCode) {
        synchronized (urlBuilder) {
            urlBuilder.delete(0, urlBuilder.length());
            urlBuilder.append(BaseApplication.getBaseUrl());
            urlBuilder.append("/Imge.api");
            urlBuilder.append("?UID=");
            urlBuilder.append(BaseApplication.getUid());
            urlBuilder.append("/");
            urlBuilder.append(BaseApplication.getZtName());
            urlBuilder.append("&Prod=");
            urlBuilder.append(productCode);
            return urlBuilder.toString();
        }
    }

    /**
     * Returns a six-element list with fixed values 12, 0, 0, 0 at indexes 0 to 3, the given data
     * at index 4 and the effective user id at index 5.
     */
    @Deprecated
    public static List<Object> buildLegacyList(String data) {
        List<Object> result = new ArrayList<>();
        result.add(12);
        result.add(0);
        result.add(0);
        result.add(0);
        result.add(data);
        result.add(BaseApplication.getEffectiveUserId());
        return result;
    }

    /**
     * Produces <base>/<endpoint>?UID=<uid>[X<pt>]/<zt>&Call=<param>. The X<pt> part is added only
     * when a pt code exists and demo mode is off. The text stays in urlBuilder after return, which
     * getUrlString relies on to append further parameters.
     */
    public static String buildCallUrl(String endpoint, Object param) {
        synchronized (urlBuilder) {
            urlBuilder.delete(0, urlBuilder.length());
            urlBuilder.append(BaseApplication.getBaseUrl());
            urlBuilder.append("/");
            urlBuilder.append(endpoint);
            urlBuilder.append("?UID=");
            urlBuilder.append(BaseApplication.getUid());
            if (!isEmptyValue(BaseApplication.getPtCode()) && !BaseApplication.isDemoMode()) {
                urlBuilder.append("X");
                urlBuilder.append(BaseApplication.getPtCode());
            }
            urlBuilder.append("/");
            urlBuilder.append(BaseApplication.getZtName());
            urlBuilder.append("&Call=");
            urlBuilder.append(param);
            return urlBuilder.toString();
        }
    }

    /**
     * Produces <base>/ZTlist.api?UID=<uid>&TEL=<tel> from the arguments rather than from the
     * stored uid.
     */
    public static String buildZtListUrl(String uid, String tel) {
        synchronized (urlBuilder) {
            urlBuilder.delete(0, urlBuilder.length());
            urlBuilder.append(BaseApplication.getBaseUrl());
            urlBuilder.append("/ZTlist.api?UID=");
            urlBuilder.append(uid);
            urlBuilder.append("&TEL=");
            urlBuilder.append(tel);
            return urlBuilder.toString();
        }
    }

    @SafeVarargs
    public static <E extends Serializable> String concatSerializables(E... items) {
        synchronized (urlBuilder) {
            urlBuilder.delete(0, urlBuilder.length());
            if (items != null) {
                for (Serializable item : items) {
                    if (item != null) {
                        urlBuilder.append(item);
                    } else {
                        urlBuilder.append("");
                    }
                }
            }
            return urlBuilder.toString();
        }
    }

    @SafeVarargs
    private static <T> String buildPasswordUrl(T... params) {
        synchronized (urlBuilder) {
            urlBuilder.delete(0, urlBuilder.length());
            urlBuilder.append(BaseApplication.getBaseUrl());
            urlBuilder.append("/PassWord.api");
            urlBuilder.append("?UID=");
            urlBuilder.append(BaseApplication.getUid());
            urlBuilder.append("/");
            urlBuilder.append(BaseApplication.getZtName());
            urlBuilder.append("&PassWord=");
            // Both params[0] and params[1] must be present, and both are URL-encoded. UTF-8 is
            // always supported by Java, so the catch branch leaves raw values only in theory.
            String stored = params[0].toString();
            String encoded = params[1].toString();
            try {
                stored = URLEncoder.encode(stored, "utf-8");
                encoded = URLEncoder.encode(encoded, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            urlBuilder.append(stored);
            urlBuilder.append("&PassCode=");
            urlBuilder.append(encoded);
            return urlBuilder.toString();
        }
    }

    /** Joins the values as text, null giving "" (the request URL builder is getUrlString). */
    public static String buildRequestUrl(Object... items) {
        // Uses a local builder, so it neither takes the urlBuilder lock nor disturbs a build in
        // progress.
        StringBuilder text = new StringBuilder();
        for (Object item : items == null ? new Object[0] : items) text.append(item == null ? "" : item);
        return text.toString();
    }

    /**
     * params[0] selects the kind of URL. "ztlist" needs uid and tel at indexes 1 and 2, "password"
     * needs two values, and "checkadd" needs a host at index 1. Any other value is a Data.api call
     * id. For example ("5", "abc", 3) yields
     * <base>/Data.api?UID=<uid>/<zt>&Call=5&Param=%27abc%27,3. A null or empty array yields "".
     */
    public static String getUrlString(Object... params) {
        String result = "";
        if (params == null || params.length == 0) {
            return result;
        }
        switch (String.valueOf(params[0])) {
            case "ztlist":
                result = buildZtListUrl(String.valueOf(params[1]), String.valueOf(params[2]));
                break;
            case "outtime":
                result = concatSerializables(
                        BaseApplication.getBaseUrl(), "/Info.api?UID=", BaseApplication.getUid());
                break;
            case "password":
                result = buildPasswordUrl(String.valueOf(params[1]), String.valueOf(params[2]));
                break;
            case "checkadd":
                result = concatSerializables("http://" + params[1] + "/Test.api");
                break;
            default:
                // The lock is held across buildCallUrl and quoteParams because the URL is
                // assembled in urlBuilder across both calls. Java monitors are reentrant, so their
                // own synchronized blocks do not block this thread.
                synchronized (urlBuilder) {
                    buildCallUrl("Data.api", params[0].toString());
                    urlBuilder.append("&Param=");
                    quoteParams(params);
                    result = urlBuilder.toString();
                    break;
                }
        }
        return result;
    }

    public static String quoteParams(Object... params) {
        // Starts at index 1 because index 0 holds the call id; quoteParamsFrom still reads index 0
        // to detect call 94.
        return quoteParamsFrom(1, params);
    }

    // Doubles single quotes and percent-encodes the value.
    private static String urlEncode(String text) {
        try {
            // URLEncoder encodes a space as "+", so it is changed to %20. O'Neil x becomes O''Neil
            // x and then O%27%27Neil%20x.
            text = URLEncoder.encode(text.replace("'", "''"), "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Appends comma-separated values after any text already in urlBuilder and returns only the
     * appended part. Strings are wrapped in %27 and encoded, Dates are formatted with dateFormat,
     * null becomes %27%27, Numbers go in raw, and other objects are quoted by their toString
     * without encoding. For example (x, "a", null, 2) from index 1 gives %27a%27,%27%27,2.
     */
    public static String quoteParamsFrom(int startIndex, Object[] params) {
        synchronized (urlBuilder) {
            // The start position lets the return value exclude the URL prefix written earlier by
            // buildCallUrl.
            int initialLength = urlBuilder.length();
            // Call 94 takes the current week key as an extra argument at index 13.
            if ("94".equals(String.valueOf(params[0]))) {
                // Needs at least 13 incoming elements. With 15 elements, indexes 0 to 12 are kept,
                // the week key goes to 13, and the old 13 and 14 move to 14 and 15. Only the local
                // params reference is replaced; the caller's array is not changed.
                Object[] expanded = new Object[params.length + 1];
                System.arraycopy(params, 0, expanded, 0, 13);
                expanded[13] = currentWeekKey();
                System.arraycopy(params, 13, expanded, 14, expanded.length - 14);
                params = expanded;
            }
            for (int i = startIndex; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof String) {
                    urlBuilder.append("%27");
                    urlBuilder.append(urlEncode(param.toString()));
                    urlBuilder.append("%27,");
                } else if (param instanceof Date) {
                    urlBuilder.append("%27");
                    urlBuilder.append(dateFormat.format((Date) param));
                    urlBuilder.append("%27,");
                } else if (param == null) {
                    urlBuilder.append("%27%27,");
                } else if (param instanceof Number) {
                    urlBuilder.append(param.toString());
                    urlBuilder.append(",");
                } else {
                    urlBuilder.append("%27");
                    urlBuilder.append(param.toString());
                    urlBuilder.append("%27,");
                }
            }
            // Removes the trailing comma left by the last value.
            if (params.length > 1) {
                urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            }
            return urlBuilder.substring(initialLength, urlBuilder.length());
        }
    }

    /**
     * Linear scan in insertion order, so for a shared id it returns the earliest name, and an
     * unknown id returns null. The comparison unboxes the Integer, so it compares numbers, not
     * references.
     */
    public static String getOrderTypeName(int code) {
        for (Map.Entry<String, Integer> entry : orderTypeCodes.entrySet()) {
            if (entry.getValue() == code) return entry.getKey();
        }
        return null;
    }

    /**
     * Every item must have a value under keyword. Items whose value contains flagValue get out_hw
     * from 货位管理名称2 and are swapped toward the front; the rest get in_hw from 货位管理名称. A flag is "1"
     * when the name equals "已启用货位管理" and null otherwise. Matches end up at the front in encounter
     * order. [A(no), B(yes), C(no), D(yes)] becomes [B, D, C, A]. The same list is changed in
     * place and returned.
     */
    public static List<Map<String, String>> markWarehouseFlags(List<Map<String, String>> items,
            String keyword, String flagValue) {
        int idx = 0;
        int swapIdx = 0;
        for (Map<String, String> item : items) {
            if (item.get(keyword).contains(flagValue)) {
                String label;
                if ("已启用货位管理".equals(item.get("货位管理名称2"))) {
                    label = "1";
                } else {
                    label = null;
                }
                item.put("out_hw", label);
                // idx is the next front slot and swapIdx is the current position. The element
                // swapped back has already been visited, so the for-each still reaches each item
                // exactly once; swap only sets elements, so an ArrayList iterator is not
                // invalidated.
                Collections.swap(items, idx, swapIdx);
                idx++;
            } else {
                String label;
                if ("已启用货位管理".equals(item.get("货位管理名称"))) {
                    label = "1";
                } else {
                    label = null;
                }
                item.put("in_hw", label);
            }
            swapIdx++;
        }
        return items;
    }

    /**
     * Builds a week key from BaseApplication's custom date. The digits before the last one are the
     * week of the month, counted with weeks starting on the weekday of the month's first day. The
     * last digit is the weekday, 0 for Sunday. If the 1st is a Wednesday and the date is Friday
     * the 10th, days 1–7 form week 1 and 8–14 week 2, so the key is "2" + 5 = "25".
     */
    static String currentWeekKey() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.setTimeInMillis(BaseApplication.getCustomDate().getTime());
        // Moves to day 1 of the same month only so that its weekday can be read on the next line.
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), 1);
        // A first week that starts on the 1st is a full 7 days, so minimalDaysInFirstWeek cannot
        // shift the numbering.
        calendar.setFirstDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        // Restores the actual date before the fields are read; the week start chosen above stays
        // in force.
        calendar.setTimeInMillis(BaseApplication.getCustomDate().getTime());
        return String.valueOf(calendar.get(Calendar.WEEK_OF_MONTH))
                + (calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /**
     * The returned map is the unmodifiable view, so callers that try to put into it get
     * UnsupportedOperationException.
     */
    public static Map<String, Integer> getOrderTypeCodes() {
        return orderTypeCodes;
    }

    /**
     * Null is empty. Collections, CharSequences, Maps, Bundles and ParcelableLists are empty when
     * they hold nothing, Numbers when they equal zero (0 and 0.0, though not the string "0"),
     * object arrays when they have length 0, and Files when they do not exist. Any other object is
     * never empty.
     */
    public static <T> boolean isEmptyValue(T value) {
        if (value != null) {
            if (value instanceof Collection) {
                return ((Collection) value).isEmpty();
            }
            if (value instanceof CharSequence) {
                return ((CharSequence) value).length() == 0;
            }
            if (value instanceof Map) {
                return ((Map) value).isEmpty();
            }
            if (value instanceof Bundle) {
                return ((Bundle) value).isEmpty();
            }
            if (value instanceof ParcelableList) {
                return ((ParcelableList) value).getItems().isEmpty();
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue() == 0.0;
            }
            if (value.getClass().isArray()) {
                return ((Object[]) value).length == 0;
            }
            if (value instanceof File) {
                return !((File) value).exists();
            }
            return false;
        }
        return true;
    }

    /**
     * Recomputes one line in place. For 单价 10, 数量 3 and 折扣 85, 折后单价 is 8.5 at amountScale, 金额 is
     * 30, 折后金额 is 25.5 and 成本金额 is 成本单价 × 换算率 × 3. When checkValueRange flags the quantity, it is
     * reset to 0 and serials are cleared before the totals, so the totals become zero.
     */
    public static void recalcLine(Map<String, String> item, Context context) {
        BigDecimal unitPrice = CommonUtil.toBigDecimal(item.get("单价"));
        BigDecimal qty = CommonUtil.toBigDecimal(item.get("数量"));
        if (CommonUtil.checkValueRange(qty, context, true)) {
            item.put("数量", "0");
            item.put("序列号", "");
            qty = BigDecimal.ZERO;
        }
        // 成本价 is copied into 成本单价 only when 成本单价 is not positive, so an existing cost unit price
        // is kept.
        if (CommonUtil.toBigDecimal(item.get("成本价")).doubleValue() > 0.0
                && CommonUtil.toBigDecimal(item.get("成本单价")).doubleValue() <= 0.0) {
            item.put("成本单价", item.get("成本价"));
        }
        BigDecimal discount = CommonUtil.toBigDecimal(item.get("折扣"));
        item.put("折后单价", CommonUtil.formatDecimal(
                unitPrice.multiply(discount).divide(HUNDRED, 8, RoundingMode.HALF_UP), amountScale));
        // The discounted price is read back from the formatted string, so the totals use the
        // rounded price rather than the 8-place intermediate.
        BigDecimal discountedPrice = CommonUtil.toBigDecimal(item.get("折后单价"));
        item.put("金额", CommonUtil.formatDecimal(unitPrice.multiply(qty), moneyScale));
        item.put("折后金额", CommonUtil.formatDecimal(
                discountedPrice.multiply(qty), moneyScale));
        item.put("成本金额", CommonUtil.formatDecimal(
                CommonUtil.toBigDecimalScaled(item.get("成本单价"), amountScale)
                        .multiply(CommonUtil.toBigDecimal(item.get("换算率")))
                        .multiply(qty),
                moneyScale));
        // When the discounted total is flagged, quantity, serials, 金额 and 折后金额 are zeroed; 成本金额
        // keeps its value.
        if (CommonUtil.checkValueRange(item.get("折后金额"), context, true)) {
            item.put("数量", "0");
            item.put("序列号", "");
            item.put("金额", "0");
            item.put("折后金额", "0");
        }
    }

    /**
     * Returns true or throws IllegalArgumentException with a user-facing message; no path returns
     * false. First it loads list1 and list2 from ParcelableList values and sorts them. Then it
     * checks the header ids, warehouses, discount and precision limits, payment amounts against
     * the net total, and type-14 exchange signs. Finally it checks each line in validateItems.
     * With "delete" set it returns right after the sorting, and the sorting and strict-mode
     * changes have already happened.
     */
    public static boolean validateOrder(Bundle bundle) {
        int orderTypeId = CommonUtil.toIntOrZero(bundle.get("ordertypeid"));
        List<Map<String, String>> accountList1 = Collections.emptyList();
        List<Map<String, String>> accountList2 = Collections.emptyList();
        boolean fromSubmit = bundle.getBoolean("submit", false);
        Parcelable parcelable = bundle.getParcelable("list1");
        // Reversed, so lists sort by ListID from highest to lowest, and lines marked negative by
        // strict mode come last.
        Comparator<Map<String, String>> listIdComparator = Collections.reverseOrder(new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                return CommonUtil.toIntOrZero(o1.get("ListID")) - CommonUtil.toIntOrZero(o2.get("ListID"));
            }
        });

        if (parcelable instanceof ParcelableList) {
            accountList1 = ((ParcelableList) parcelable).getItems();

            // In strict submit mode, lines without quantity are dropped or marked with a negative ListID.
            if (bundle.getBoolean("strictly", false) && fromSubmit) {
                ListIterator<Map<String, String>> iter = accountList1.listIterator();
                while (iter.hasNext()) {
                    Map<String, String> entry = iter.next();
                    // A line qualifies when its quantity is zero, negative or missing. Lines with
                    // a ListID are replaced by a copy whose ListID is negative (7 and -7 both
                    // become -7), leaving the original map object unchanged. Lines without one are
                    // removed, so the list must support remove and set.
                    if (CommonUtil.toBigDecimal((Object) CommonUtil.toBigDecimal(entry.get("数量"))).doubleValue() <= 0.0) {
                        int listId = CommonUtil.toIntOrZero(entry.get("ListID"));
                        if (listId != 0) {
                            Map<String, String> copy = new HashMap<>(entry);
                            copy.put("ListID", String.valueOf(Math.abs(listId) * -1));
                            iter.set(copy);
                        } else {
                            iter.remove();
                        }
                    }
                }
            }
            Collections.sort(accountList1, listIdComparator);
        }

        Parcelable parcelable2 = bundle.getParcelable("list2");
        if (parcelable2 instanceof ParcelableList) {
            accountList2 = ((ParcelableList) parcelable2).getItems();
            Collections.sort(accountList2, listIdComparator);
        }

        // Deletion skips every remaining check.
        if (CommonUtil.isTrue(bundle.get("delete"))) {
            return true;
        }

        // summarizeSales returns the totals used below: totalmoney, totaldismoney, incTaxmoney,
        // and ishave, which, when negative, raises the "select goods" error.
        Map<String, BigDecimal> summary1 = CommonUtil.summarizeSales(accountList1);
        BigDecimal totalMoney = summary1.get("totalmoney");
        BigDecimal totalDiscounted = summary1.get("totaldismoney");
        BigDecimal creditAmount = summary1.get("incTaxmoney");

        if (isEmptyValue(bundle.get("orderno"))) {
            throw new IllegalArgumentException("单据编号不能为空！");
        }

        // Type 7 (同价调拨单 in orderTypeCodes) needs no partner or settlement unit.
        if (orderTypeId != 7 && CommonUtil.toIntOrZero(bundle.get("partnerid")) <= 0) {
            throw new IllegalArgumentException("请先选择往来单位！");
        }

        if (CommonUtil.toIntOrZero(bundle.get("staffid")) <= 0) {
            throw new IllegalArgumentException("请先选择经手人信息！");
        }

        if (CommonUtil.toIntOrZero(bundle.get("settleid")) <= 0 && orderTypeId != 7) {
            throw new IllegalArgumentException("请先选择结算单位！");
        }

        if (CommonUtil.toIntOrZero(bundle.get("departid")) <= 0) {
            throw new IllegalArgumentException("请选择部门信息！");
        }

        BigDecimal preferential = CommonUtil.toBigDecimal(bundle.get("preferential"));

        // Types 7 and 14 need both warehouses. For type 7 the two may be equal only when out_hw is
        // set, and validateItems then requires different slots per line.
        if (orderTypeId == 7 || orderTypeId == 14) {
            if (CommonUtil.toIntOrZero(bundle.get("outstockid")) <= 0) {
                throw new IllegalArgumentException("请先选择出库仓库！");
            }
            if (CommonUtil.toIntOrZero(bundle.get("storeid")) <= 0) {
                throw new IllegalArgumentException("请先选择入库仓库！");
            }
            if (orderTypeId == 7
                    && CommonUtil.toIntOrZero(bundle.get("outstockid")) == CommonUtil.toIntOrZero(bundle.get("storeid"))
                    && !CommonUtil.isTrue(bundle.get("out_hw"))) {
                throw new IllegalArgumentException("非启用货位仓库出入库不能相同！");
            }
        } else {
            // Types 6, 1 and 3 need an outgoing warehouse; every other type reaching here needs an
            // incoming one.
            if (orderTypeId == 6 || orderTypeId == 1 || orderTypeId == 3) {
                if (CommonUtil.toIntOrZero(bundle.get("outstockid")) <= 0) {
                    throw new IllegalArgumentException("请先选择出库仓库！");
                }
            } else {
                if (CommonUtil.toIntOrZero(bundle.get("storeid")) <= 0) {
                    throw new IllegalArgumentException("请先选择入库仓库！");
                }
            }

            Map cacheMap = PermissionLoader.getNumericValues();
            // The cap is read per type from the key "允许整单优惠" plus the id. A missing key gives
            // 1.0E9, which leaves the order-wide discount effectively unlimited. A present value
            // must be a Double for the cast to succeed.
            double maxDiscount = cacheMap.get("允许整单优惠" + orderTypeId) == null ? 1.0E9
                    : ((Double) cacheMap.get("允许整单优惠" + orderTypeId)).doubleValue();
            if (preferential.abs().doubleValue() != 0.0
                    && preferential.doubleValue() - maxDiscount > 0.0) {
                throw new IllegalArgumentException("优惠金额大于最大允许优惠！");
            }
            if (CommonUtil.exceedsPrecision(preferential)) {
                throw new IllegalArgumentException("优惠金额数值大于15位！");
            }
            if (CommonUtil.exceedsPrecision(totalDiscounted) || CommonUtil.exceedsPrecision(creditAmount)
                    || CommonUtil.exceedsPrecision(totalDiscounted)) {
                throw new IllegalArgumentException("总金额数值大于15位！");
            }
            // A positive payment requires at least one payment account in OrderData's second
            // account list.
            if (CommonUtil.toBigDecimal(bundle.get("paymoney")).doubleValue() > 0.0) {
                OrderData orderData = new OrderData(bundle);
                if (orderData.getAccountList2().isEmpty()) {
                    throw new IllegalArgumentException("有收付金额，收付账户不能为空！");
                }
            }
        }

        if (CommonUtil.exceedsPrecision(totalMoney)) {
            throw new IllegalArgumentException("总金额数值大于15位！");
        }

        // Point and card amounts are checked only for types 4 and 1.
        if (orderTypeId == 4 || orderTypeId == 1) {
            Object pointAmount = CommonUtil.toBigDecimal(bundle.get("pointmoney"));
            if (CommonUtil.exceedsPrecision((Comparable) pointAmount)) {
                throw new IllegalArgumentException("积分抵现金额数值大于15位！");
            }
            Object cardAmount = CommonUtil.toBigDecimal(bundle.get("cardpayvalue"));
            if (CommonUtil.exceedsPrecision((Comparable) cardAmount)) {
                throw new IllegalArgumentException("储值支付金额数值大于15位！");
            }
        }

        Parcelable cardParcelable = bundle.getParcelable("vipCard");
        // Without a ParcelableMap under "vipCard" the map stays empty, and the card and point
        // checks below are skipped.
        Map<String, String> vipCard = Collections.EMPTY_MAP;
        if (cardParcelable instanceof ParcelableMap) {
            vipCard = ((ParcelableMap) cardParcelable).getMap();
        }

        // On submit the net is totaldismoney minus the discount. Card, points and their sum must
        // each fit within it. With 100 discounted, 10 off, card 60 and points 35, each fits 90 but
        // the sum of 95 fails.
        if (fromSubmit && totalDiscounted.compareTo(preferential) < 0) {
            throw new IllegalArgumentException("优惠金额大于成交金额！");
        }
        if (fromSubmit && !vipCard.isEmpty() && CommonUtil.toBigDecimal(bundle.get("cardpayvalue")).compareTo(
                totalDiscounted.subtract(preferential)) > 0) {
            throw new IllegalArgumentException("储值支付金额大于成交金额！");
        }
        if (fromSubmit && !vipCard.isEmpty() && CommonUtil.toBigDecimal(bundle.get("pointmoney")).compareTo(
                totalDiscounted.subtract(preferential)) > 0) {
            throw new IllegalArgumentException("积分抵现金额大于成交金额！");
        }
        if (fromSubmit && !vipCard.isEmpty() && CommonUtil.toBigDecimal(bundle.get("cardpayvalue")).add(
                CommonUtil.toBigDecimal(bundle.get("pointmoney"))).compareTo(totalDiscounted.subtract(preferential)) > 0) {
            throw new IllegalArgumentException("储值卡支付金额+积分抵现金额大于成交金额！");
        }
        // For exchanges, list2 holds the goods going the other way, and its discounted total is
        // subtracted.
        if (orderTypeId == 14) {
            Map<String, BigDecimal> summary2 = CommonUtil.summarizeSales(accountList2);
            if (summary2.get("ishave").doubleValue() < 0.0
                    && summary1.get("ishave").doubleValue() < 0.0) {
                throw new IllegalArgumentException("出/入库商品不能同时为空！");
            }
            // The net amount and the payment must have the same sign.
            BigDecimal change = totalDiscounted.subtract(preferential).subtract(
                    CommonUtil.toBigDecimal(summary2.get("totaldismoney")))
                    .multiply(CommonUtil.toBigDecimal(bundle.get("paymoney")));
            // From here on totalDiscounted is the net of both lists, so the discount check below
            // compares against the exchange difference.
            totalDiscounted = totalDiscounted.subtract(CommonUtil.toBigDecimal(summary2.get("totaldismoney")));
            if (change.doubleValue() < 0.0) {
                throw new IllegalArgumentException("收款金额不能为" + ((CommonUtil.toBigDecimal(bundle.get("paymoney")).doubleValue() > 0.0) ? "正数" : "负数"));
            }
            if (summary1.get("ishave").doubleValue() < 0.0
                    && summary2.get("ishave").doubleValue() < 0.0) {
                throw new IllegalArgumentException("请先选择商品！");
            }
        } else if (summary1.get("ishave").doubleValue() < 0.0) {
            throw new IllegalArgumentException("请先选择商品！");
        }

        // The discount's absolute value may not exceed the (possibly net) discounted total. For 10
        // against 8 it throws; a zero discount is never checked.
        if (preferential.abs().doubleValue() != 0.0
                && preferential.abs().doubleValue() > totalDiscounted.doubleValue()) {
            throw new IllegalArgumentException("整单优惠金额大于成交金额！");
        }

        // list1 is checked as mode 0, and list2, only when not empty, as mode 1. The mode chooses
        // the slot flag for type 14, and only mode 0 runs serial checks.
        validateItems(accountList1, 0, fromSubmit, bundle);
        if (!isEmptyValue(accountList2)) {
            validateItems(accountList2, 1, fromSubmit, bundle);
        }

        return true;
    }

    /**
     * Throws on the first bad line. Lines with a negative ListID are skipped. The other lines are
     * checked for serial duplicates, quantity, price, the amount and discount arithmetic against
     * the stored values, 15-digit limits and storage-slot entry. The tolerances allow for
     * rounding: 1.0 on amounts and discounted price, 2.0 on the discounted total.
     */
    private static void validateItems(List<Map<String, String>> items, int mode, boolean fromSubmit, Bundle bundle) {
        Map cacheMap = PermissionLoader.getNumericValues();
        int orderTypeId = CommonUtil.toIntOrZero(bundle.get("ordertypeid"));
        // The minimum discount comes from the key "允许修改折扣" plus the type id. When the key is
        // missing it is 0, which no valid discount falls below.
        double maxDiscount = cacheMap.get("允许修改折扣" + orderTypeId) == null ? 0.0
                : ((Double) cacheMap.get("允许修改折扣" + orderTypeId)).doubleValue();
        // Type 14 uses out_hw for list1 and in_hw for list2. Types 6, 1 and 4 use out_hw; all
        // other types use in_hw.
        boolean warehouseFlag = orderTypeId == 14
                ? CommonUtil.isTrue(bundle.get(mode == 0 ? "out_hw" : "in_hw"))
                : CommonUtil.isTrue(bundle.get(orderTypeId != 6 && orderTypeId != 1 && orderTypeId != 4 ? "in_hw" : "out_hw"));
        int outId = CommonUtil.toIntOrZero(bundle.get("outstockid"));
        int storeId = CommonUtil.toIntOrZero(bundle.get("storeid"));
        // Maps each product id to the serials already seen in this list, so a serial repeated on a
        // later line of the same product is caught.
        SparseArray sparseArray = new SparseArray();

        for (Map<String, String> line : items) {
            if (CommonUtil.toIntOrZero(line.get("ListID")) < 0) {
                continue;
            }
            // Lines may carry the product name as 名称 or 商品名称; 名称 wins when present.
            String productName = line.containsKey("名称") ? line.get("名称") : line.get("商品名称");
            if (hasSerialManage(line, orderTypeId) && mode == 0) {
                int productId = CommonUtil.toIntOrZero(line.get("商品ID"));
                List<String> snList = (List) sparseArray.get(productId);
                if (snList == null) {
                    snList = new ArrayList<>();
                    sparseArray.put(productId, snList);
                }
                String rawSn = toStringOrEmpty(line.get("序列号"));
                if (!isEmptyValue(rawSn)) {
                    String[] snTokens = rawSn.split(",");
                    List<String> tokenList = Arrays.asList(snTokens);
                    for (String sn : snTokens) {
                        // Rejects a serial repeated within the line ("A,B,A") or already used by
                        // an earlier line of the same product.
                        if (snList.indexOf(sn) >= 0 || tokenList.indexOf(sn) != tokenList.lastIndexOf(sn)) {
                            throw new IllegalArgumentException(concatSerializables("商品", productName, "的序列号重复！"));
                        }
                    }
                    snList.addAll(Arrays.asList(snTokens));
                }
            }
            BigDecimal qty = CommonUtil.toBigDecimal(line.get("数量"));
            BigDecimal discount = CommonUtil.toBigDecimal(line.get("折扣"));
            BigDecimal unitPrice = CommonUtil.toBigDecimal(line.get("单价"));
            BigDecimal discountedPrice = CommonUtil.toBigDecimal(line.get("折后单价"));
            if (fromSubmit && qty.doubleValue() <= 0.0) {
                throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的数量不能为空或0！"));
            }
            if (CommonUtil.exceedsPrecision(qty)) {
                throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的数量数值大于15位！"));
            }
            // Non-gift lines need a positive price when the type is 5 or on submit; type 7 lines
            // are exempt.
            if (!CommonUtil.isTrue(line.get("赠品")) && (orderTypeId == 5 || fromSubmit) && unitPrice.doubleValue() <= 0.0 && orderTypeId != 7) {
                throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的价格不能为0或空！"));
            }
            if (CommonUtil.exceedsPrecision(unitPrice)) {
                throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的金额数值大于15位！"));
            }
            BigDecimal totalAmount = CommonUtil.toBigDecimal(line.get("金额"));
            if (CommonUtil.exceedsPrecision(totalAmount)) {
                throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的金额数值大于15位！"));
            }
            // 10 × 3 against a stored 30.8 passes, but against 31.5 it fails.
            if (unitPrice.multiply(qty).subtract(totalAmount).abs().doubleValue() > 1.0) {
                throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的金额发生异常！"));
            }
            if (!CommonUtil.isTrue(line.get("赠品"))) {
                // Gift lines skip every discount check. Other lines need a discount above 0 and at
                // most 10000.
                if (discount.doubleValue() <= 0.0 || discount.doubleValue() > 10000.0) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的折扣超出允许范围！"));
                }
                // With a permission minimum of 80, a discount of 75 fails on submit.
                if (fromSubmit && discount.doubleValue() < maxDiscount) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"不允许低于最低折扣" + maxDiscount));
                }
                if (fromSubmit && discountedPrice.doubleValue() <= 0.0 && orderTypeId != 7) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的折后单价不能为0或空！"));
                }
                if (discountedPrice.subtract(
                        unitPrice.multiply(discount).divide(HUNDRED, amountScale, 4)).abs().doubleValue() > 1.0) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的折后单价数据异常！"));
                }
                if (CommonUtil.exceedsPrecision(discountedPrice)) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的折后单价数值大于15位！"));
                }
                BigDecimal discountedTotal = CommonUtil.toBigDecimal(line.get("折后金额"));
                if (fromSubmit && discountedTotal.doubleValue() <= 0.0 && orderTypeId != 7) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的折后金额不能为0！"));
                }
                if (discountedPrice.multiply(qty).subtract(discountedTotal).abs().doubleValue() > 2.0) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的折后金额数据异常！"));
                }
                if (CommonUtil.exceedsPrecision(discountedTotal)) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"的折后金额数值大于15位！"));
                }
            }
            // Type 7 lines need an outgoing slot when out_hw is set and an incoming slot when
            // in_hw is set. When the warehouses match with out_hw, the two slots must differ. The
            // general warehouse checks below are then skipped.
            if (orderTypeId == 7) {
                if (CommonUtil.isTrue(bundle.get("out_hw"))
                        && CommonUtil.toIntOrZero(line.get("货位ID")) <= 0) {
                    throw new IllegalArgumentException(concatSerializables("请录入商品\"", productName, "\"的出库货位！"));
                }
                if (CommonUtil.isTrue(bundle.get("in_hw"))
                        && CommonUtil.toIntOrZero(line.get("货位ID1")) <= 0) {
                    throw new IllegalArgumentException(concatSerializables("请录入商品\"", productName, "\"的入库货位！"));
                }
                if (outId == storeId
                        && CommonUtil.isTrue(bundle.get("out_hw"))
                        && CommonUtil.toIntOrZero(line.get("货位ID1")) == CommonUtil.toIntOrZero(line.get("货位ID"))) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"，同仓库货位不能相同！"));
                }
                continue;
            }
            // Lines without a warehouse id, and all lines of types 5 and 6, only need a slot when
            // warehouseFlag is set, and types 5 and 6 never do.
            if (CommonUtil.toIntOrZero(line.get("仓库ID")) <= 0 || isOrderCode(orderTypeId)) {
                if (warehouseFlag && CommonUtil.toIntOrZero(line.get("货位ID")) <= 0
                        && !isOrderCode(orderTypeId)) {
                    throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"仓库必须录入货位信息！"));
                }
                continue;
            }
            // The line's own flag is out_hw or an enabled 货位管理名称. For types 5, 0 and 4, and for
            // list2 of type 14, the line's in_hw replaces it.
            boolean hasWarehouseMgmt = CommonUtil.isTrue(line.get("out_hw"))
                    || "已启用货位管理".equals(line.get("货位管理名称"));
            if (orderTypeId == 5 || orderTypeId == 0 || orderTypeId == 4
                    || orderTypeId == 14 && mode == 1) {
                hasWarehouseMgmt = CommonUtil.isTrue(line.get("in_hw"));
            }
            if (hasWarehouseMgmt && CommonUtil.toIntOrZero(line.get("货位ID")) <= 0) {
                throw new IllegalArgumentException(concatSerializables("商品\"", productName, "\"仓库必须录入货位信息！"));
            }
        }
    }

    /**
     * Counts comma-separated entries: "a,b,c" gives 3, "a,,b" gives 3, "a,b," gives 2 because
     * split drops trailing empty strings, and null or "" gives 0.
     */
    public static int countItems(String value) {
        return isEmptyValue((Object) value) ? 0 : toStringOrEmpty((Object) value).split(",").length;
    }

    /**
     * Replaces the target with the Bundle's raw Parcel bytes. It returns true only when writing
     * finished; any exception is printed and gives false. The Parcel is recycled and the stream
     * closed even when writing fails.
     */
    public static boolean writeBundleFile(File target, Bundle data) {
        boolean result = false;
        try {
            if (target.exists()) {
                target.delete();
            }
            FileOutputStream fos = new FileOutputStream(target);
            Parcel p = Parcel.obtain();
            try {
                data.writeToParcel(p, 0);
                fos.write(p.marshall());
                fos.flush();
            } finally {
                p.recycle();
                fos.close();
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the whole file in 256-byte chunks and rebuilds the Bundle with the application's class
     * loader, so its own parcelable types resolve. An IOException is printed and null is returned.
     */
    public static Bundle readBundleFile(File source) {
        Bundle bundle = null;
        try {
            FileInputStream fis = new FileInputStream(source);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int bytesRead;
            try {
                while ((bytesRead = fis.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            } finally {
                fis.close();
            }
            baos.close();
            byte[] data = baos.toByteArray();
            Parcel p = Parcel.obtain();
            p.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before reading.
            p.setDataPosition(0);
            bundle = p.readBundle(BaseApplication.class.getClassLoader());
            p.recycle();
            // Serialized lists and maps are rewrapped as their parcelable forms.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof Serializable) {
                    // Only ArrayList values and non-empty Maps are wrapped; other Serializable
                    // values, including empty maps, stay as they are.
                    if (value instanceof ArrayList) {
                        bundle.putParcelable(key, new ParcelableList<>((ArrayList) value));
                    } else if (value instanceof Map && !((Map) value).isEmpty()) {
                        bundle.putParcelable(key, new ParcelableMap<>((Map) value));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Null gives ""; anything else gives String.valueOf.
     */
    public static String toStringOrEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
