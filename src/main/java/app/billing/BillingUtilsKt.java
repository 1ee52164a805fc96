/*
 * Provides small helpers for billing screens: BigDecimal wrappers that fail on null operands, a
 * Bundle bulk-put, DataCallback factories that send list results and errors to two caller-supplied
 * functions, a comma joiner, a date parser, and mergeProductRows, which folds incoming product
 * rows into an existing list. The activity callbacks also end the list's loading state once an
 * event is handled. mergeProductRows relies on joinWithComma to normalise serial lists and on add
 * to sum quantities. parseCalendar passes any failure to sneakyThrow, so checked parse errors
 * leave unwrapped.
 */
package app.billing;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.fensatra.t1fx.activity.SearchListActivity;

import app.data.DataCallback;
import app.report.SortableListAdapter;
import app.util.BillUtils;
import app.util.DialogUtil;
import app.util.CommonUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Static functions only; most public methods begin with null checks that throw before any work, so
 * a null operand fails at the call rather than inside the arithmetic.
 */
public final class BillingUtilsKt {
    public static final BigDecimal add(BigDecimal receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        // BigDecimal.add keeps the larger scale of the two operands, so 1.50 plus 2 gives 3.50.
        BigDecimal add = receiver.add(other);
        Intrinsics.checkExpressionValueIsNotNull(add, "this.add(other)");
        return add;
    }

    public static final BigDecimal subtract(BigDecimal receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal subtract = receiver.subtract(other);
        Intrinsics.checkExpressionValueIsNotNull(subtract, "this.subtract(other)");
        return subtract;
    }

