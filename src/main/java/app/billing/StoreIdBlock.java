/*
 * Header producer that OrderRequest passes to addUserId; it returns
 * BaseApplication.getEffectiveUserId(), the same value that the master and detail records add as a
 * plain field.
 */
package app.billing;

import com.fensatra.t1fx.activity.BaseApplication;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StoreIdBlock extends Lambda implements Function1 {
   public static final StoreIdBlock INSTANCE = new StoreIdBlock();

   StoreIdBlock() {
      super(1);
   }

   public final int invoke(UserIdField receiver) {
      Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
      return BaseApplication.getEffectiveUserId();
   }

   @Override
   public Object invoke(Object o) {
      return invoke((UserIdField) o);
   }
}
