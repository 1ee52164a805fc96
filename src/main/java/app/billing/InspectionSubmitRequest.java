/*
 * Builds the JSON request that submits an inspection bill and checks that a bill number was
 * entered. The AutoID read from the bundle at construction is written into both the master section
 * and the single detail row. createPage hands a builder to RequestBuilderKt.buildRequest, which
 * adds a Call entry, then the M_Data master fields, then one D_Data1 row, in that order. check
 * runs its own bill-number test before the inherited checks.
 */
package app.billing;

import android.os.Bundle;

import com.fensatra.t1fx.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.BillUtils;
import app.util.CommonUtil;
import kotlin.jvm.internal.Intrinsics;

public final class InspectionSubmitRequest extends InspectionSubmitTask {
    /**
     * Set only in the constructor, so later changes to the bundle's AutoID are not seen.
     */
    private int autoId;

    public InspectionSubmitRequest(Bundle bundle) {
        super(bundle);
        Intrinsics.checkParameterIsNotNull(bundle, "bundle");
        autoId = CommonUtil.toIntOrZero(bundle.get("AutoID"));
    }

    @Override
    public JsonRequest createPage() {
        // Run once by buildRequest against the new request. The Call and master initializers run
        // immediately inside their add calls, so those values are captured when createPage runs.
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
                        // addCall stores this returned constant as the request's Call value.
                        return "FLYH";
                    }
                }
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

                    public final void invoke(JsonFieldSet receiver) {
                        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                        // The bill's AutoID is placed with AbsIndex.INSTANCE instead of a key
                        // name.
                        receiver.addField(Integer.valueOf(getAutoId()), AbsIndex.INSTANCE);
                        JsonFieldSet.addStringField(receiver, "fl_BillSn", null, 2, null);
                        JsonFieldSet.addStringField(receiver, "fl_order_date", null, 2, null);
                        // Renders the orderdatetime value as a 24-hour HH:mm:ss time.
                        // SimpleDateFormat.format accepts a Date or a Number of milliseconds and
                        // throws IllegalArgumentException for anything else. A new formatter is
                        // made on each call, so none is shared between calls, and the DataSupply
                        // argument is not used.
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
                        receiver.addObjectField("orderdatetime", (kotlin.jvm.functions.Function2) new TimeFormatter());
                        JsonFieldSet.addStringField(receiver, "fl_notes", null, 2, null);
                        // Values from inherited getters and the effective user id are passed as
                        // ready values, not as key names.
                        JsonFieldSet.addField(receiver, Integer.valueOf(getQuantity()), null, 2, null);
                        JsonFieldSet.addField(receiver, Integer.valueOf(getSignature()), null, 2, null);
                        JsonFieldSet.addIntField(receiver, "fl_staffid", null, 2, null);
                        JsonFieldSet.addField(receiver, Integer.valueOf(BaseApplication.getEffectiveUserId()), null, 2, null);
                        // The current date is read while the master fields are built inside
                        // addMasterData, not when the JSON is later written.
                        JsonFieldSet.addField(receiver, (Object) BillUtils.dateFormat.format(new Date()), (kotlin.jvm.functions.Function2) null, 2, (Object) null);
                        JsonFieldSet.addIntField(receiver, "confim", null, 2, null);
                    }
                }
                receiver.addMasterData((kotlin.jvm.functions.Function1) new MasterFieldsInit());
                // Builds the fields of each detail row. The row index i is ignored, so every row
                // would come out the same, and createPage asks for exactly one row.
                final class DetailFieldsInit extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
                    DetailFieldsInit() {
                        super(2);
                    }

                    @Override
                    public Object invoke(Object o, Object o1) {
                        invoke((JsonFieldSet) o, ((Number) o1).intValue());
                        return kotlin.Unit.INSTANCE;
                    }

                    public final void invoke(JsonFieldSet receiver, int i) {
                        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
                        receiver.addIntField("List_ID", AbsIndex.INSTANCE);
                        receiver.addField(Integer.valueOf(getAutoId()), AbsIndex.INSTANCE);
                        JsonFieldSet.addStringField(receiver, "GUIdentity", null, 2, null);
                        // The quantity is given BillUtils.quantityScale as its decimal places.
                        JsonFieldSet.addDoubleField(receiver, "验货数量", BillUtils.quantityScale, null, 4, null);
                        JsonFieldSet.addStringField(receiver, "已选序列号", null, 2, null);
                        JsonFieldSet.addStringField(receiver, "notes", null, 2, null);
                    }
                }
                // With a count of 1, addRepeatedData uses DetailFieldsInit for a single row; a
                // count of 0 would throw.
                receiver.addRepeatedData(1, (kotlin.jvm.functions.Function2) new DetailFieldsInit());
            }
        }
        return RequestBuilderKt.buildRequest(getBundle(), (kotlin.jvm.functions.Function1) new RequestInit());
    }

    @Override
    public void check() {
        // Bundle.getString with a default returns "" for a missing or null entry, so a missing
        // number and an empty number are rejected alike.
        CharSequence str = getBundle().getString("fl_BillSn", "");
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("请录入编号");
        }
        // The inherited checks run only once a bill number is present.
        super.check();
    }

    public final int getAutoId() {
        return this.autoId;
    }
}
