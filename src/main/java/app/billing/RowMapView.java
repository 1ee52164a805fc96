package app.billing;

import java.util.Map;

/**
 * One item row (商品 or 账户 line) seen as a DataSupply, so the row fields read their values from
 * it.
 */
public final class RowMapView implements DataSupply<String> {
    private final Map<String, String> row;

    public RowMapView(Map<String, String> row) {
        this.row = row;
    }

    @Override
    public String get(String key) {
        return this.row.get(key);
    }
}
