/*
 * Holds a named string value, empty until setValue is called, and writes it into a JSONObject
 * under the field's name. A JSONException from put is rethrown unchecked, without wrapping.
 */
package app.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringJsonField extends BaseDataField {
   private String value = "";

   public final void setValue(String value) {
      this.value = value;
   }

   @Override
   public void putToJson(JSONObject jsonObject) {
      try {
         jsonObject.put(this.getName(), this.value);
      } catch (JSONException e) {
         // rethrow never returns; the throw statement only marks this path as ending.
         throw rethrow(e);
      }
   }

   public StringJsonField(String name, Bundle dataBundle) {
      super(name, dataBundle);
   }

   // Rethrows a checked exception without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
