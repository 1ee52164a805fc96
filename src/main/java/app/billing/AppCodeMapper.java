/*
 * Supplies the effective user id from BaseApplication as a one-argument Kotlin function;
 * OrderCalculator's page setup passes the shared INSTANCE to JsonRequest.addUserId.
 */
package app.billing;

import com.fensatra.t1fx.activity.BaseApplication;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class AppCodeMapper extends Lambda implements Function1 {
    public static final AppCodeMapper INSTANCE = new AppCodeMapper();

    public final int apply(UserIdField receiver) {
        // The receiver is only checked for null; the returned id does not depend on it.
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        return BaseApplication.getEffectiveUserId();
    }

    @Override
    public Object invoke(Object receiver) {
        return apply((UserIdField) receiver);
    }

    AppCodeMapper() {
        super(1);
    }
}
