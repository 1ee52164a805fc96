package app.billing;

import android.os.Bundle;

import com.fensatra.t1fx.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.BillUtils;
import app.util.CommonUtil;

/**
 * Builds the "FLYH" request: one master field set and one repeated detail row, with no D_Data2
 * rows.
 */
public final class InspectionSubmitRequest extends InspectionSubmitTask {
    private int autoId;

    public InspectionSubmitRequest(Bundle bundle) {
        super(bundle);
        k.d.b.j_2.始(bundle, "bundle");
        // AutoID is read once here. A later change to the bundle does not reach getAutoId.
        autoId = CommonUtil.toIntOrZero(bundle.get("AutoID"));
    }

    @Override
    public JsonRequest createPage() {
        final class RequestInit extends k.d.b.k_2 implements k.d.a.b_2 {
            RequestInit() {
                super(1);
            }

            @Override
            public Object 驶(Object o) {
                invoke((JsonRequest) o);
                return k.l_2.驶;
            }

            public final void invoke(JsonRequest receiver) {
                k.d.b.j_2.始(receiver, "$receiver");
                final class CallNameInit extends k.d.b.k_2 implements k.d.a.b_2<StringJsonField, String> {
                    CallNameInit() {
                        super(1);
                    }

                    @Override
                    public final String 驶(StringJsonField receiver) {
                        k.d.b.j_2.始(receiver, "$receiver");
                        return "FLYH";
                    }
                }
                receiver.addCall(new CallNameInit());
                final class MasterFieldsInit extends k.d.b.k_2 implements k.d.a.b_2 {
                    MasterFieldsInit() {
                        super(1);
                    }

                    @Override
                    public Object 驶(Object o) {
                        invoke((JsonFieldSet) o);
                        return k.l_2.驶;
                    }

                    public final void invoke(JsonFieldSet receiver) {
                        k.d.b.j_2.始(receiver, "$receiver");
                        // The master set and the detail row both send the auto id through the same
                        // list-id mapper.
                        receiver.addField(Integer.valueOf(getAutoId()), getListIdFn());
                        JsonFieldSet.addStringField(receiver, "fl_BillSn", null, 2, null);
                        JsonFieldSet.addStringField(receiver, "fl_order_date", null, 2, null);
                        final class TimeFormatter extends k.d.b.k_2
                                implements k.d.a.m_2<Object, DataSupply<? extends Object>, String> {
                            TimeFormatter() {
                                super(2);
                            }

                            @Override
                            public final String 驶(Object it, DataSupply<? extends Object> ignored) {
                                k.d.b.j_2.始(it, "it");
                                k.d.b.j_2.始(ignored, "<anonymous parameter 1>");
                                // Only the time of day is written, for example 09:30:00.
                                String s = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it);
                                k.d.b.j_2.驶((Object) s, "SimpleDateFormat(\"HH:mm:… Locale.CHINA).format(it)");
                                return s;
                            }
                        }
                        receiver.addObjectField("orderdatetime", (k.d.a.m_2) new TimeFormatter());
                        JsonFieldSet.addStringField(receiver, "fl_notes", null, 2, null);
                        JsonFieldSet.addField(receiver, Integer.valueOf(getAuditId()), null, 2, null);
                        JsonFieldSet.addField(receiver, Integer.valueOf(getOrderTypeId()), null, 2, null);
                        JsonFieldSet.addIntField(receiver, "fl_staffid", null, 2, null);
                        JsonFieldSet.addField(receiver, Integer.valueOf(BaseApplication.getCurrentOperatorId()), null, 2, null);
                        // The date is taken when createPage builds the master set, not when the
                        // request is sent.
                        JsonFieldSet.addField(receiver, (Object) BillUtils.dateFormat.format(new Date()), (k.d.a.m_2) null, 2, (Object) null);
                        JsonFieldSet.addIntField(receiver, "confim", null, 2, null);
                    }
                }
                receiver.addMasterData((k.d.a.b_2) new MasterFieldsInit());
                final class DetailFieldsInit extends k.d.b.k_2 implements k.d.a.m_2 {
                    DetailFieldsInit() {
                        super(2);
                    }

                    @Override
                    public Object 驶(Object o, Object o1) {
                        invoke((JsonFieldSet) o, ((Number) o1).intValue());
                        return k.l_2.驶;
                    }

                    public final void invoke(JsonFieldSet receiver, int i) {
                        k.d.b.j_2.始(receiver, "$receiver");
                        receiver.addIntField("List_ID", getListIdFn());
                        // The detail row sends the list id under "List_ID" and also the auto id
                        // through the same mapper.
                        receiver.addField(Integer.valueOf(getAutoId()), getListIdFn());
                        JsonFieldSet.addStringField(receiver, "GUIdentity", null, 2, null);
                        JsonFieldSet.addDoubleField(receiver, "验货数量", BillUtils.quantityScale, null, 4, null);
                        JsonFieldSet.addStringField(receiver, "已选序列号", null, 2, null);
                        JsonFieldSet.addStringField(receiver, "notes", null, 2, null);
                    }
                }
                // Exactly one detail row is requested.
                receiver.addRepeatedData(1, (k.d.a.m_2) new DetailFieldsInit());
            }
        }
        return RequestBuilderKt.buildRequest(getBundle(), (k.d.a.b_2) new RequestInit());
    }

    @Override
    public void submit() {
        // Bundle.getString with a default returns "" when the key is missing or holds null. A
        // missing number, a null number and an empty number are all rejected here. A number made
        // only of spaces passes.
        CharSequence str = getBundle().getString("fl_BillSn", "");
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("请录入编号");
        }
        // The parent submit runs only once a bill number has been entered.
        super.submit();
    }

    public final int getAutoId() {
        return this.autoId;
    }
}
