/*
 * Kotlin two-argument function object whose shared INSTANCE returns the absolute value of an int
 * position and ignores the DataSupply argument apart from a non-null check.
 */
package app.billing;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class AbsIndex extends Lambda implements Function2 {
    public static final AbsIndex INSTANCE = new AbsIndex();

    AbsIndex() {
        super(2);
    }

    public final int absIndex(int i, DataSupply<?> dataSupply) {
        Intrinsics.checkNotNullParameter(dataSupply, "<anonymous parameter 1>");
        return Math.abs(i);
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        // Unboxes the first argument through Number and casts the second to DataSupply, so
        // arguments of any other type fail with ClassCastException.
        return Integer.valueOf(absIndex(((Number) obj).intValue(), (DataSupply) obj2));
    }
}