    public static final int compareWithInt(BigDecimal receiver, int i) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        // Returns the sign of receiver minus i as -1, 0 or 1; compareTo ignores scale, so 0.00
        // compared with 0 gives 0 and totals can be tested against zero whatever their decimal
        // places.
        return receiver.compareTo(new BigDecimal(i));
    }

    public static final Bundle putStrings(Bundle receiver, Map<String, String> keys) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(keys, "keys");
        // Existing keys are overwritten, and the same bundle is returned so calls can be chained.
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            receiver.putString(entry.getKey(), entry.getValue());
        }
        return receiver;
    }

    public static final DataCallback createResultCallback(Context $receiver, final Function2<? super List<Map<String, String>>, ? super String[], Unit> resp, final Function2<? super String, ? super Exception, Unit> warning) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(resp, "resp");
        Intrinsics.checkParameterIsNotNull(warning, "warning");
        return new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> resultList, String[] keyword, boolean cached) {
                Intrinsics.checkParameterIsNotNull(resultList, "resultList");
                Intrinsics.checkParameterIsNotNull(keyword, "keyword");
                // A cached result goes to warning with the fixed no-results message and a null
                // exception, and resultList is not passed on.
                if (cached) {
                    warning.invoke("没有找到合适的内容", null);
                } else {
                    resp.invoke(resultList, keyword);
                }
            }

            @Override
            public void handleError(String s, Exception e) {
                Intrinsics.checkParameterIsNotNull(s, "message");
                warning.invoke(s, e);
            }
        };
    }

    public static final DataCallback createActivityCallback(final SearchListActivity $receiver, final Function2<? super List<Map<String, String>>, ? super String[], Unit> resp, final Function2<? super String, ? super Exception, Unit> warning) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(resp, "resp");
        Intrinsics.checkParameterIsNotNull(warning, "warning");
        ListAdapter adapter = $receiver.getListView().getAdapter();
        // The adapter is looked up once, when the callback is built; if it is not a
        // SortableListAdapter the reference stays null and the loading flag is simply left alone.
        final SortableListAdapter sortableAdapter = (SortableListAdapter) (!(adapter instanceof SortableListAdapter) ? null : adapter);
        return new DataCallback() {
            @Override
            public void onListLoaded(List<Map<String, String>> resultList, String[] keyword, boolean cached) {
                Intrinsics.checkParameterIsNotNull(resultList, "resultList");
                Intrinsics.checkParameterIsNotNull(keyword, "keyword");
                // While the activity is finishing, events are dropped entirely: neither function
                // runs and loading is not stopped.
                if (!$receiver.isFinishing()) {
                    if (cached) {
                        warning.invoke("没有找到合适的内容", null);
                    } else {
                        resp.invoke(resultList, keyword);
                    }
                    // Loading is cleared after the caller's function returns, on both the cached
                    // and the fresh path, so the list leaves the loading state whichever branch
                    // ran.
                    SortableListAdapter sortableListAdapter = sortableAdapter;
                    if (sortableListAdapter != null) {
                        sortableListAdapter.setLoading(false);
                    }
                    $receiver.stopListLoading();
                }
            }

            @Override
            public void handleError(String s, Exception e) {
                Intrinsics.checkParameterIsNotNull(s, "message");
                if (!$receiver.isFinishing()) {
                    warning.invoke(s, e);
                    SortableListAdapter sortableListAdapter = sortableAdapter;
                    if (sortableListAdapter != null) {
                        sortableListAdapter.setLoading(false);
                    }
                    $receiver.stopListLoading();
                }
            }
        };
    }

    /**
     * Only bit 2 of mask is read: when set, the given warning is replaced by one that shows a
     * toast on the activity; marker and other bits have no effect.
     */
    public static DataCallback createActivityCallback$default(final SearchListActivity searchListActivity, Function2 resp, Function2 warning, int mask, Object marker) {
        // Default warning: show the message as a toast.
        final class ToastWarning extends Lambda implements Function2 {
            ToastWarning() {
                super(2);
            }

            @Override
            public Object invoke(Object p1, Object p2) {
                showWarning((String) p1, (Exception) p2);
                return Unit.INSTANCE;
            }

            /**
             * The exception argument is ignored; only the message reaches the user.
             */
            public final void showWarning(String s, Exception exception) {
                Intrinsics.checkParameterIsNotNull(s, "str");
                DialogUtil.showToast((Context) searchListActivity, s);
            }
        }
        return createActivityCallback(searchListActivity, resp, (mask & 2) != 0 ? (Function2) new ToastWarning() : warning);
    }

    /**
     * Each item is appended followed by a comma and the final character is then removed, so [1, 2,
     * 3] gives "1,2,3" and an empty list with an empty builder gives an empty string.
     */
    public static final <T> String joinWithComma(List<? extends T> receiver, StringBuilder builder) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(builder, "builder");
        for (T item : receiver) {
            builder.append(item).append(',');
        }
        if (((CharSequence) builder).length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        String sb = builder.toString();
        Intrinsics.checkExpressionValueIsNotNull(sb, "fold(builder, {\n        …       }\n    }.toString()");
        return sb;
    }

    public static final BigDecimal addParsed(BigDecimal receiver, Object other) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        // other goes through CommonUtil.toBigDecimal first, so values read from maps or bundles
        // can be added without the caller converting them.
        BigDecimal add = receiver.add(CommonUtil.toBigDecimal(other));
        Intrinsics.checkExpressionValueIsNotNull(add, "this.add(Misc.parse(other))");
        return add;
    }

    public static final BigDecimal multiply(BigDecimal receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal multiply = receiver.multiply(other);
        Intrinsics.checkExpressionValueIsNotNull(multiply, "this.multiply(other)");
        return multiply;
    }

    /**
     * The date is read with BillUtils.dateFormat. The calendar uses Locale.CHINA and the default
     * time zone.
     */
    public static final Calendar parseCalendar(String $receiver) {
        try {
            Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
            // Text that does not match the format makes DateFormat.parse throw ParseException,
            // which leaves through sneakyThrow as is rather than wrapped.
            Date d = BillUtils.dateFormat.parse($receiver);
            Calendar c = Calendar.getInstance(Locale.CHINA);
            c.setTime(d);
            Intrinsics.checkExpressionValueIsNotNull(c, "c");
            return c;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * For each incoming row, finds the first receiver row for which predicate(existing, incoming)
     * is true. A matched existing row is updated in place and the incoming row is dropped; an
     * unmatched row is checked, gets label-key copies of its fields and is returned. The result
     * holds only unmatched rows, and they are not added to the receiver, so two incoming rows that
     * would match each other both come back.
     */
    public static final List<Map<String, String>> mergeProductRows(List<Map<String, String>> $receiver, List<? extends Map<String, String>> other, Function2<? super Map<String, String>, ? super Map<String, String>, Boolean> predicate, boolean isMerge) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        Intrinsics.checkParameterIsNotNull(predicate, "predicate");
        // Lists the keys an unmatched row must carry, each paired with the label key its value is
        // also copied under.
        Map participate = MapsKt.mapOf(TuplesKt.to("Prod_Name", "名称"), TuplesKt.to("Prod_Code", "商品编码"), TuplesKt.to("Prod_ID", "商品ID"), TuplesKt.to("_Prod_ProdDw", "单位"), TuplesKt.to("Prod_ProdDw", "单位ID"), TuplesKt.to("ProdSpec", "规格"), TuplesKt.to("ProdType", "型号"), TuplesKt.to("BarCode", "条码"), TuplesKt.to("Prod_Number", "数量"), TuplesKt.to("CheckNumber", "验货数量"), TuplesKt.to("_Stor_ID", "仓库名称"), TuplesKt.to("Stor_ID", "仓库ID"), TuplesKt.to("_Ss_ID", "货位名称"), TuplesKt.to("Ss_ID", "货位ID"), TuplesKt.to("SerialNOList", "序列号"), TuplesKt.to("YHSerialNOList", "已选序列号"));
        Iterable iterable = (Iterable) CollectionsKt.toList((Iterable) other);
        Collection result = new ArrayList();
        for (Object item : iterable) {
            Map currBean = (Map) item;
            Map previous;
            Map onlyOrNull;
            Iterator it = $receiver.iterator();
            // Linear scan; only the first matching row is updated, even if later receiver rows
            // also match.
            while (true) {
                if (!it.hasNext()) {
                    previous = null;
                    break;
                }
                previous = (Map) it.next();
                if (((Boolean) ((Function2) predicate).invoke(previous, currBean)).booleanValue()) {
                    break;
                }
            }
            if (previous != null) {
                if (isMerge) {
                    String arrStrNO;
                    String str = (String) currBean.get("YHSerialNOList");
                    List list;
                    // The incoming serial list is split on commas with empty pieces dropped, so
                    // "A,,B," becomes "A,B"; a missing list leaves arrStrNO null.
                    if (str != null && (list = StringsKt.split((CharSequence) str, new char[]{','}, false, 0)) != null) {
                        Collection parts = new ArrayList();
                        for (Object part : list) {
                            if (((CharSequence) part).length() > 0) {
                                parts.add(part);
                            }
                        }
                        arrStrNO = joinWithComma((List) parts, new StringBuilder());
                    } else {
                        arrStrNO = null;
                    }
                    BigDecimal num = CommonUtil.toBigDecimal(currBean.get("CheckNumber"));
                    CharSequence selectedNo = (CharSequence) previous.get("已选序列号");
                    // An empty existing selection takes the new list as is; a non-empty one gets
                    // it appended after a comma, so "X" plus "A,B" gives "X,A,B". An empty new
                    // list leaves the selection untouched.
                    if ((selectedNo == null || selectedNo.length() == 0) && !(arrStrNO == null || arrStrNO.length() == 0)) {
                        previous.put("已选序列号", arrStrNO != null ? arrStrNO : "");
                    } else if (!(arrStrNO == null || arrStrNO.length() == 0)) {
                        Object previousNo = previous.get("已选序列号");
                        if (previousNo == null) {
                            previousNo = "";
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append("");
                        sb.append((String) previousNo);
                        sb.append(',');
                        sb.append(arrStrNO);
                        previous.put("已选序列号", sb.toString());
                    }
                    // Quantities are summed, not replaced. Stored "2" plus CheckNumber "3" gives
                    // 5, formatted with BillUtils.quantityScale.
                    previous.put("验货数量", CommonUtil.formatDecimal(add(CommonUtil.toBigDecimal(previous.get("验货数量")), num), BillUtils.quantityScale));
                } else {
                    // Without isMerge the incoming fields overwrite the existing row, then the two
                    // label keys are reset from YHSerialNOList and CheckNumber, each becoming an
                    // empty string when absent.
                    previous.putAll(currBean);
                    previous.put("已选序列号", currBean.get("YHSerialNOList") != null ? (String) currBean.get("YHSerialNOList") : "");
                    previous.put("验货数量", currBean.get("CheckNumber") != null ? (String) currBean.get("CheckNumber") : "");
                }
                onlyOrNull = previous;
            } else {
                onlyOrNull = null;
            }
            if (onlyOrNull == null) {
                // The first listed key missing from an unmatched row throws
                // IllegalArgumentException naming it, such as "Prod_Code is null"; nothing is
                // returned, but receiver rows already merged for earlier items stay changed.
                for (Map.Entry entry : (Set<Map.Entry>) participate.entrySet()) {
                    if (currBean.get(entry.getKey()) == null) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(entry.getKey());
                        sb2.append(" is null");
                        throw new IllegalArgumentException(sb2.toString().toString());
                    }
                    Object key = entry.getValue();
                    Object value = currBean.get(entry.getKey());
                    if (value == null) {
                        Intrinsics.throwNpe();
                    }
                    // The value stays under its own key as well, so the row carries both.
                    currBean.put(key, value);
                }
            }
            if (onlyOrNull == null) {
                result.add(currBean);
            }
        }
        return (List) result;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any throwable, checked or not, propagate unchanged; the method
        // never returns normally.
        throw (T) thrown;
    }
}
