/*
 * Builds the JSON request that submits an order, and hands validation to BillUtils.validateOrder.
 * createPage gives RequestBuilderKt.buildRequest a builder that adds, in order, a Call entry, the
 * M_Data master fields, one D_Data1 detail row and a D_Data2 section built by the inherited
 * renderer. Order type 6, read from getSignature(), changes three things: the master store key,
 * the fallback for a missing row store, and the cost field at the end of each row. The mappers
 * adjust single values before they are written and ignore their DataSupply argument.
 */
package app.billing;

import android.os.Bundle;

import com.fensatra.t1fx.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.util.BillUtils;
import kotlin.jvm.internal.Intrinsics;

public final class OrderSubmitRequest extends OrderCalculator {
    public OrderSubmitRequest(Bundle bundle) {
        super(bundle);
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
    }

    @Override
    public JsonRequest createPage() {
        // Computed once per createPage and written into each detail row. Bundle.getInt gives 0 for
        // a missing key, so DZSign 3 and TeamNo 12 give "31211", and with both missing the result
        // is "0011".
        final String prefix = "" + getBundle().getInt("DZSign") + getBundle().getInt("TeamNo") + "11";
        // Run once by buildRequest against the fresh request; its add calls set the order of the
        // request's children.
        final class RequestInit extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
            RequestInit() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                invoke((JsonRequest) o);
                return kotlin.Unit.INSTANCE;
            }

            public final void invoke(JsonRequest receiver) {
                Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                final class CallNameInit extends kotlin.jvm.internal.Lambda<String> implements kotlin.jvm.functions.Function1<StringJsonField, String> {
                    CallNameInit() {
                        super(1);
                    }

                    @Override
                    public final String invoke(StringJsonField receiver) {
                        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                        return "DD";
                    }
                }
                // addCall stores whatever the initializer returns, here "DD", as the Call value.
                receiver.addCall(new CallNameInit());
                final class MasterFieldsInit extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
                    MasterFieldsInit() {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object o) {
                        invoke((JsonFieldSet) o);
                        return kotlin.Unit.INSTANCE;
                    }

                    /**
                     * Runs immediately inside addMasterData, so the inherited getter values are
                     * read when createPage runs.
                     */
                    public final void invoke(JsonFieldSet fields) {
                        Intrinsics.checkParameterIsNotNull(fields, "$receiver");
                        fields.addIntField("orderid", getRegion());
                        JsonFieldSet.addStringField(fields, "orderno", null, 2, null);
                        // A constant 0 is written here, not a value taken from the bill.
                        JsonFieldSet.addField(fields, 0, null, 2, null);
                        JsonFieldSet.addField(fields, Integer.valueOf(getSignature()), null, 2, null);
                        JsonFieldSet.addStringField(fields, "orderdate", null, 2, null);
                        // Formats orderdatetime as a 24-hour HH:mm:ss time, so a Date at 21:05:03
                        // is written as "21:05:03". SimpleDateFormat.format takes a Date or a
                        // Number of milliseconds and throws IllegalArgumentException for anything
                        // else. A new formatter is made on each call.
                        final class TimeFormatter extends kotlin.jvm.internal.Lambda<String>
                                implements kotlin.jvm.functions.Function2<Object, DataSupply<? extends Object>, String> {
                            TimeFormatter() {
                                super(2);
                            }

                            @Override
                            public final String invoke(Object it, DataSupply<? extends Object> ignored) {
                                Intrinsics.checkParameterIsNotNull(it, "it");
                                Intrinsics.checkParameterIsNotNull(ignored, "<anonymous parameter 1>");
                                String s = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it);
                                Intrinsics.checkExpressionValueIsNotNull((Object) s, "SimpleDateFormat(\"HH:mm:… Locale.CHINA).format(it)");
                                return s;
                            }
                        }
                        fields.addObjectField("orderdatetime", (kotlin.jvm.functions.Function2) new TimeFormatter());
                        JsonFieldSet.addStringField(fields, "arrivedate", null, 2, null);
                        JsonFieldSet.addIntField(fields, "partnerid", null, 2, null);
                        JsonFieldSet.addIntField(fields, "settleid", null, 2, null);
                        // Type 6 sends getGift() under outstockid; any other type sends it under
                        // storeid.
                        if (getSignature() == 6) {
                            fields.addIntField("outstockid", getGift());
                        } else {
                            fields.addIntField("storeid", getGift());
                        }
                        JsonFieldSet.addIntField(fields, "staffid", null, 2, null);
                        JsonFieldSet.addIntField(fields, "departid", null, 2, null);
                        JsonFieldSet.addStringField(fields, "additional", null, 2, null);
                        JsonFieldSet.addStringField(fields, "notes", null, 2, null);
                        // Totals from inherited getters are passed as ready values, and
                        // getTotalDisMoney() fills two consecutive fields.
                        JsonFieldSet.addField(fields, getPrice(), null, 2, null);
                        JsonFieldSet.addField(fields, getMoneyCount(), null, 2, null);
                        JsonFieldSet.addField(fields, getTotalDisMoney(), null, 2, null);
                        JsonFieldSet.addField(fields, getTotalDisMoney(), null, 2, null);
                        JsonFieldSet.addField(fields, getPendingCostSum(), null, 2, null);
                        JsonFieldSet.addField(fields, Integer.valueOf(BaseApplication.getEffectiveUserId()), null, 2, null);
                        // Any source other than 2 is sent as 1
                        final class OrderSourceMapper extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
                            OrderSourceMapper() {
                                super(2);
                            }

                            public final int invoke(int value, DataSupply<? extends Object> ignored) {
                                Intrinsics.checkParameterIsNotNull(ignored, "<anonymous parameter 1>");
                                // For example, 0 and 3 become 1, while 2 stays 2.
                                return value != 2 ? 1 : value;
                            }

                            @Override
                            public Object invoke(Object o, Object o1) {
                                return invoke(((Number) o).intValue(), (DataSupply) o1);
                            }
                        }
                        fields.addIntField("ordersource", (kotlin.jvm.functions.Function2) new OrderSourceMapper());
                        fields.addKeyField("submit");
                        JsonFieldSet.addDoubleField(fields, "alreadypay", 0, null, 6, null);
                        JsonFieldSet.addDoubleField(fields, "alreadyprepay", 0, null, 6, null);
                        JsonFieldSet.addStringField(fields, "UUID", null, 2, null);
                        // The edit check value is only sent when an audit id is set
                        final class CheckEditMapper extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
                            CheckEditMapper() {
                                super(2);
                            }

