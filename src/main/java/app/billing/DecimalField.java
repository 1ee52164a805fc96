/*
 * Evaluates the expression stored under a key and passes the number through the inherited
 * transform. It then rounds the result to a fixed number of decimal places and returns it as a
 * Double. It throws IllegalArgumentException, naming the key, when the shared precision or range
 * check fails.
 */
package app.billing;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.util.CommonUtil;
import kotlin.jvm.internal.Intrinsics;

public final class DecimalField extends DataKeyField {
    /**
     * Number of decimal places kept after rounding.
     */
    private final int scale;

    public DecimalField(String key, int scale) {
        super(key);
        Intrinsics.checkParameterIsNotNull(key, "key");
        this.scale = scale;
    }

    @Override
    public Object resolve(DataSupply dataSupply) {
        return computeValue(dataSupply);
    }

    public Double computeValue(DataSupply<? extends Object> dataSupply) {
        Intrinsics.checkParameterIsNotNull(dataSupply, "dataSupply");
        // Rounding and both checks apply to the transformed value, not the raw evaluated one. With
        // scale 2 and HALF_UP, 2.125 becomes 2.13 and -2.125 becomes -2.13.
        BigDecimal value = CommonUtil.toBigDecimal(getTransform().invoke(Double.valueOf(new ExpressionEvaluator(getKey(), dataSupply).evaluate().doubleValue()), dataSupply))
                .setScale(scale, RoundingMode.HALF_UP);
        if (CommonUtil.exceedsPrecision(value)) {
            throw new IllegalArgumentException(getKey() + " 录入数值+小数位超过系统允许最大位数");
        }
        if (CommonUtil.checkValueRange(value, null, false)) {
            throw new IllegalArgumentException(getKey() + " 录入数值超过系统允许最大值");
        }
        return Double.valueOf(value.doubleValue());
    }
}
