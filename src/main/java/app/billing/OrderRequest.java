/*
 * Builds the JSON request for an order from an Android Bundle, and has BillUtils validate that
 * bundle in check. createPage hands RequestBuilderKt.buildRequest the bundle and a spec lambda.
 * The spec registers three header producers, a master field set, a repeated detail field set, and
 * then the detail data from getRenderer. Most fields name a key to read from the row's DataSupply,
 * while others add a fixed value. The nested lambdas act as transforms that rewrite a read value
 * using getters such as getSignature, getQuantity and getMoneyCount. Those getters are called
 * whenever a transform runs, while signTeamCode is fixed once per createPage call.
 */
package app.billing;

import android.os.Bundle;

import app.util.BillUtils;
import app.util.CommonUtil;
import com.fensatra.t1fx.activity.BaseApplication;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class OrderRequest extends OrderCalculator {
   public OrderRequest(Bundle bundle) {
      super(bundle);
      Intrinsics.checkParameterIsNotNull(bundle, "bundle");
   }

   @Override
   public JsonRequest createPage() {
      // Bundle.getInt gives 0 for a missing key, so DZSign 3 and TeamNo 12 give "31211", and a
      // bundle with neither key gives "0011"; the one string is added to every detail row.
      String signTeamCode = "" + this.getBundle().getInt("DZSign") + this.getBundle().getInt("TeamNo") + "11";

      // Describes the request: header blocks, the master record and the repeated detail rows.
      final class RequestSpec extends Lambda implements Function1 {
         RequestSpec() {
            super(1);
         }

         @Override
         public Object invoke(Object o) {
            invoke((JsonRequest) o);
            return Unit.INSTANCE;
         }

         /**
          * Registers the header producers first, then the master record, the repeated detail rows
          * and finally the detail data; each header producer is a shared singleton that uses its
          * receiver only for a null check.
          */
         public final void invoke(JsonRequest request) {
            Intrinsics.checkParameterIsNotNull(request, "$receiver");
            request.addCall(WLSourceBlock.INSTANCE);
            request.addVersion(ProNameBlock.INSTANCE);
            request.addUserId(StoreIdBlock.INSTANCE);

            final class MasterFields extends Lambda implements Function1 {
               MasterFields() {
                  super(1);
               }

               @Override
               public Object invoke(Object o) {
                  invoke((JsonFieldSet) o);
                  return Unit.INSTANCE;
               }

               /**
                * Fields are added in a fixed sequence; several take a getter's value instead of a
                * key, and preferential and memcardno are added a second time further down with a
                * transform.
                */
               public final void invoke(JsonFieldSet fields) {
                  Intrinsics.checkParameterIsNotNull(fields, "$receiver");
                  fields.addIntField("orderid", OrderRequest.this.getRegion());
                  JsonFieldSet.addStringField(fields, "orderno", null, 2, null);
                  // Passes the signature value itself, not a key name; the same value drives the
                  // branches below and the choices in the detail rows.
                  JsonFieldSet.addField(fields, OrderRequest.this.getSignature(), null, 2, null);
                  JsonFieldSet.addStringField(fields, "orderdate", null, 2, null);
                  // TimeFormatBlock formats the read value as HH:mm:ss and returns an empty string
                  // when there is none.
                  fields.addObjectField("orderdatetime", TimeFormatBlock.INSTANCE);
                  fields.addKeyField("submit");
                  JsonFieldSet.addDoubleField(fields, "preferential", 0, null, 6, null);
                  // Both branches add the same two keys and differ only in order: signature 7 puts
                  // settleid before partnerid.
                  if(OrderRequest.this.getSignature() != 7) {
                     JsonFieldSet.addIntField(fields, "partnerid", null, 2, null);
                     JsonFieldSet.addIntField(fields, "settleid", null, 2, null);
                  } else {
                     JsonFieldSet.addIntField(fields, "settleid", null, 2, null);
                     JsonFieldSet.addIntField(fields, "partnerid", null, 2, null);
                  }

                  // storeid and outstockid both get the same getGift() argument.
                  fields.addIntField("storeid", OrderRequest.this.getGift());
                  fields.addIntField("outstockid", OrderRequest.this.getGift());
                  JsonFieldSet.addIntField(fields, "staffid", null, 2, null);
                  JsonFieldSet.addIntField(fields, "departid", null, 2, null);
                  JsonFieldSet.addStringField(fields, "additional", null, 2, null);
                  JsonFieldSet.addStringField(fields, "notes", null, 2, null);
                  // The effective user id is added directly here and again in each detail row;
                  // StoreIdBlock supplies the same value as a header.
                  JsonFieldSet.addField(fields, BaseApplication.getEffectiveUserId(), null, 2, null);
                  fields.addKeyField("pricetracked");
                  JsonFieldSet.addStringField(fields, "memcardno", null, 2, null);
                  JsonFieldSet.addDoubleField(fields, "cardpayvalue", 0, null, 6, null);
                  JsonFieldSet.addDoubleField(fields, "pointvalue", 0, null, 6, null);
                  JsonFieldSet.addDoubleField(fields, "pointmoney", 0, null, 6, null);

                  // The preferential amount is what remains of the total after the given value.
                  final class PreferentialRemainder extends Lambda implements Function2 {
                     PreferentialRemainder() {
                        super(2);
                     }

                     /**
                      * Example: a getMoneyCount of 100.00 and a read value of 95.5 give 4.5; the
                      * supply itself is ignored.
                      */
                     public final double invoke(double value, DataSupply<? extends Object> dataSupply) {
                        Intrinsics.checkParameterIsNotNull(dataSupply, "<anonymous parameter 1>");
                        return OrderRequest.this.getMoneyCount().doubleValue() - value;
                     }

                     @Override
                     public Object invoke(Object o, Object o1) {
                        return invoke(((Number) o).doubleValue(), (DataSupply) o1);
                     }
                  }
                  // This second preferential entry carries the remainder transform; the one added
                  // earlier under the same key has none.
                  JsonFieldSet.addDoubleField(fields, "preferential", 0, new PreferentialRemainder(), 2, null);

                  final class MemCardNoOverride extends Lambda<String> implements Function2<String, DataSupply<? extends Object>, String> {
                     MemCardNoOverride() {
                        super(2);
                     }

                     @Override
                     public final String invoke(String s, DataSupply<? extends Object> dataSupply) {
                        Intrinsics.checkParameterIsNotNull(s, "s");
                        Intrinsics.checkParameterIsNotNull(dataSupply, "<anonymous parameter 1>");
                        String result;
                        if(s.length() != 0) {
                           result = OrderRequest.this.getBuffer().toString();
                           Intrinsics.checkExpressionValueIsNotNull(result, "pointInfo.toString()");
                        } else {
                           result = s;
                        }

                        return result;
                     }
                  }
                  fields.addStringField("memcardno", new MemCardNoOverride());
                  JsonFieldSet.addField(fields, -1, null, 2, null);
                  // Goes through OrderSourceBlock, so any source other than 2 is sent as 1.
                  fields.addIntField("ordersource", OrderSourceBlock.INSTANCE);
                  JsonFieldSet.addDoubleField(fields, "alreadypay", 0, null, 6, null);
                  JsonFieldSet.addDoubleField(fields, "alreadyprepay", 0, null, 6, null);
                  JsonFieldSet.addStringField(fields, "arrivedate", null, 2, null);
                  JsonFieldSet.addStringField(fields, "deliveryadd", null, 2, null);
                  JsonFieldSet.addStringField(fields, "deliveryman", null, 2, null);
                  JsonFieldSet.addStringField(fields, "deliveryMobile", null, 2, null);
                  JsonFieldSet.addStringField(fields, "UUID", null, 2, null);

                  final class CheckEditReset extends Lambda implements Function2 {
                     CheckEditReset() {
                        super(2);
                     }

                     /**
                      * Example: with a getQuantity of 0, a read value of 42 becomes 0; with any
                      * other quantity, 42 is kept.
                      */
                     public final long invoke(long value, DataSupply<? extends Object> dataSupply) {
                        Intrinsics.checkParameterIsNotNull(dataSupply, "<anonymous parameter 1>");
                        long result;
                        if(OrderRequest.this.getQuantity() == 0) {
                           result = 0L;
                        } else {
                           result = value;
                        }

                        return result;
                     }

                     @Override
                     public Object invoke(Object o, Object o1) {
                        return invoke(((Number) o).longValue(), (DataSupply) o1);
                     }
                  }
                  fields.addLongField("s_checkEdit", new CheckEditReset());
               }
            }
            request.addMasterData(new MasterFields());

            final class DetailFields extends Lambda implements Function2 {
               DetailFields() {
                  super(2);
               }

               @Override
               public Object invoke(Object o, Object o1) {
                  invoke((JsonFieldSet) o, ((Number) o1).intValue());
                  return Unit.INSTANCE;
               }

               /**
                * Receives a row index; the index matters only for signature 14, in the store
                * fallback and in the bill type.
                */
               public final void invoke(JsonFieldSet fields, int index) {
                  Intrinsics.checkParameterIsNotNull(fields, "$receiver");
                  fields.addIntField("ListID", OrderRequest.this.getRegion());
                  // getQuantity is added as a value in every row; CheckEditReset also reads it for
                  // the master record.
                  JsonFieldSet.addField(fields, OrderRequest.this.getQuantity(), null, 2, null);

                  // Falls back to a default store when the row has none.
                  final class StoreIdFallback extends Lambda implements Function2 {
                     StoreIdFallback() {
                        super(2);
                     }

                     public final int invoke(int storeId, DataSupply<? extends Object> dataSupply) {
                        Intrinsics.checkParameterIsNotNull(dataSupply, "<anonymous parameter 1>");
                        // Example: a stored id of 5 stays 5; an id of 0 gives getInstant() with
                        // signature 1, 3 or 7, or with signature 14 on row 0; any other case, such
                        // as signature 14 on row 1, gives getMarket().
                        return storeId <= 0
                              ? !ArraysKt.contains(new int[]{1, 7, 3}, OrderRequest.this.getSignature())
                              && (OrderRequest.this.getSignature() != 14 || index != 0) ? OrderRequest.this.getMarket() : OrderRequest.this.getInstant() : storeId;
                     }

                     @Override
                     public Object invoke(Object o, Object o1) {
                        return invoke(((Number) o).intValue(), (DataSupply) o1);
                     }
                  }
                  fields.addIntField("仓库ID", new StoreIdFallback());
                  JsonFieldSet.addIntField(fields, "商品ID", null, 2, null);
                  JsonFieldSet.addIntField(fields, "单位ID", null, 2, null);
                  JsonFieldSet.addStringField(fields, "批号", null, 2, null);
                  JsonFieldSet.addStringField(fields, "出厂日期", null, 2, null);
                  JsonFieldSet.addDoubleField(fields, "数量", BillUtils.quantityScale, null, 4, null);
                  JsonFieldSet.addDoubleField(fields, "单价", BillUtils.amountScale, null, 4, null);
                  JsonFieldSet.addIntField(fields, "批次", null, 2, null);
                  JsonFieldSet.addDoubleField(fields, "折扣", 0, null, 6, null);
                  JsonFieldSet.addDoubleField(fields, "折后单价", BillUtils.amountScale, null, 4, null);
                  JsonFieldSet.addField(fields, 0, null, 2, null);
                  fields.addKeyField("赠品");
                  JsonFieldSet.addStringField(fields, "notes", null, 2, null);
                  // Signature 0 reads the same key as above again and divides it by the row's rate
                  // via ConvertPriceBlock; every other signature reads the key in the else branch
                  // instead.
                  if(OrderRequest.this.getSignature() == 0) {
                     fields.addDoubleField("折后单价", 8, ConvertPriceBlock.INSTANCE);
                  } else {
                     JsonFieldSet.addDoubleField(fields, "成本价?:成本单价", 8, null, 4, null);
                  }

                  JsonFieldSet.addStringField(fields, "保质期截止日期", null, 2, null);
                  JsonFieldSet.addField(fields, signTeamCode, null, 2, null);
                  JsonFieldSet.addIntField(fields, "iscost", null, 2, null);
                  JsonFieldSet.addStringField(fields, "条码", null, 2, null);
                  JsonFieldSet.addIntField(fields, "保质期", null, 2, null);
                  Object billType;
                  // Examples: signature 14 gives 1 on row 0 and 2 on row 1, signature 4 gives 2,
                  // and signature 3 gives 1; any other signature is left to
                  // CommonUtil.mapTypeCode.
                  if(OrderRequest.this.getSignature() == 14) {
                     billType = index + 1;
                  } else if(OrderRequest.this.getSignature() == 4) {
                     billType = 2;
                  } else if(OrderRequest.this.getSignature() == 3) {
                     billType = 1;
                  } else {
                     billType = CommonUtil.mapTypeCode(OrderRequest.this.getSignature());
                  }

                  JsonFieldSet.addField(fields, billType, null, 2, null);
                  JsonFieldSet.addStringField(fields, "特价", null, 2, null);
                  // Both take getGift(), like storeid and outstockid in the master record;
                  // BillTypeOverride below reads this row's Bill_ID back from the supply.
                  fields.addIntField("List_ID", OrderRequest.this.getGift());
                  fields.addIntField("Bill_ID", OrderRequest.this.getGift());
                  JsonFieldSet.addIntField(fields, "货位ID", null, 2, null);
                  JsonFieldSet.addIntField(fields, "货位ID1", null, 2, null);
                  JsonFieldSet.addStringField(fields, "序列号", null, 2, null);
                  JsonFieldSet.addStringField(fields, "保质期单位", null, 2, null);
                  JsonFieldSet.addField(fields, BaseApplication.getEffectiveUserId(), null, 2, null);

                  // Rows that already belong to a bill get the order type shifted by 5.
                  final class BillTypeOverride extends Lambda implements Function2 {
                     BillTypeOverride() {
                        super(2);
                     }

                     public final int invoke(int value, DataSupply<? extends Object> dataSupply) {
                        Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
                        int result;
                        // Example: signature 4 and a Bill_ID of 12 give 9.
                        if(CommonUtil.toIntOrZero(dataSupply.get("Bill_ID")) > 0) {
                           result = OrderRequest.this.getSignature() + 5;
                        } else {
                           result = value;
                        }

                        return result;
                     }

                     @Override
                     public Object invoke(Object o, Object o1) {
                        return invoke(((Number) o).intValue(), (DataSupply) o1);
                     }
                  }
                  // The field starts at -1, so a row whose Bill_ID is not positive sends -1.
                  fields.addField(-1, new BillTypeOverride());
               }
            }
            request.addRepeatedData(2, new DetailFields());
            request.addDetailData(OrderRequest.this.getRenderer());
         }
      }
      // Builds the request from the bundle and the spec; the lambdas read OrderRequest's getters
      // only when the builder invokes them.
      return RequestBuilderKt.buildRequest(this.getBundle(), new RequestSpec());
   }

   @Override
   public void check() {
      // Validation is handed entirely to BillUtils.validateOrder, on the same bundle that
      // createPage reads.
      BillUtils.validateOrder(this.getBundle());
   }
}
