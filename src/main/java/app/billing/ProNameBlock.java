/*
 * Header producer that OrderRequest passes to addVersion; it uses its receiver only for a null
 * check and returns BaseApplication.getProName().
 */
package app.billing;

import com.fensatra.t1fx.activity.BaseApplication;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProNameBlock extends Lambda<String> implements Function1<StringJsonField, String> {
   public static final ProNameBlock INSTANCE = new ProNameBlock();

   ProNameBlock() {
      super(1);
   }

   @Override
   public final String invoke(StringJsonField receiver) {
      Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
      String proName = BaseApplication.getProName();
      // Throws if getProName returns null, so the header never gets a null string.
      Intrinsics.checkExpressionValueIsNotNull(proName, "BaseApplication.getProName()");
      return proName;
   }
}
