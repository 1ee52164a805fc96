package com.fensatra.t1fx.activity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * SAM wrapper that forwards a single-argument callback to a Kotlin function.
 */
final class FunctionActionAdapter implements j.a.d.d_2 {
	private final Function1 function;

	FunctionActionAdapter(Function1 function) {
		this.function = function;
	}

	@Override
	public final void 驶(Object value) {
		// The function's result is only passed to Intrinsics.驶 and then discarded.
		Object o = function.invoke(value);

		Intrinsics.驶(o, "invoke(...)");
	}
}
