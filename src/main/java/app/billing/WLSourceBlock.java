/*
 * Header producer that OrderRequest passes to addCall; after a null check on the receiver it
 * always returns the constant string "WL".
 */
package app.billing;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class WLSourceBlock extends Lambda<String> implements Function1<StringJsonField, String> {
   public static final WLSourceBlock INSTANCE = new WLSourceBlock();

   WLSourceBlock() {
      super(1);
   }

   @Override
   public final String invoke(StringJsonField receiver) {
      Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
      return "WL";
   }
}
