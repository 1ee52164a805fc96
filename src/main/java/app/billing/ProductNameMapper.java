/*
 * Supplies the product name from BaseApplication.getProName() as a one-argument Kotlin function;
 * OrderCalculator's page setup passes the shared INSTANCE to JsonRequest.addVersion.
 */
package app.billing;

import com.fensatra.t1fx.activity.BaseApplication;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProductNameMapper extends Lambda<String> implements Function1<StringJsonField, String> {
    public static final ProductNameMapper INSTANCE = new ProductNameMapper();

    @Override
    public final String invoke(StringJsonField receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        String proname = BaseApplication.getProName();
        // A null name from BaseApplication fails here rather than reaching the request; the
        // receiver is only null-checked.
        Intrinsics.checkExpressionValueIsNotNull((Object) proname, "BaseApplication.getProName()");
        return proname;
    }

    ProductNameMapper() {
        super(1);
    }
}
