/*
 * A field that turns the supply's value under its own key into the Integer 1 or 0, depending on
 * CommonUtil.isTrue.
 */
package app.billing;

import app.util.CommonUtil;
import kotlin.jvm.internal.Intrinsics;

public final class KeyedFlag extends DataKeyField {
   public KeyedFlag(String key) {
      super(key);
      Intrinsics.checkParameterIsNotNull(key, "key");
   }

   @Override
   public Object resolve(DataSupply dataSupply) {
      return checkFlag(dataSupply);
   }

   public Integer checkFlag(DataSupply<? extends Object> dataSupply) {
      // Defaults to 0; only a value that isTrue accepts raises it to 1.
      byte flag = 0;
      Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
      if(CommonUtil.isTrue(dataSupply.get(this.getKey()))) {
         flag = 1;
      }

      return Integer.valueOf(flag);
   }
}
