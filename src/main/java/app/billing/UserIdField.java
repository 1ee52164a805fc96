/*
 * Writes a single int under the field's name into a JSONObject. The value is 0 until setUserId is
 * called.
 */
package app.billing;

import android.os.Bundle;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class UserIdField extends BaseDataField {
    private int userId;

    public UserIdField(String name, Bundle dataBundle) {
        super(name, dataBundle);
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(dataBundle, "dataBundle");
    }

    public final void setUserId(int i) {
        this.userId = i;
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        // JSONObject.put declares the checked JSONException, which writeTo does not declare, so a
        // failure goes through rethrow and leaves as the original exception, not wrapped.
        try {
            Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
            jsonObject.put(getName(), this.userId);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Passes checked exceptions on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
