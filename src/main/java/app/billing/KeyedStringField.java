/*
 * Looks up this field's key in a DataSupply, converts the value to text, and returns the inherited
 * transform's result for that text together with the supply.
 */
package app.billing;

import kotlin.jvm.functions.Function2;

public final class KeyedStringField extends DataKeyField {
   @Override
   public Object resolve(DataSupply supply) {
      return this.resolveString(supply);
   }

   public String resolveString(DataSupply<? extends Object> dataSupply) {
      Function2 transform = this.getTransform();
      Object value = dataSupply.get(this.getKey());
      String text;
      if (value != null) {
         String str = value.toString();
         if (str != null) {
            text = str;
            return (String)transform.invoke(text, dataSupply);
         }
      }

      // A null value or a null toString result both fall back to empty text, which still goes
      // through the transform.
      text = "";
      return (String)transform.invoke(text, dataSupply);
   }

   public KeyedStringField(String key) {
      super(key);
   }
}
