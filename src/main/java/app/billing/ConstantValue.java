/*
 * A field with a fixed value and an empty key: resolve passes the stored value, not a looked-up
 * one, through the inherited transform.
 */
package app.billing;

import kotlin.jvm.internal.Intrinsics;

public final class ConstantValue<V> extends DataKeyField<V> {
   private final V value;

   public ConstantValue(V value) {
      super("");
      this.value = value;
   }

   @Override
   public V resolve(DataSupply<? extends Object> dataSupply) {
      Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
      return this.getTransform().invoke(this.value, dataSupply);
   }
}
