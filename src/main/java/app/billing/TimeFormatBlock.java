package app.billing;

import java.text.SimpleDateFormat;
import java.util.Locale;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TimeFormatBlock extends Lambda<String> implements Function2<Object, DataSupply<? extends Object>, String> {
   public static final TimeFormatBlock INSTANCE = new TimeFormatBlock();

   TimeFormatBlock() {
      super(2);
   }

   @Override
   public final String invoke(Object it, DataSupply<? extends Object> dataSupply) {
      // A new document has no time yet until it is stored (OrderDbHelper sets it on a local save).
      if (it == null) return "";
      Intrinsics.checkParameterIsNotNull(dataSupply, "<anonymous parameter 1>");
      // Keeps only the 24-hour time of day, e.g. 14:05:09, and drops the date. A new formatter per
      // call shares no SimpleDateFormat across threads.
      String formatted = (new SimpleDateFormat("HH:mm:ss", Locale.CHINA)).format(it);
      Intrinsics.checkExpressionValueIsNotNull(formatted, "SimpleDateFormat(\"HH:mm:\u2026 Locale.CHINA).format(it)");
      return formatted;
   }
}
