/*
 * Kotlin observable Boolean that backs the showPrice flag of SalesHistory: after each assignment
 * it asks the activity's adapter to redraw every row, so price cells switch between formatted
 * amounts and the masked text.
 */
package com.fensatra.t1fx.activity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

public final class SalesHistory$ShowPriceProperty extends ObservableProperty {
    final Object $initialValue;
    final SalesHistory this$0;

    public SalesHistory$ShowPriceProperty(Object initialValue, Object value, SalesHistory activity) {
        super(value);
        this.$initialValue = initialValue;
        this.this$0 = activity;
    }

    @Override
    protected void afterChange(KProperty property, Object oldValue, Object newValue) {
        Intrinsics.checkParameterIsNotNull(property, "property");
        boolean isShown = ((Boolean) newValue).booleanValue();
        boolean wasShown = ((Boolean) oldValue).booleanValue();
        // The redraw happens even when the new value equals the old one.
        this.this$0.getAdapter().notifyDataSetChanged();
    }
}
