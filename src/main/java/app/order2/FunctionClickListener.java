/*
 * Adapts a Kotlin one-argument function into an Android click listener: each click passes the view
 * to the function and drops its result.
 */
package app.order2;

import android.view.View;

final class FunctionClickListener implements View.OnClickListener {
    private final kotlin.jvm.functions.Function1<? super View, ?> function;

    FunctionClickListener(kotlin.jvm.functions.Function1<? super View, ?> function) {
        this.function = function;
    }

    @Override
    public final void onClick(View view) {
        function.invoke(view);
    }
}
