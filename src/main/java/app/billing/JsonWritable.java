/*
 * Contract for parts that write their own entries into a shared JSONObject.
 */
package app.billing;

import org.json.JSONObject;

public interface JsonWritable {
    void writeTo(JSONObject jsonObject);
}
