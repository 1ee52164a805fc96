package app.billing;

import kotlin.jvm.functions.Function2;

/**
 * One positional value of a request row, read under key from a DataSupply and passed through the
 * transform before it is sent. Without a transform the value goes through unchanged.
 */
public abstract class DataKeyField<V> implements ValueResolver<Object, V> {
    private final String key;
    private Function2<V, DataSupply<? extends Object>, V> transform = IDENTITY;

    @SuppressWarnings("rawtypes")
    private static final Function2 IDENTITY = new Function2() {
        @Override
        public Object invoke(Object value, Object dataSupply) {
            return value;
        }
    };

    public DataKeyField(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public final Function2<V, DataSupply<? extends Object>, V> getTransform() {
        return this.transform;
    }

    /** A null transform keeps the value as it is. */
    @SuppressWarnings("unchecked")
    public final void setTransform(Function2<V, DataSupply<? extends Object>, V> transform) {
        this.transform = transform != null ? transform : (Function2<V, DataSupply<? extends Object>, V>) IDENTITY;
    }

    @Override
    public abstract V resolve(DataSupply<? extends Object> dataSupply);
}
