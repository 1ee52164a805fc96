/*
 * Adapts a two-argument load callback to a one-argument listener by dropping the String[]
 * argument, so requestList can hand only the row list to its callback.
 */
package com.fensatra.t1fx.activity;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ResultForwarder extends Lambda implements Function2 {
    final Function1 listener;

    ResultForwarder(Function1 listener) {
        super(2);
        this.listener = listener;
    }

    /**
     * Both arguments must be non-null, or the check throws before the listener runs.
     */
    public final void onResult(List<Map<String, String>> resp, String[] s) {
        Intrinsics.checkParameterIsNotNull(resp, "resp");
        Intrinsics.checkParameterIsNotNull(s, "<anonymous parameter 1>");
        this.listener.invoke(resp);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        onResult((List) p1, (String[]) p2);
        return Unit.INSTANCE;
    }
}
