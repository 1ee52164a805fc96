/*
 * Describes the JSON request for one order form and validates the form before it is sent.
 * createPage passes a configuration function to RequestBuilderKt.buildRequest, which adds a
 * type-code call, a header record drawing on the calculator's region, money total and the
 * effective user id, a repeated detail record, and the calculator's renderer. check calls
 * appendItems, applies extra total checks for signatures 100 and 101, rejects an empty item list
 * and, when the bundle's strictly flag is set, checks header fields and item amounts in a fixed
 * order, throwing IllegalArgumentException with a user-facing message at the first failure.
 */
package app.billing;

import android.os.Bundle;

import com.fensatra.t1fx.activity.BaseApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.util.CommonUtil;

/**
 * Totals, payments and the bundle come from OrderCalculator; the class adds only the request
 * layout and the validation rules.
 */
public class OrderForm extends OrderCalculator {
    public OrderForm(Bundle bundle) {
        super(bundle);
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
    }

    @Override
    public JsonRequest createPage() {
        // Sections are registered on the request in the order shown: call, master data, repeated
        // data, then detail data.
        final class RequestConfig extends Lambda implements Function1 {
            RequestConfig() {
                super(1);
            }

            @Override
            public Object invoke(Object p1) {
                configureRequest((JsonRequest) p1);
                return Unit.INSTANCE;
            }

            public final void configureRequest(JsonRequest receiver) {
                Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                // TypeCode supplies the fixed code QL for this form.
                receiver.addCall((Function1) TypeCode.INSTANCE);
                final class HeaderConfig extends Lambda implements Function1 {
                    HeaderConfig() {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object p1) {
                        configureHeader((JsonFieldSet) p1);
                        return Unit.INSTANCE;
                    }

                    public final void configureHeader(JsonFieldSet receiver) {
                        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                        // Fields given by name alone use JsonFieldSet's default handling, while
                        // orderid is tied to getRegion().
                        receiver.addKeyField("submit");
                        JsonFieldSet.addIntField(receiver, "ordertypeid", null, 2, null);
                        receiver.addIntField("orderid", OrderForm.this.getRegion());
                        JsonFieldSet.addStringField(receiver, "orderdate", null, 2, null);
                        // orderdatetime is sent as time of day only, through TimeFormat.
                        receiver.addObjectField("orderdatetime", (Function2) TimeFormat.INSTANCE);
                        JsonFieldSet.addStringField(receiver, "orderno", null, 2, null);
                        JsonFieldSet.addIntField(receiver, "partnerid", null, 2, null);
                        JsonFieldSet.addIntField(receiver, "settleid", null, 2, null);
                        JsonFieldSet.addIntField(receiver, "staffid", null, 2, null);
                        JsonFieldSet.addStringField(receiver, "notes", null, 2, null);
                        JsonFieldSet.addIntField(receiver, "departid", null, 2, null);
                        JsonFieldSet.addStringField(receiver, "additional", null, 2, null);
                        receiver.addIntField("ordersource", (Function2) OrderSource.INSTANCE);
                        JsonFieldSet.addField(receiver, Integer.valueOf(BaseApplication.getEffectiveUserId()), null, 2, null);
                        final class PreferentialValue extends Lambda implements Function2 {
                            PreferentialValue() {
                                super(2);
                            }

                            /**
                             * Adds the current money total to the incoming value, so 5.0 with a
                             * total of 100 gives 105.0; the field argument plays no part.
                             */
                            public final double addTotal(double value, DataSupply<? extends Object> field) {
                                Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
                                return OrderForm.this.getMoneyCount().doubleValue() + value;
                            }

                            @Override
                            public Object invoke(Object p1, Object p2) {
                                return addTotal(((Number) p1).doubleValue(), (DataSupply) p2);
                            }
                        }
                        JsonFieldSet.addDoubleField(receiver, "preferential", 0, (Function2) new PreferentialValue(), 2, null);
                        JsonFieldSet.addDoubleField(receiver, "alreadypay", 0, null, 6, null);
                        JsonFieldSet.addDoubleField(receiver, "alreadyprepay", 0, null, 6, null);
                        JsonFieldSet.addDoubleField(receiver, "preferential", 0, null, 6, null);
                        JsonFieldSet.addStringField(receiver, "UUID", null, 2, null);
                        receiver.addLongField("s_checkEdit", null);
                    }
                }
                receiver.addMasterData((Function1) new HeaderConfig());
                final class DetailConfig extends Lambda implements Function2 {
                    DetailConfig() {
                        super(2);
                    }

                    @Override
                    public Object invoke(Object p1, Object p2) {
                        configureDetail((JsonFieldSet) p1, ((Number) p2).intValue());
                        return Unit.INSTANCE;
                    }

                    public final void configureDetail(JsonFieldSet receiver, int index) {
                        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                        // Each detail record carries ListID and the quantity field tied to the
                        // region, the product id, unit price and notes, three empty-string fields
                        // and the effective user id.
                        receiver.addIntField("ListID", OrderForm.this.getRegion());
                        receiver.addField(Integer.valueOf(OrderForm.this.getQuantity()), OrderForm.this.getRegion());
                        JsonFieldSet.addIntField(receiver, "商品ID", null, 2, null);
                        JsonFieldSet.addDoubleField(receiver, "单价", 0, null, 6, null);
                        JsonFieldSet.addStringField(receiver, "notes", null, 2, null);
                        JsonFieldSet.addField(receiver, (Object) "", (Function2) null, 2, (Object) null);
                        JsonFieldSet.addField(receiver, (Object) "", (Function2) null, 2, (Object) null);
                        JsonFieldSet.addField(receiver, (Object) "", (Function2) null, 2, (Object) null);
                        JsonFieldSet.addField(receiver, Integer.valueOf(BaseApplication.getEffectiveUserId()), null, 2, null);
                    }
                }
                receiver.addRepeatedData(1, (Function2) new DetailConfig());
                receiver.addDetailData(OrderForm.this.getRenderer());
            }
        }
        Bundle bundle = getBundle();
        return RequestBuilderKt.buildRequest(bundle, (Function1) new RequestConfig());
    }

