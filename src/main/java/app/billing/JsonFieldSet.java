package app.billing;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.util.BillUtils;
import kotlin.jvm.functions.Function2;

/**
 * An ordered set of fields that makes one positional row of the request. The server reads the
 * values by position, so the order of the add calls is the layout. A field with a key reads its
 * value from the data (the order bundle for M_Data, an item row for D_Data rows); addField adds a
 * fixed value. Each optional transform gets the value and the data and returns what is sent.
 */
public final class JsonFieldSet implements JsonWritable {
    private final String name;
    private final Bundle dataBundle;
    private final List<ValueResolver> fields = new ArrayList<>();
    private JSONArray json = new JSONArray();

    public JsonFieldSet(String name, Bundle dataBundle) {
        this.name = name;
        this.dataBundle = dataBundle;
    }

    public final String getName() {
        return this.name;
    }

    public final Iterable<ValueResolver> getFields() {
        return this.fields;
    }

    /** An int, read as an expression of keys (see ExpressionEvaluator). */
    public final void addIntField(String key, Function2 transform) {
        IntegerField field = new IntegerField(key);
        field.setTransform(transform);
        this.fields.add(field);
    }

    public final void addIntField(String key) {
        addIntField(key, null);
    }

    /** A long, read as an expression of keys. */
    public final void addLongField(String key, Function2 transform) {
        LongField field = new LongField(key);
        field.setTransform(transform);
        this.fields.add(field);
    }

    /** Text; a missing value is sent as "". */
    public final void addStringField(String key, Function2 transform) {
        KeyedStringField field = new KeyedStringField(key);
        field.setTransform(transform);
        this.fields.add(field);
    }

    public final void addStringField(String key) {
        addStringField(key, null);
    }

    /** A number rounded to scale decimals. */
    public final void addDoubleField(String key, int scale, Function2 transform) {
        DecimalField field = new DecimalField(key, scale);
        field.setTransform(transform);
        this.fields.add(field);
    }

    public final void addDoubleField(String key, int scale) {
        addDoubleField(key, scale, null);
    }

    /** The stored object itself (e.g. the Date of orderdatetime), which the transform turns into text. */
    public final void addObjectField(String key, Function2 transform) {
        ObjectField field = new ObjectField(key);
        field.setTransform(transform);
        this.fields.add(field);
    }

    /** A 1/0 flag: 1 when the value reads as true. */
    public final void addKeyField(String key) {
        this.fields.add(new KeyedFlag(key));
    }

    /** A fixed value. */
    public final void addField(Object value, Function2 transform) {
        ConstantValue field = new ConstantValue(value);
        field.setTransform(transform);
        this.fields.add(field);
    }

    public final void addField(Object value) {
        addField(value, null);
    }

    /* Kotlin default-argument forms: a set bit 2 of mask leaves out the transform (or, for
     * addDoubleField, the scale, which then is BillUtils.moneyScale, and bit 4 the transform). */

    public static void addIntField(JsonFieldSet set, String key, Function2 transform, int mask, Object marker) {
        set.addIntField(key, (mask & 2) != 0 ? null : transform);
    }

    public static void addStringField(JsonFieldSet set, String key, Function2 transform, int mask, Object marker) {
        set.addStringField(key, (mask & 2) != 0 ? null : transform);
    }

    public static void addField(JsonFieldSet set, Object value, Function2 transform, int mask, Object marker) {
        set.addField(value, (mask & 2) != 0 ? null : transform);
    }

    public static void addDoubleField(JsonFieldSet set, String key, int scale, Function2 transform, int mask, Object marker) {
        set.addDoubleField(key, (mask & 2) != 0 ? BillUtils.moneyScale : scale, (mask & 4) != 0 ? null : transform);
    }

    /** Resolves every field against the order bundle, in order, into this set's row. */
    public final void buildJson() {
        BundleData<Object> data = new BundleData<>(this.dataBundle);
        JSONArray row = new JSONArray();
        for (ValueResolver field : this.fields) {
            row.put(field.resolve(data));
        }
        this.json = row;
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        try {
            jsonObject.put(this.name, this.json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class LongField extends DataKeyField<Long> {
        LongField(String key) {
            super(key);
        }

        @Override
        public Long resolve(DataSupply<? extends Object> dataSupply) {
            Long value = new ExpressionEvaluator(getKey(), dataSupply).evaluate().longValue();
            return ((Number) getTransform().invoke(value, dataSupply)).longValue();
        }
    }

    private static final class ObjectField extends DataKeyField<Object> {
        ObjectField(String key) {
            super(key);
        }

        @Override
        public Object resolve(DataSupply<? extends Object> dataSupply) {
            return getTransform().invoke(dataSupply.get(getKey()), dataSupply);
        }
    }
}
