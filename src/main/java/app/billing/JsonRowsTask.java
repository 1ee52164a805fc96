/*
 * Export task that fills the shared JSON array with one inner array for each pair of field set and
 * account row.
 */
package app.billing;

import android.os.Bundle;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

public final class JsonRowsTask extends BaseExportTask {
    public JsonRowsTask(String str, Bundle bundle) {
        super(str, bundle);
        Intrinsics.checkNotNullParameter(str, "name");
        Intrinsics.checkNotNullParameter(bundle, "dataBundle");
    }

    @Override // app.billing.BaseExportTask
    public void fillRows() {
        Iterable<JsonFieldSet> fieldSets = getFieldSets();
        JSONArray jsonArray = getJsonArray();
        // Field sets form the outer loop, so rows repeat per set: 2 sets and 3 rows append 6 inner
        // arrays, grouped by set.
        for (JsonFieldSet jsonFieldSet : fieldSets) {
            for (Map<String, String> map : getOrderData().getAccountList2()) {
                RowMapView rowMapView = new RowMapView(map);
                JSONArray jSONArray = new JSONArray();
                // Each inner array holds one value per resolver, in the set's field order, read
                // through a RowMapView of the row map.
                for (ValueResolver valueResolver : jsonFieldSet.getFields()) {
                    jSONArray.put(valueResolver.resolve(rowMapView));
                }
                jsonArray.put(jSONArray);
            }
        }
    }
}