    @Override
    public void check() {
        // appendItems runs before any validation, even when a check below then fails.
        appendItems();
        // For signatures 100 and 101 the account list is cleared and totals are tested: with a
        // zero money total the preferential amount must be non-zero, otherwise money plus
        // preferential must exceed zero, so 50 with -60 gives -10 and is rejected.
        if (ArraysKt.contains(new int[]{101, 100}, getSignature())) {
            getPayments().getAccountList2().clear();
            if (getMoneyCount().doubleValue() == 0.0d) {
                if (getPayments().getPreferential2().doubleValue() == 0.0d) {
                    throw new IllegalArgumentException("科目金额合计和优惠金额不能同时为零");
                }
            } else {
                BigDecimal result = BillingUtilsKt.add(getMoneyCount(), getPayments().getPreferential2());
                if (BillingUtilsKt.compareWithInt(result, 0) <= 0) {
                    throw new IllegalArgumentException("科目金额合计+优惠金额不能小于等于零");
                }
            }
            BigDecimal totalVer = CommonUtil.toBigDecimal(getBundle().get("totalVer"));
            Object pre = getBundle().get("preferential");
            // A positive totalVer from the bundle is a floor for money plus the bundle's own
            // preferential value: money 80, preferential 10 and totalVer 100 give 90, and the
            // message ends with -10. A missing preferential entry makes the null check throw
            // before the comparison.
            if (BillingUtilsKt.compareWithInt(totalVer, 0) > 0) {
                BigDecimal totalMoney = getMoneyCount();
                Intrinsics.checkExpressionValueIsNotNull(pre, "pre");
                if (BillingUtilsKt.addParsed(totalMoney, pre).compareTo(totalVer) < 0) {
                    BigDecimal available = BillingUtilsKt.addParsed(getMoneyCount(), pre);
                    Intrinsics.checkExpressionValueIsNotNull(totalVer, "totalVer");
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("超出可支配金额");
                    stringBuilder.append(BillingUtilsKt.subtract(available, totalVer));
                    throw new IllegalArgumentException(stringBuilder.toString());
                }
            }
        }
        // Reached for every signature; with strictly unset the method returns normally once the
        // item list is non-empty.
        if (getPayments().getList12().isEmpty()) {
            throw new IllegalArgumentException("请选择科目信息");
        } else if (CommonUtil.isTrue(getBundle().get("strictly"))) {
            // Strict mode checks order number, settlement unit, handler, department and partner in
            // that order, each id needing to be above zero; only the first missing one is
            // reported.
            if (getPayments().getOrderno2().length() == 0) {
                throw new IllegalArgumentException("请录入单据编号");
            } else if (getPayments().getSettleid2() > 0) {
                if (getPayments().getStaffid2() > 0) {
                    if (getPayments().getDepartid2() > 0) {
                        if (getPayments().getPartnerid2() > 0) {
                            Object found = null;
                            // Finds the first item whose unit price is zero, negative or converts
                            // to zero, and names it by its name key in the message.
                            for (Object next : getPayments().getList12()) {
                                if (CommonUtil.toBigDecimal(((Map) next).get("单价")).compareTo(BigDecimal.ZERO) <= 0) {
                                    found = next;
                                    break;
                                }
                            }
                            Map currBean = (Map) found;
                            if (currBean != null) {
                                StringBuilder stringBuilder2 = new StringBuilder();
                                stringBuilder2.append("科目\"");
                                stringBuilder2.append((String) currBean.get("名称"));
                                stringBuilder2.append("\"金额不能为0或空");
                                throw new IllegalArgumentException(stringBuilder2.toString());
                            } else if (BillingUtilsKt.compareWithInt(BillingUtilsKt.add(getPayments().getPreferential2(), getMoneyCount()), 0) <= 0) {
                                throw new IllegalArgumentException("优惠金额加明细金额合计小于等于零");
                            } else {
                                return;
                            }
                        }
                        throw new IllegalArgumentException("请录入往来单位信息");
                    }
                    throw new IllegalArgumentException("请录入部门信息");
                }
                throw new IllegalArgumentException("请录入经手人信息");
            } else {
                throw new IllegalArgumentException("请录入结算单位信息");
            }
        }
    }

