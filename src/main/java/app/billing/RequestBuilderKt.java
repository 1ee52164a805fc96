package app.billing;

import android.os.Bundle;

public final class RequestBuilderKt {
    /**
     * Creates the request, runs build on it once before returning, and returns that same instance.
     */
    public static final JsonRequest buildRequest(Bundle dataBundle, k.d.a.b_2<? super JsonRequest, k.l_2> build) {
        k.d.b.j_2.始(dataBundle, "dataBundle");
        k.d.b.j_2.始(build, "build");
        JsonRequest request = new JsonRequest(dataBundle);
        build.驶(request);
        return request;
    }
}
