/*
 * Represents stock states as subclasses that each carry an integer code. Companion hands out
 * shared instances for Completed, Settled and Invalid, while the other subclasses are built fresh
 * by each caller.
 */
package app.billing;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class StockState {
    public static final Companion Companion = new Companion(null);
    private static final Completed completed = new Completed();
    private static final Settled settled = new Settled();
    private static final Invalid invalid = new Invalid();
    /**
     * Codes are not unique: Shipped and Confirmed both use 2, Pending and Draft use 1, and
     * Completed and Settled use 3. getCode alone cannot tell those pairs apart.
     */
    private int code;

    private StockState(int i) {
        this.code = i;
    }

    /**
     * The marker is ignored; this constructor only forwards the code to the private one.
     */
    public StockState(int i, DefaultConstructorMarker marker) {
        this(i);
    }

    public static final class Shipped extends StockState {
        public Shipped() {
            super(2, null);
        }
    }

    public static final class Confirmed extends StockState {
        public Confirmed() {
            super(2, null);
        }
    }

    public static final class Pending extends StockState {
        public Pending() {
            super(1, null);
        }
    }

    public static final class Draft extends StockState {
        public Draft() {
            super(1, null);
        }
    }

    public static final class Unknown extends StockState {
        public Unknown() {
            super(0, null);
        }
    }

    public static final class Completed extends StockState {
        public Completed() {
            super(3, null);
        }
    }

    public static final class Settled extends StockState {
        public Settled() {
            super(3, null);
        }
    }

    public static final class Invalid extends StockState {
        public Invalid() {
            super(-1, null);
        }
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * The Companion instances are shared, so calling setCode on one changes the code every holder
     * of that instance sees.
     */
    public final void setCode(int i) {
        this.code = i;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Completed getCompleted() {
            return StockState.completed;
        }

        public final Settled getSettled() {
            return StockState.settled;
        }

        public final Invalid getInvalid() {
            return StockState.invalid;
        }
    }
}