    static final class TypeCode extends Lambda<String> implements Function1<StringJsonField, String> {
        public static final TypeCode INSTANCE = new TypeCode();

        TypeCode() {
            super(1);
        }

        @Override
        public final String invoke(StringJsonField receiver) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            // The field argument is ignored; the result is always QL.
            return "QL";
        }
    }

    static final class TimeFormat extends Lambda<String> implements Function2<Object, DataSupply<? extends Object>, String> {
        public static final TimeFormat INSTANCE = new TimeFormat();

        TimeFormat() {
            super(2);
        }

        @Override
        public final String invoke(Object it, DataSupply<? extends Object> field) {
            Intrinsics.checkParameterIsNotNull(it, "it");
            Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
            // SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds and throws
            // IllegalArgumentException for any other type; the date part is dropped, keeping
            // hours, minutes and seconds.
            String format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it);
            Intrinsics.checkExpressionValueIsNotNull(format, "SimpleDateFormat(\"HH:mm:… Locale.CHINA).format(it)");
            return format;
        }
    }

    static final class OrderSource extends Lambda implements Function2 {
        public static final OrderSource INSTANCE = new OrderSource();

        OrderSource() {
            super(2);
        }

        // Any source other than 2 is sent as 1.
        public final int sourceOf(int source, DataSupply<? extends Object> field) {
            Intrinsics.checkParameterIsNotNull(field, "<anonymous parameter 1>");
            // So 0 and 3 both become 1, while 2 stays 2.
            return source != 2 ? 1 : source;
        }

        @Override
        public Object invoke(Object p1, Object p2) {
            return sourceOf(((Number) p1).intValue(), (DataSupply) p2);
        }
    }
}
