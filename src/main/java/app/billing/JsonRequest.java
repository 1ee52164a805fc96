/*
 * Collects named JSON parts as children and writes them into one JSONObject in the order they were
 * added. Each add method creates a field or section bound to the shared data bundle, gives it the
 * caller's initializer and appends it to children. getJsonObject builds a fresh object through
 * jsonFactory on each call, so parts added later show up in the next result, and toString
 * serializes that object. Every child writes into the same object, so a later part that puts an
 * existing key replaces the earlier value.
 */
package app.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import app.order.OrderData;

import org.json.JSONObject;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.jvm.internal.Intrinsics;

public class JsonRequest implements JsonWritable {
    private final Bundle dataBundle;
    /**
     * Both the write order and the overwrite order follow this list.
     */
    private final ArrayList<JsonWritable> children;
    /**
     * Built from the same bundle at construction and handed out only through getItemHolder.
     */
    private final OrderData itemHolder;
    private final kotlin.jvm.functions.Function0 jsonFactory;

    public JsonRequest(Bundle dataBundle) {
        Intrinsics.checkParameterIsNotNull(dataBundle, "dataBundle");
        this.dataBundle = dataBundle;
        this.children = new ArrayList();
        this.itemHolder = new OrderData(this.dataBundle);
        final class JsonObjectFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
            JsonObjectFactory() {
                super(0);
            }

            public final JSONObject create() {
                JSONObject json = new JSONObject();
                writeTo(json);
                return json;
            }

            @Override
            public Object invoke() {
                return create();
            }
        }
        // The factory calls this request's writeTo, which is overridable, so a subclass override
        // and any children added after construction are used.
        this.jsonFactory = new JsonObjectFactory();
    }

    @Override
    public String toString() {
        String text = getJsonObject().toString();
        Intrinsics.checkExpressionValueIsNotNull((Object) text, "jsonObject.toString()");
        return text;
    }

    protected final Bundle getDataBundle() {
        return this.dataBundle;
    }

    public final void addVersion(kotlin.jvm.functions.Function1<? super StringJsonField, String> init) {
        Intrinsics.checkParameterIsNotNull(init, "init");
        StringJsonField field = new StringJsonField("VER", this.dataBundle);
        // init receives the field itself, and its return value becomes the VER value.
        field.setValue(init.invoke(field));
        this.children.add(field);
    }

    protected final OrderData getItemHolder() {
        return this.itemHolder;
    }

    public final void addUserId(kotlin.jvm.functions.Function1<? super UserIdField, Integer> init) {
        Intrinsics.checkParameterIsNotNull(init, "init");
        UserIdField field = new UserIdField("UserID", this.dataBundle);
        // init's result is narrowed with intValue and stored as the UserID value.
        field.setUserId(((Number) init.invoke(field)).intValue());
        this.children.add(field);
    }

    public final JSONObject getJsonObject() {
        return (JSONObject) this.jsonFactory.invoke();
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        for (JsonWritable child : this.children) {
            child.writeTo(jsonObject);
        }
    }

    public final void addMasterData(kotlin.jvm.functions.Function1<? super JsonFieldSet, kotlin.Unit> init) {
        Intrinsics.checkParameterIsNotNull(init, "init");
        JsonFieldSet fields = new JsonFieldSet("M_Data", this.dataBundle);
        init.invoke(fields);
        // buildJson runs only after the initializer has added all of its fields.
        fields.buildJson();
        this.children.add(fields);
    }

    public final void addRepeatedData(int times, kotlin.jvm.functions.Function2<? super JsonFieldSet, ? super Integer, kotlin.Unit> init) {
        Intrinsics.checkParameterIsNotNull(init, "init");
        // A count of 0 or below throws; a count of 3 calls rows.addRow(init) three times.
        if (!(times > 0)) {
            throw new IllegalArgumentException("必须大于0");
        }
        BaseExportTask rows = new BaseExportTask("D_Data1", this.dataBundle);
        Iterator iterator = ((Iterable) new IntRange(0, times - 1)).iterator();
        while (iterator.hasNext()) {
            ((IntIterator) iterator).nextInt();
            rows.addRow(init);
        }
        // finish runs once, after all rows are added and before the section joins children.
        rows.finish();
        this.children.add(rows);
    }

    public final void addCall(kotlin.jvm.functions.Function1<? super StringJsonField, String> init) {
        Intrinsics.checkParameterIsNotNull(init, "init");
        StringJsonField field = new StringJsonField("Call", this.dataBundle);
        field.setValue(init.invoke(field));
        this.children.add(field);
    }

    public final void addDetailData(kotlin.jvm.functions.Function2<? super JsonFieldSet, ? super Integer, kotlin.Unit> init) {
        Intrinsics.checkParameterIsNotNull(init, "init");
        JsonRowsTask rows = new JsonRowsTask("D_Data2", this.dataBundle);
        // Unlike addRepeatedData, D_Data2 gets a single addRow followed by fillRows.
        rows.addRow(init);
        rows.fillRows();
        this.children.add(rows);
    }
}
