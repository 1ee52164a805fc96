/*
 * Builds the inspection-submit request and checks its detail rows before sending. createPage sets
 * the call tag from TagLabel, writes a master block with quantity, signature and the "inspecation"
 * flag, and adds a repeated block whose ListID comes from AbsIndex. check rebuilds OrderData from
 * the same bundle and, only when the flag is 1, walks every row of getList12. For each row it
 * checks the selected serial numbers against the original order and the inspected quantity, writes
 * the deduplicated selection back into the row, and rejects rows with no ListID. Each failure
 * throws IllegalArgumentException with a message for the user.
 */
package app.billing;

import android.os.Bundle;

import app.order.OrderData;
import app.util.BillUtils;
import app.util.CommonUtil;

import com.fensatra.t1fx.activity.BaseApplication;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public class InspectionSubmitTask extends OrderCalculator {
    public InspectionSubmitTask(Bundle bundle) {
        super(bundle);
    }

    @Override
    public JsonRequest createPage() {
        return RequestBuilderKt.buildRequest(getBundle(), json -> {
            json.addCall(TagLabel.INSTANCE);
            json.addMasterData(obj -> {
                JsonFieldSet.addField(obj, getQuantity(), null, 2, null);
                JsonFieldSet.addField(obj, getSignature(), null, 2, null);
                JsonFieldSet.addIntField(obj, "inspecation", null, 2, null);
                return Unit.INSTANCE;
            });
            json.addRepeatedData(1, (obj, __) -> {
                obj.addIntField("ListID", AbsIndex.INSTANCE);
                JsonFieldSet.addField(obj, 0, null, 2, null);
                JsonFieldSet.addField(obj, getQuantity(), null, 2, null);
                JsonFieldSet.addField(obj, getSignature(), null, 2, null);
                JsonFieldSet.addDoubleField(obj, "验货数量", BillUtils.quantityScale, null, 4, null);
                JsonFieldSet.addStringField(obj, "已选序列号", null, 2, null);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    @Override
    public void check() {
        final OrderData data = new OrderData(getBundle());
        data.setUserid(BaseApplication.getEffectiveUserId());
        // A missing flag defaults to 2, so validation runs only when the bundle holds exactly 1.
        final boolean needJudge = getBundle().getInt("inspecation", 2) == 1;
        if (needJudge) {
            // With validation on, an empty detail list is an error, not a no-op.
            if (data.getList12().isEmpty()) {
                throw new IllegalArgumentException("没有要提交的验货明细!");
            }
            for (final Map<String, String> pd : data.getList12()) {
                // The display name falls back from "名称" to "商品名称" to an empty string, and is used
                // only in error messages.
                String title = pd.get("名称");
                if (title == null) {
                    title = pd.get("商品名称");
                }
                if (title == null) {
                    title = "";
                }
                final String selSNs = pd.get("已选序列号");
                List<String> selList = null;
                if (selSNs != null) {
                    selList = new ArrayList<>();
                    // Splits on commas and drops empty pieces, e.g. "A,,B," gives [A, B]; an
                    // absent field leaves selList null, which skips the membership and duplicate
                    // checks below.
                    for (final String sn : StringsKt.split(selSNs, new char[]{','}, false, 0)) {
                        if (sn.length() > 0) {
                            selList.add(sn);
                        }
                    }
                }
                // The set drops repeats, so "A,A" counts as one distinct serial in the quantity
                // comparison.
                final Set<String> selSet = selList == null ? SetsKt.<String>emptySet() : CollectionsKt.toSet(selList);
                // intValue truncates, e.g. a quantity of 2.7 is compared as 2.
                final BigDecimal count = CommonUtil.toBigDecimal(pd.get("验货数量"));
                // For these rows every selected serial must appear in the original "序列号" list; if
                // that list is absent, any selection fails.
                if (BillUtils.hasSerialManageOnly(pd, getSignature())) {
                    final String vSNs = pd.get("序列号");
                    final List<String> vs;
                    if (vSNs == null) {
                        vs = CollectionsKt.emptyList();
                    } else {
                        vs = new ArrayList<>();
                        for (final String sn : StringsKt.split(vSNs, new char[]{','}, false, 0)) {
                            if (sn.length() > 0) {
                                vs.add(sn);
                            }
                        }
                    }
                    // first selected serial number that is not in the original order
                    String vSn = null;
                    if (selList != null) {
                        for (final String sn : selList) {
                            if (!vs.contains(sn)) {
                                vSn = sn;
                                break;
                            }
                        }
                    }
                    if (vSn != null) {
                        throw new IllegalArgumentException("'" + title + "'所选序列号" + vSn + "不在原单序列号中");
                    }
                }
                // Compares distinct selections with the count: more distinct serials than the
                // count is an error. With fewer, repeats are searched for, e.g. "A,A" with count 2
                // gives set size 1 and reports A as repeated; fewer with no repeats passes.
                if (BillUtils.hasSerialManage(pd, getSignature()) && selSet.size() != count.intValue()) {
                    if (selSet.size() > count.intValue()) {
                        throw new IllegalArgumentException("'" + title + "'所选序列号数量大于验货数量");
                    }
                    if (selList != null) {
                        // Groups the occurrences of each serial in first-seen order, so the first
                        // repeated serial is the one reported.
                        final Map<String, List<String>> lm = new LinkedHashMap<>();
                        for (final String item : selList) {
                            final List<String> list = lm.get(item);
                            final List<String> it;
                            if (list == null) {
                                final ArrayList<String> arrayList = new ArrayList<>();
                                lm.put(item, arrayList);
                                it = arrayList;
                            } else {
                                it = list;
                            }
                            it.add(item);
                        }
                        final Map<String, List<String>> d = new LinkedHashMap<>();
                        for (final Map.Entry<String, List<String>> entry : lm.entrySet()) {
                            final boolean duplicate = entry.getValue().size() > 1;
                            if (duplicate) {
                                throw new IllegalArgumentException("'" + title + "'所选序列号" + entry.getKey() + "重复");
                            }
                            if (duplicate) {
                                d.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
                // Joins the distinct serials with commas in first-seen order and removes the
                // trailing comma, e.g. {A, B} becomes "A,B".
                final StringBuilder sb = new StringBuilder();
                for (final String it : CollectionsKt.toList(selSet)) {
                    sb.append(it);
                    sb.append(',');
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                final String selStr = sb.toString();
                // Overwrites the row in place, so the submitted data carries the deduplicated
                // list; a row with no selection gets an empty string.
                pd.put("已选序列号", selStr);

                // A ListID that yields 0 marks a line that is not in the original order, and it
                // fails after its serial fields have already been rewritten.
                final int id = CommonUtil.toIntOrZero(pd.get("ListID"));
                if (id == 0) {
                    throw new IllegalArgumentException("存在非原单商品 '" + title + "'");
                }
            }
        }
    }

}
