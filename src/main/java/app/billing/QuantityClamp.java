/*
 * Maps a quantity to -1 when it is zero or negative and passes positive values through;
 * OrderCalculator keeps the shared INSTANCE as its gift mapper.
 */
package app.billing;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class QuantityClamp extends Lambda implements Function2 {
    public static final QuantityClamp INSTANCE = new QuantityClamp();

    public final int apply(int quantity, DataSupply<? extends Object> supply) {
        Intrinsics.checkParameterIsNotNull(supply, "<anonymous parameter 1>");
        // Example: 0 and -3 both give -1, while 4 stays 4.
        return quantity <= 0 ? -1 : quantity;
    }

    @Override
    public Object invoke(Object first, Object second) {
        return this.apply(((Number) first).intValue(), (DataSupply) second);
    }

    QuantityClamp() {
        super(2);
    }
}
