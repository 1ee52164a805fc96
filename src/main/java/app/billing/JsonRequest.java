package app.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import app.order.OrderData;

import org.json.JSONObject;

/**
 * Root of a request. Each child writes into one shared JSONObject, in the order the children were
 * added.
 */
public class JsonRequest implements JsonWritable {
    private final Bundle dataBundle;
    private final ArrayList<JsonWritable> children;
    private final OrderData itemHolder;
    private final k.c_2 jsonLazy;
    // Property metadata for the lazily built jsonObject
    static final k.g.g_2[] propertyDelegates = {(k.g.g_2) k.d.b.s.驶(new k.d.b.q(k.d.b.s.驶(JsonRequest.class), "jsonObject", "getJsonObject()Lorg/json/JSONObject;"))};

    public JsonRequest(Bundle dataBundle) {
        k.d.b.j_2.始(dataBundle, "dataBundle");
        this.dataBundle = dataBundle;
        this.children = new ArrayList();
        this.itemHolder = new OrderData(this.dataBundle);
        final class JsonObjectFactory extends k.d.b.k_2 implements k.d.a.a_2 {
            JsonObjectFactory() {
                super(0);
            }

            /**
             * Each call builds a new JSONObject from the children present at that moment.
             */
            public final JSONObject create() {
                JSONObject json = new JSONObject();
                writeTo(json);
                return json;
            }

            @Override
            public Object 驶() {
                return create();
            }
        }
        this.jsonLazy = k.d_2.驶((k.d.a.a_2) new JsonObjectFactory());
    }

    @Override
    public String toString() {
        // toString goes through getJsonObject, so the text matches the object getJsonObject
        // returns.
        String text = getJsonObject().toString();
        k.d.b.j_2.驶((Object) text, "jsonObject.toString()");
        return text;
    }

    protected final Bundle getDataBundle() {
        return this.dataBundle;
    }

    public final void addVersion(k.d.a.b_2<? super StringJsonField, String> init) {
        k.d.b.j_2.始(init, "init");
        StringJsonField field = new StringJsonField("VER", this.dataBundle);
        // init receives the field itself, and whatever it returns becomes the field's value.
        field.setValue((String) init.驶(field));
        this.children.add(field);
    }

    protected final OrderData getItemHolder() {
        return this.itemHolder;
    }

    public final void addUserId(k.d.a.b_2<? super UserIdField, Integer> init) {
        k.d.b.j_2.始(init, "init");
        UserIdField field = new UserIdField("UserID", this.dataBundle);
        field.setUserId(((Number) init.驶(field)).intValue());
        this.children.add(field);
    }

    public final JSONObject getJsonObject() {
        k.c_2 lazy = this.jsonLazy;
        k.g.g_2 property = propertyDelegates[0];
        return (JSONObject) lazy.驶();
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        k.d.b.j_2.始(jsonObject, "jsonObject");
        for (JsonWritable child : this.children) {
            child.writeTo(jsonObject);
        }
    }

    public final void addMasterData(k.d.a.b_2<? super JsonFieldSet, k.l_2> init) {
        k.d.b.j_2.始(init, "init");
        JsonFieldSet fields = new JsonFieldSet("M_Data", this.dataBundle);
        // init fills the set before buildJson runs. The set is appended only after it has been
        // built.
        init.驶(fields);
        fields.buildJson();
        this.children.add(fields);
    }

    public final void addRepeatedData(int times, k.d.a.m_2<? super JsonFieldSet, ? super Integer, k.l_2> init) {
        k.d.b.j_2.始(init, "init");
        // A count of 0 or less is rejected before any rows object is created.
        if (!(times > 0)) {
            throw new IllegalArgumentException("必须大于0");
        }
        BaseExportTask rows = new BaseExportTask("D_Data1", this.dataBundle);
        Iterator iterator = ((Iterable) new k.f.c_2(0, times - 1)).iterator();
        while (iterator.hasNext()) {
            ((k.a.s) iterator).始();
            // The same init is added once per iteration. The loop index is not passed to it.
            rows.addRow(init);
        }
        rows.finish();
        this.children.add(rows);
    }

    public final void addCall(k.d.a.b_2<? super StringJsonField, String> init) {
        k.d.b.j_2.始(init, "init");
        StringJsonField field = new StringJsonField("Call", this.dataBundle);
        field.setValue((String) init.驶(field));
        this.children.add(field);
    }

    public final void addDetailData(k.d.a.m_2<? super JsonFieldSet, ? super Integer, k.l_2> init) {
        k.d.b.j_2.始(init, "init");
        JsonRowsTask rows = new JsonRowsTask("D_Data2", this.dataBundle);
        // A single init is registered for D_Data2, and fillRows then produces the rows.
        rows.addRow(init);
        rows.fillRows();
        this.children.add(rows);
    }
}
