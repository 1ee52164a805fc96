package com.fensatra.t1fx.activity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * SAM wrapper that forwards a single-argument callback to a Kotlin function.
 */
final class FunctionActionAdapter implements io.reactivex.functions.Consumer {
	private final Function1 function;

	FunctionActionAdapter(Function1 function) {
		this.function = function;
	}

	@Override
	public final void accept(Object value) {
		// The function's result is only checked for null by Intrinsics and then discarded.
		Object o = function.invoke(value);

		Intrinsics.checkNotNullExpressionValue(o, "invoke(...)");
	}
}
