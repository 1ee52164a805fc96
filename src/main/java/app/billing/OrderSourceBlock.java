/*
 * Shared transform for the order source field that keeps the value 2 and maps every other value to
 * 1.
 */
package app.billing;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class OrderSourceBlock extends Lambda implements Function2 {
   public static final OrderSourceBlock INSTANCE = new OrderSourceBlock();

   OrderSourceBlock() {
      super(2);
   }

   public final int invoke(int source, DataSupply<? extends Object> dataSupply) {
      Intrinsics.checkParameterIsNotNull(dataSupply, "<anonymous parameter 1>");
      int result;
      // Examples: 2 stays 2, while 0, 1 and 5 all become 1.
      if(source != 2) {
         result = 1;
      } else {
         result = source;
      }

      return result;
   }

   @Override
   public Object invoke(Object o, Object o1) {
      // Unboxes the Number argument; a non-Number throws ClassCastException.
      return invoke(((Number) o).intValue(), (DataSupply) o1);
   }
}
