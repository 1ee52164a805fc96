/*
 * Evaluates the expression under a key as an int and passes it through the inherited transform.
 * Unlike DecimalField, it has no rounding or range check.
 */
package app.billing;

import kotlin.jvm.internal.Intrinsics;

public final class IntegerField extends DataKeyField {
    public IntegerField(String key) {
        super(key);
        Intrinsics.checkParameterIsNotNull(key, "key");
    }

    @Override
    public Object resolve(DataSupply dataSupply) {
        return computeValue(dataSupply);
    }

    public Integer computeValue(DataSupply<? extends Object> dataSupply) {
        Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
        // The transform's result is cast to Integer, so a transform that returns another type
        // fails with ClassCastException.
        return (Integer) getTransform().invoke(Integer.valueOf(new ExpressionEvaluator(getKey(), dataSupply).evaluate().intValue()), dataSupply);
    }
}
