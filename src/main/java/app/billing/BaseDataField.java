package app.billing;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * A single named entry of the request JSON (Call, VER, UserID).
 */
public abstract class BaseDataField implements JsonWritable {
    private final String name;
    private final Bundle dataBundle;

    public BaseDataField(String name, Bundle dataBundle) {
        this.name = name;
        this.dataBundle = dataBundle;
    }

    public final String getName() {
        return this.name;
    }

    protected final Bundle getDataBundle() {
        return this.dataBundle;
    }

    /** Puts this field's value under its name; a subclass with a value overrides it. */
    public void putToJson(JSONObject jsonObject) {
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        putToJson(jsonObject);
    }
}
