package app.data;

import org.json.JSONObject;

/** A DataCallback that takes a reply that is no row list as its JSON. */
public interface JsonCallback extends DataCallback {
    void onJsonLoaded(JSONObject json);
}
