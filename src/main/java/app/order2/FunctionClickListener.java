package app.order2;

import android.view.View;

/**
 * Forwards every click, with the clicked view, to the wrapped function.
 */
final class FunctionClickListener implements View.OnClickListener {
    private final k.d.a.b_2 function;

    FunctionClickListener(k.d.a.b_2 function) {
        this.function = function;
    }

    @Override
    public final void onClick(View view) {
        function.驶(view);
    }
}
