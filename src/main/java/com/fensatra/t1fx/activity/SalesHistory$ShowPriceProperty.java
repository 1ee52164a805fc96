package com.fensatra.t1fx.activity;

import k.d.b.Intrinsics;
import k.e.ObservableProperty;
import k.g.KProperty;

/**
 * Observable backing for SalesHistory.showPrice.
 */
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
        Intrinsics.始(property, "property");
        boolean isShown = ((Boolean) newValue).booleanValue();
        boolean wasShown = ((Boolean) oldValue).booleanValue();
        this.this$0.getAdapter().notifyDataSetChanged();
    }
}
