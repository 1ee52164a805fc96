/*
 * Shared field transform that divides a price by a rate read from the row's data supply;
 * OrderRequest applies it to detail rows when the signature is 0.
 */
package app.billing;

import app.util.CommonUtil;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ConvertPriceBlock extends Lambda implements Function2 {
   public static final ConvertPriceBlock INSTANCE = new ConvertPriceBlock();

   ConvertPriceBlock() {
      super(2);
   }

   public final double invoke(double price, DataSupply<? extends Object> dataSupply) {
      Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
      // Example: a price of 12.0 and a rate of 3 give 4.0; a zero rate gives infinity through
      // double division.
      return price / CommonUtil.toBigDecimal(dataSupply.get("换算率")).doubleValue();
   }

   @Override
   public Object invoke(Object o, Object o1) {
      return invoke(((Number) o).doubleValue(), (DataSupply) o1);
   }
}
