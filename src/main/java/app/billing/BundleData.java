/*
 * Adapts an Android Bundle to DataSupply, so lookups by key read the bundle's values.
 */
package app.billing;

import android.os.Bundle;
import kotlin.jvm.internal.Intrinsics;

public final class BundleData<V> implements DataSupply<V> {
   private final Bundle bundle;

   public BundleData(Bundle dataBundle) {
      Intrinsics.checkParameterIsNotNull(dataBundle, "dataBundle");
      this.bundle = dataBundle;
   }

   @Override
   public V get(String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      Object value = this.bundle.get(key);
      V result;
      // The test fails only for null, so a missing key yields null; any other value is cast
      // unchecked to V.
      if(!(value instanceof Object)) {
         result = null;
      } else {
         result = (V) value;
      }

      return result;
   }
}
