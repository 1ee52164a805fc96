package app.billing;

import com.fensatra.t1fx.activity.BaseApplication;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProNameBlock extends Lambda implements Function1<StringJsonField, String> {
   public static final ProNameBlock INSTANCE = new ProNameBlock();

   ProNameBlock() {
      super(1);
   }

   @Override
   public final String invoke(StringJsonField receiver) {
      Intrinsics.始(receiver, "$receiver");
      // Read fresh on every invocation, so a changed pro name reaches later requests.
      String proName = BaseApplication.getProname();
      Intrinsics.驶(proName, "BaseApplication.getProname()");
      return proName;
   }
}
