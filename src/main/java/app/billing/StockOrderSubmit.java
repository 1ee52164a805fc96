/*
 * Checks and serializes a stock order before it is submitted. check() reads the row list from
 * getPayments().getList12(). When that list is non-empty, it validates the header fields and the
 * summary totals, then passes the rows to validateItems(), which reports the first problem it
 * finds as an IllegalArgumentException. createPage() builds a JsonRequest with the call name
 * "PDCJ", a set of master fields and one repeated block of row fields.
 */
package app.billing;

import android.os.Bundle;

import com.fensatra.t1fx.activity.BaseApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import app.util.BillUtils;
import app.util.CommonUtil;
import kotlin.Unit;

public final class StockOrderSubmit extends OrderCalculator {

    public StockOrderSubmit(Bundle bundle) {
        super(bundle);
    }

    @Override
    public void check() {
        // An empty row list skips every check, so even a blank order number passes without an
        // exception.
        final List<Map<String, String>> list = getPayments().getList12();
        if (!getPayments().getList12().isEmpty()) {
            final Map<String, BigDecimal> totals = CommonUtil.summarizeSales(list);
            if (BillUtils.isEmptyValue(getPayments().getOrderno2())) {
                throw new IllegalArgumentException("单据编号不能为空！");
            }
            if (getPayments().getOutstockid2() <= 0) {
                throw new IllegalArgumentException("请先选择仓库！");
            }
            if (getPayments().getStaffid2() <= 0) {
                throw new IllegalArgumentException("请先选择经手人信息！");
            }
            // The "ishave" total comes from CommonUtil.summarizeSales; if the key is absent it
            // counts as 0, so the goods-selection error is thrown.
            BigDecimal ishave = totals.get("ishave");
            if ((ishave != null ? ishave.doubleValue() : 0) <= 0) {
                throw new IllegalArgumentException("请先选择商品！");
            }
            // The header's out_hw2 flag becomes locationRequired, which validateItems applies only
            // to rows that carry no warehouse ID of their own.
            validateItems(list, getPayments().getOut_hw2());
        }
    }

    /**
     * Rows are grouped by 商品ID in first-seen order through LinkedHashMap, and serial numbers are
     * compared only inside one group. The same serial under two different goods IDs therefore
     * passes. The quantity, price and location checks still run row by row.
     */
    private void validateItems(List<? extends Map<String, String>> list, boolean locationRequired) {
//        0. 只处理ListID不小于0的行
//        1. 检查序列号不能重复
//        2. 检查数量/单价数值最长15位
//        3. 如果是出仓库，是否录入了货位信息
        // 按商品ID分组，保持原有顺序
        Map<String, List<Map<String, String>>> byMainGoods = new LinkedHashMap<>();
        for (Map<String, String> item : list) {
            // toIntOrZero turns a missing or non-numeric ListID into 0, so such rows are still
            // checked; only negative ListIDs are left out of every check.
            if (CommonUtil.toIntOrZero(item.get("ListID")) >= 0) {
                byMainGoods.computeIfAbsent(item.get("商品ID"), key -> new ArrayList<>()).add(item);
            }
        }
        for (Map.Entry<String, List<Map<String, String>>> group : byMainGoods.entrySet()) {
            final List<String> serials = new ArrayList<>();
            for (Map<String, String> item : group.getValue()) {
                // 1.检查序列号不能重复
                String snItem = item.get("序列号");
                if (snItem != null) {
                    // Empty pieces are dropped before comparing. For example, "A,,B,A" gives [A,
                    // B, A], whose distinct count of 2 is not 3, so it is rejected.
                    final List<String> split = Arrays.stream(snItem.split(",")).filter(v -> v != null && !v.isEmpty())
                            .collect(Collectors.toList());
                    // The first test catches serials already used by earlier rows in the same
                    // group, and the second catches repeats within this row.
                    if (split.stream().anyMatch(serials::contains) || split.stream().distinct().count() != split.size()) {
                        throw new IllegalArgumentException("商品" + item.get("名称") + "的序列号重复！");
                    }
                    serials.addAll(split);
                }
                // 2.检查数量/单价数值最长15位
                String goodName = item.get("名称");
                // The fallback to 商品名称 only affects the error text; a row with neither key reports
                // "null" as the name.
                if (goodName == null) {
                    goodName = item.get("商品名称");
                }
                String quantity = item.get("数量");
                // Rejects a parsed precision above 15, so 15 digits still pass; a missing value
                // is not checked.
                if (quantity != null && CommonUtil.toBigDecimal(quantity).precision() > 15) {
                    throw new IllegalArgumentException("商品" + goodName + "的数量数值大于15位！");
                }
                String price = item.get("单价");
                if (price != null && CommonUtil.toBigDecimal(price).precision() > 15) {
                    throw new IllegalArgumentException("商品" + goodName + "的单价数值大于15位！");
                }
                // 3.如果是出仓库，是否录入了货位信息
                if (CommonUtil.toIntOrZero(item.get("仓库ID")) > 0) {
                    if (CommonUtil.isTrue(item.get("out_hw")) && CommonUtil.toIntOrZero(item.get("货位ID")) <= 0) {
                        throw new IllegalArgumentException("商品" + goodName + "仓库必须录入货位信息！");
                    }
                } else if (locationRequired && CommonUtil.toIntOrZero(item.get("货位ID")) <= 0) {
                    throw new IllegalArgumentException("商品" + goodName + "仓库必须录入货位信息！");
                }
            }
        }
    }

    @Override
    public JsonRequest createPage() {
        // Each builder lambda returns Unit.INSTANCE because the Kotlin builder expects
        // Unit-returning function types.
        return RequestBuilderKt.buildRequest(getBundle(), builder -> {
            builder.addCall(bundle -> "PDCJ");
            builder.addMasterData(field -> {
                field.addIntField("orderid", getRegion());
                field.addStringField("orderno");
                field.addStringField("orderdate");
                // Only the time part of the date is sent here, as HH:mm:ss; the date itself goes
                // in the orderdate string field.
                field.addObjectField("orderdatetime", (d, ignored) -> new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(d));
                field.addIntField("outstockid");
                field.addIntField("staffid");
                field.addStringField("additional");
                field.addField(BaseApplication.getEffectiveUserId());
                field.addStringField("UUID");
                field.addStringField("notes");
                return Unit.INSTANCE;
            });
            // The lambda's second argument is ignored, and every row contributes these fields in
            // the order written.
            builder.addRepeatedData(1, (field, ignored) -> {
                field.addIntField("ListID", getRegion());
                field.addField(getQuantity());
                field.addIntField("商品ID");
                field.addStringField("批号");
                field.addStringField("出厂日期");
                field.addStringField("保质期截止日期");
                field.addStringField("成本价");
                field.addIntField("批次");
                // Quantity is written as a double, rounded to BillUtils.quantityScale.
                field.addDoubleField("数量", BillUtils.quantityScale);
                field.addIntField("批次单据编号_ID");
                field.addIntField("货位ID");
                field.addStringField("notes");
                field.addStringField("序列号");
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }
}
