/*
 * Creates a JsonRequest over the bundle, runs build on it once to add its children, and returns
 * it. The JSON is produced later, when getJsonObject is called.
 */
package app.billing;

import android.os.Bundle;
import kotlin.jvm.internal.Intrinsics;

public final class RequestBuilderKt {
    public static final JsonRequest buildRequest(Bundle dataBundle, kotlin.jvm.functions.Function1<? super JsonRequest, kotlin.Unit> build) {
        Intrinsics.checkParameterIsNotNull(dataBundle, "dataBundle");
        Intrinsics.checkParameterIsNotNull(build, "build");
        JsonRequest request = new JsonRequest(dataBundle);
        build.invoke(request);
        return request;
    }
}