                            public final long invoke(long value, DataSupply<? extends Object> ignored) {
                                Intrinsics.checkParameterIsNotNull(ignored, "<anonymous parameter 1>");
                                // A getQuantity() of 0 forces 0L whatever the value is; otherwise
                                // the value passes through, so 42 stays 42.
                                return getQuantity() == 0 ? 0L : value;
                            }

                            @Override
                            public Object invoke(Object o, Object o1) {
                                return invoke(((Number) o).longValue(), (DataSupply) o1);
                            }
                        }
                        fields.addLongField("s_checkEdit", (kotlin.jvm.functions.Function2) new CheckEditMapper());
                    }
                }
                receiver.addMasterData((kotlin.jvm.functions.Function1) new MasterFieldsInit());
                final class DetailFieldsInit extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
                    DetailFieldsInit() {
                        super(2);
                    }

                    @Override
                    public Object invoke(Object o, Object o1) {
                        invoke((JsonFieldSet) o, ((Number) o1).intValue());
                        return kotlin.Unit.INSTANCE;
                    }

                    /**
                     * Builds the D_Data1 row, and the index i is unused. ListID uses getRegion()
                     * in the same way as the master orderid.
                     */
                    public final void invoke(JsonFieldSet fields, int i) {
                        Intrinsics.checkParameterIsNotNull(fields, "$receiver");
                        fields.addIntField("ListID", getRegion());
                        // The same getQuantity() value that controls s_checkEdit in the master is
                        // written into the row.
                        JsonFieldSet.addField(fields, Integer.valueOf(getQuantity()), null, 2, null);
                        // Falls back to the order's default store when no store is given
                        final class StoreIdMapper extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
                            StoreIdMapper() {
                                super(2);
                            }

                            public final int invoke(int value, DataSupply<? extends Object> ignored) {
                                Intrinsics.checkParameterIsNotNull(ignored, "<anonymous parameter 1>");
                                // Only a missing or non-positive store is replaced. 0 on type 6
                                // becomes getInstant(), 0 on any other type becomes
                                // getMarket(), and 5 stays 5.
                                return value <= 0 ? getSignature() == 6 ? getInstant() : getMarket() : value;
                            }

                            @Override
                            public Object invoke(Object o, Object o1) {
                                return invoke(((Number) o).intValue(), (DataSupply) o1);
                            }
                        }
                        fields.addIntField("仓库ID", (kotlin.jvm.functions.Function2) new StoreIdMapper());
                        JsonFieldSet.addIntField(fields, "商品ID", null, 2, null);
                        // Quantities are given BillUtils.quantityScale and unit prices are given
                        // BillUtils.amountScale as their decimal places.
                        JsonFieldSet.addDoubleField(fields, "数量", BillUtils.quantityScale, null, 4, null);
                        JsonFieldSet.addIntField(fields, "单位ID", null, 2, null);
                        JsonFieldSet.addDoubleField(fields, "单价", BillUtils.amountScale, null, 4, null);
                        JsonFieldSet.addDoubleField(fields, "金额", 0, null, 6, null);
                        JsonFieldSet.addDoubleField(fields, "折后单价", BillUtils.amountScale, null, 4, null);
                        JsonFieldSet.addDoubleField(fields, "折扣", 0, null, 6, null);
                        JsonFieldSet.addDoubleField(fields, "折后金额", 0, null, 6, null);
                        JsonFieldSet.addDoubleField(fields, "折后单价", BillUtils.amountScale, null, 4, null);
                        JsonFieldSet.addField(fields, 0, null, 2, null);
                        JsonFieldSet.addDoubleField(fields, "折后金额", 0, null, 6, null);
                        fields.addKeyField("赠品");
                        JsonFieldSet.addStringField(fields, "notes", null, 2, null);
                        JsonFieldSet.addIntField(fields, "货位ID", null, 2, null);
                        // Each row also carries the effective user id and the prefix built at the
                        // top of createPage.
                        JsonFieldSet.addField(fields, Integer.valueOf(BaseApplication.getEffectiveUserId()), null, 2, null);
                        JsonFieldSet.addField(fields, (Object) prefix, (kotlin.jvm.functions.Function2) null, 2, (Object) null);
                        JsonFieldSet.addStringField(fields, "批号", null, 2, null);
                        JsonFieldSet.addStringField(fields, "保质期截止日期", null, 2, null);
                        JsonFieldSet.addStringField(fields, "出厂日期", null, 2, null);
                        JsonFieldSet.addStringField(fields, "保质期单位", null, 2, null);
                        // The last price field depends on the order type: type 6 sends 折后单价 and
                        // other types send 成本单价. Both pass 8 where the earlier price fields pass
                        // BillUtils.amountScale.
                        if (getSignature() == 6) {
                            JsonFieldSet.addDoubleField(fields, "折后单价", 8, null, 4, null);
                        } else {
                            JsonFieldSet.addDoubleField(fields, "成本单价", 8, null, 4, null);
                        }
                    }
                }
                // Exactly one D_Data1 row is built, because addRepeatedData is given a count of 1.
                receiver.addRepeatedData(1, (kotlin.jvm.functions.Function2) new DetailFieldsInit());
                // The D_Data2 section comes from the inherited getRenderer() and is added after
                // D_Data1, so it is the last child.
                receiver.addDetailData(getRenderer());
            }
        }
        return RequestBuilderKt.buildRequest(getBundle(), (kotlin.jvm.functions.Function1) new RequestInit());
    }

    @Override
    public void check() {
        // Validation is passed only the bundle, and the inherited check is not called.
        BillUtils.validateOrder(getBundle());
    }
}
