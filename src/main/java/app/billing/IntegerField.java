package app.billing;

public final class IntegerField extends DataKeyField {
    public IntegerField(String key) {
        super(key);
        k.d.b.j_2.始(key, "key");
    }

    @Override
    public Object resolve(DataSupply dataSupply) {
        return computeValue(dataSupply);
    }

    /**
     * intValue drops any fraction before the transform, so 3.9 becomes 3. The transform must
     * return an Integer, otherwise the cast fails.
     */
    public Integer computeValue(DataSupply<? extends Object> dataSupply) {
        k.d.b.j_2.始(dataSupply, "dataSupply");
        return (Integer) getTransform().驶(Integer.valueOf(new ExpressionEvaluator(getKey(), dataSupply).evaluate().intValue()), dataSupply);
    }
}
