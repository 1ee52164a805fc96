/*
 * Holds one StockState operator and a string value in final fields, with equality and hashing
 * based on both. toString renders the operator as a symbol for the five StockState kinds it tests
 * and falls back to the stored value for any other kind. isNonNegative reads the operator's
 * numeric code.
 */
package app.billing;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OperatorTerm {
    private final StockState operator;
    private final String value;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof OperatorTerm) {
                OperatorTerm term = (OperatorTerm) other;
                // Two distinct terms are equal only when both operator and value match; the
                // identity check above returns true first.
                if (Intrinsics.areEqual(this.operator, term.operator) && Intrinsics.areEqual((Object) this.value, (Object) term.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        StockState operator = this.operator;
        // Example: an operator hashing to 2 with value "" (hash 0) gives 2 * 31 + 0 = 62.
        int result = (operator != null ? operator.hashCode() : 0) * 31;
        String value = this.value;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        StockState operator = this.operator;
        String text;
        if (operator instanceof StockState.Draft) {
            text = "+";
        } else if (operator instanceof StockState.Pending) {
            text = "-";
        } else if (operator instanceof StockState.Confirmed) {
            text = "*";
        } else if (operator instanceof StockState.Shipped) {
            text = "/";
        } else {
            // A term whose operator is none of these five kinds prints its value text instead of a
            // symbol.
            text = operator instanceof StockState.Unknown ? "?:" : this.value;
        }

        return text;
    }

    public final StockState getOperator() {
        return this.operator;
    }

    public final String getValue() {
        return this.value;
    }

    public final boolean isNonNegative() {
        // A code of exactly 0 counts as non-negative.
        return this.operator.getCode() >= 0;
    }

    public OperatorTerm(StockState operator, String value) {
        super();
        Intrinsics.checkParameterIsNotNull(operator, "operator");
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.operator = operator;
        this.value = value;
    }

    public OperatorTerm(StockState operator, String value, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces the value with an empty string: mask 2 gives "", mask 0 keeps the
        // argument; the null checks of the main constructor still apply.
        this(operator, (mask & 2) != 0 ? "" : value);
    }
}
