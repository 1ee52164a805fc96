package app.billing;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.order.OrderData;
import kotlin.jvm.functions.Function2;

/**
 * The detail rows of a request (D_Data1): one JsonFieldSet per addRow, each laid out by its init,
 * which gets the set's index. fillRows turns the goods items into rows: set 0 lays out the items of
 * list1, set 1 those of list2 (the second list of type 14 bills).
 */
public class BaseExportTask implements JsonWritable {
    private final String name;
    private final Bundle dataBundle;
    private final OrderData orderData;
    private final List<JsonFieldSet> fieldSets = new ArrayList<>();
    private final JSONArray jsonArray = new JSONArray();

    public BaseExportTask(String name, Bundle dataBundle) {
        this.name = name;
        this.dataBundle = dataBundle;
        this.orderData = new OrderData(dataBundle);
    }

    public final void addRow(Function2<? super JsonFieldSet, ? super Integer, ?> init) {
        JsonFieldSet fieldSet = new JsonFieldSet(this.name, this.dataBundle);
        init.invoke(fieldSet, this.fieldSets.size());
        this.fieldSets.add(fieldSet);
    }

    /** Called once every row layout is added. */
    public final void finish() {
        fillRows();
    }

    public void fillRows() {
        int index = 0;
        for (JsonFieldSet fieldSet : this.fieldSets) {
            List<Map<String, String>> items = index == 0 ? this.orderData.getList12() : index == 1 ? this.orderData.getList22() : new ArrayList<Map<String, String>>();
            for (Map<String, String> item : items) {
                RowMapView row = new RowMapView(item);
                JSONArray values = new JSONArray();
                for (ValueResolver field : fieldSet.getFields()) {
                    values.put(field.resolve(row));
                }
                this.jsonArray.put(values);
            }
            index++;
        }
    }

    public final Iterable<JsonFieldSet> getFieldSets() {
        return this.fieldSets;
    }

    public final JSONArray getJsonArray() {
        return this.jsonArray;
    }

    public final OrderData getOrderData() {
        return this.orderData;
    }

    @Override
    public void writeTo(JSONObject jsonObject) {
        try {
            jsonObject.put(this.name, this.jsonArray);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
