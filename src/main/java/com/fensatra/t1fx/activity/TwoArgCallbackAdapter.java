/*
 * Adapts a Kotlin two-argument function to DialogUtil.IndexCallback by passing the chosen text and
 * index through. Intrinsics null-checks the function's result, and the result is then dropped.
 */
package com.fensatra.t1fx.activity;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import app.util.DialogUtil;

/**
 * SAM wrapper for the app.util.DialogUtil.IndexCallback functional interface
 */
final class TwoArgCallbackAdapter implements DialogUtil.IndexCallback {
	private final Function2 function;

	TwoArgCallbackAdapter(Function2 function) {
		this.function = function;
	}

	@Override
	public final void onItemChosen(String text, int index) {
		Object o = function.invoke(text, index);

		Intrinsics.checkExpressionValueIsNotNull(o, "invoke(...)");
	}
}
