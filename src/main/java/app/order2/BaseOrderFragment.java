/*
 * Base fragment for order screens that bundles three kinds of helpers: a per-view cache of
 * looked-up child views, a factory for ObservableProperty instances that all share one registry
 * map, and BigDecimal arithmetic helpers. The cache is filled lazily by findCachedView and emptied
 * in onDestroyView, so cached views never outlive the view hierarchy they came from. dataCapture
 * is set in onAttach, so getDataCapture must not be called before the fragment is attached. The
 * division helpers fix the result at 8 decimal places with HALF_UP rounding, while add, subtract
 * and multiply keep exact BigDecimal scale.
 */
package app.order2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import app.billing.DataResult;
import app.billing.ObservableProperty;
import app.data.DataLoader;
import app.util.ApiFactory;
import app.util.CommonUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.Delegates;
import kotlin.reflect.KProperty;

public class BaseOrderFragment extends Fragment {

    /**
     * Only membership matters, because isAllowed tests these ids with contains, so their order has
     * no effect.
     */
    private final int[] allowedIds = new int[]{1, 6, 7, 14, 1002, 3};

    /**
     * Every observe* helper passes this same map to its new ObservableProperty, and findObservable
     * searches it. Insertion order is kept, so when two properties share a name the search returns
     * the one registered first.
     */
    private final LinkedHashMap<KProperty<?>, ObservableProperty<?>> observables = new LinkedHashMap();

    /**
     * Created lazily on the first findCachedView call. Keys are boxed view ids and values are the
     * matching child views, which may be null.
     */
    private HashMap viewCache;

    /**
     * Filled in onAttach from ApiFactory. Until then it is null and getDataCapture throws.
     */
    public DataLoader<DataResult> dataCapture;

    /**
     * Called from onDestroyView so that a recreated view hierarchy does not get stale View
     * references. Calling it before the cache exists does nothing.
     */
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Throws UninitializedPropertyAccessException instead of returning null when onAttach has not
     * run yet or the setter was never called.
     */
    public final DataLoader<DataResult> getDataCapture() {
        DataLoader<DataResult> dataLoader = this.dataCapture;
        if (dataLoader == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dataCapture");
        }
        return dataLoader;
    }

    /**
     * Returns the child view with the given id, searching the fragment's root view at most once
     * per id while a non-null result is cached. It returns null when the fragment has no view yet.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View value = (View) this.viewCache.get(id);
        // A stored null, from an id that is not in the layout, also lands here, so that lookup is
        // repeated on every call.
        if (value == null) {
            View view = getView();
            // Nothing is cached in this case, so a call made after onCreateView still finds the
            // view.
            if (view == null) {
                return null;
            }
            value = view.findViewById(id);
            // The id is autoboxed to an Integer key, which matches the boxed key used by the get
            // above.
            this.viewCache.put(id, value);
        }
        return value;
    }

    /** The fragment's view; throws when it has none (support-fragment 28 lacks requireView). */
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return view;
    }

    /** The fragment's arguments; throws when none were set (support-fragment 28 lacks requireArguments). */
    public final Bundle requireArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }
        return arguments;
    }

    /**
     * Both tests must pass. For example, isAllowed(14, 1) is true, isAllowed(14, 2) is false, and
     * isAllowed(2, 1) is false because 2 is not in allowedIds.
     */
    public final boolean isAllowed(int it, int permission) {
        return ArraysKt.contains(this.allowedIds, it) && permission == 1;
    }

    // Looks up the observable registered for the property with the given name.
    public final <T> ObservableProperty<T> findObservable(T defaultValue, String name) {
        ObservableProperty<T> observableProperty = null;
        Intrinsics.checkParameterIsNotNull(name, "name");
        // Linear scan over the registry, comparing each key's KProperty name with the requested
        // name. Cost grows with the number of registered properties.
        Iterator it = this.observables.entrySet().iterator();
        Object obj;
        do {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
        } while (!Intrinsics.areEqual((Object) name, (Object) ((KProperty) ((Map.Entry) obj).getKey()).getName()));
        // entry is null when the loop ran out of entries without a match. The result is then null,
        // and it is also null when the stored value is not an ObservableProperty.
        Map.Entry entry = (Map.Entry) obj;
        obj = entry != null ? entry.getValue() : null;
        if (obj instanceof ObservableProperty) {
            observableProperty = (ObservableProperty) obj;
        }
        return observableProperty;
    }

    /**
     * Builds a property that starts at defaultValue, passes values through get, and notifies
     * onChange. The receiver is only null-checked. The constructor receives this fragment and the
     * shared registry.
     */
    public final <T> ObservableProperty<T> observeMapped(Delegates receiver, T defaultValue, final Function1<? super T, ? extends T> get, final Function2<? super T, ? super T, Unit> onChange) {
        Function2<? super T, ? super T, Unit> function2 = onChange;
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(get, "get");
        Intrinsics.checkParameterIsNotNull(function2, "onChange");
        ObservableProperty<T> observable = new ObservableProperty(this, this.observables, defaultValue);
        observable.setTransform(get);
        observable.addChangeListener(function2);
        return observable;
    }

    /**
     * Same as observeMapped, but also registers before as a judge, a predicate on the two values,
     * before the change listener is added.
     */
    public final <T> ObservableProperty<T> observeMappedBefore(Delegates receiver, T defaultValue, final Function1<? super T, ? extends T> get, final Function2<? super T, ? super T, Boolean> before, final Function2<? super T, ? super T, Unit> onChange) {
        Delegates eVar = receiver;
        Intrinsics.checkParameterIsNotNull(eVar, "$receiver");
        Function1<? super T, ? extends T> function1 = get;
        Intrinsics.checkParameterIsNotNull(function1, "get");
        final Function2<? super T, ? super T, Boolean> function2 = before;
        Intrinsics.checkParameterIsNotNull(function2, "before");
        Function2<? super T, ? super T, Unit> function22 = onChange;
        Intrinsics.checkParameterIsNotNull(function22, "onChange");
        ObservableProperty<T> observable = new ObservableProperty(this, this.observables, defaultValue);
        observable.setTransform(function1);
        observable.addJudge(function2);
        observable.addChangeListener(function22);
        return observable;
    }

    /**
     * Plain observable with no transform: only a change listener is attached to the new property
     * in the shared registry.
     */
    public final <T> ObservableProperty<T> observeChange(Delegates receiver, final T defaultValue, final Function2<? super T, ? super T, Unit> onChange) {
        Delegates eVar = receiver;
        Intrinsics.checkParameterIsNotNull(eVar, "$receiver");
        Function2<? super T, ? super T, Unit> function2 = onChange;
        Intrinsics.checkParameterIsNotNull(function2, "onChange");
        ObservableProperty observable = new ObservableProperty(this, this.observables, defaultValue);
        observable.addChangeListener(function2);
        return observable;
    }

    /**
     * Like observeChange, with before added as a judge ahead of the change listener.
     */
    public final <T> ObservableProperty<T> observeChangeBefore(Delegates receiver, final T defaultValue, final Function2<? super T, ? super T, Boolean> before, final Function2<? super T, ? super T, Unit> onChange) {
        Delegates eVar = receiver;
        Intrinsics.checkParameterIsNotNull(eVar, "$receiver");
        final Function2<? super T, ? super T, Boolean> function2 = before;
        Intrinsics.checkParameterIsNotNull(function2, "before");
        Function2<? super T, ? super T, Unit> function22 = onChange;
        Intrinsics.checkParameterIsNotNull(function22, "onChange");
        ObservableProperty observable = new ObservableProperty(this, this.observables, defaultValue);
        observable.addJudge(function2);
        observable.addChangeListener(function22);
        return observable;
    }

    /**
     * Exact product whose scale is the sum of the operands' scales. For example, 1.5 × 2.00 gives
     * 3.000.
     */
    public final BigDecimal multiply2(BigDecimal $receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal result = $receiver.multiply(other);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.multiply(other)");
        return result;
    }

    /**
     * other is parsed through CommonUtil.toBigDecimal before multiplying. For example, 2.5 and "4"
     * give 10.0 when the parsed value has scale 0.
     */
    public final BigDecimal multiplyString(BigDecimal $receiver, String other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal result = $receiver.multiply(CommonUtil.toBigDecimal((Object) other));
        Intrinsics.checkExpressionValueIsNotNull(result, "this.multiply(CommonUtil.toBigDecimal(other))");
        return result;
    }

    public final BigDecimal divideByString(BigDecimal $receiver, String other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        // The fixed scale of 8 avoids the ArithmeticException that exact division throws for
        // non-terminating results: 2 ÷ "3" gives 0.66666667. A zero divisor still throws
        // ArithmeticException.
        BigDecimal result = $receiver.divide(CommonUtil.toBigDecimal((Object) other), 8, RoundingMode.HALF_UP);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.divide(CommonUtil.toBigDecimal(o\u2026 8, RoundingMode.HALF_UP)");
        return result;
    }

    public final BigDecimal divideBy(BigDecimal $receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal result = $receiver.divide(other, 8, RoundingMode.HALF_UP);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.divide(other, 8, RoundingMode.HALF_UP)");
        return result;
    }

    /**
     * Same rounding as divideBy. value is not null-checked here and goes straight to
     * CommonUtil.toBigDecimal.
     */
    public final BigDecimal divideObject(BigDecimal $receiver, Object value) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        BigDecimal result = $receiver.divide(CommonUtil.toBigDecimal(value), 8, RoundingMode.HALF_UP);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.divide(CommonUtil.toBigDecimal(o\u2026 8, RoundingMode.HALF_UP)");
        return result;
    }

    /**
     * Parses first, then delegates to subtract2, so the subtraction itself stays exact.
     */
    public final BigDecimal subtractString(BigDecimal $receiver, String other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal parsed = CommonUtil.toBigDecimal((Object) other);
        Intrinsics.checkExpressionValueIsNotNull(parsed, "CommonUtil.toBigDecimal(other)");
        return subtract2($receiver, parsed);
    }

    /**
     * Accepts any object that CommonUtil.toBigDecimal can convert. The parse result is checked for
     * null before subtracting.
     */
    public final BigDecimal subtractValue(BigDecimal $receiver, Object value) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        BigDecimal parsed = CommonUtil.toBigDecimal(value);
        Intrinsics.checkExpressionValueIsNotNull(parsed, "CommonUtil.toBigDecimal(other)");
        return subtract2($receiver, parsed);
    }

    /**
     * Exact difference: 5.00 − 1.5 gives 3.50, keeping the larger scale.
     */
    public final BigDecimal subtract2(BigDecimal $receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal result = $receiver.subtract(other);
        Intrinsics.checkExpressionValueIsNotNull(result, "this.subtract(other)");
        return result;
    }

    /**
     * Parses other with CommonUtil.toBigDecimal, then adds exactly.
     */
    public final BigDecimal addString(BigDecimal $receiver, String other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal value = $receiver.add(CommonUtil.toBigDecimal((Object) other));
        Intrinsics.checkExpressionValueIsNotNull(value, "this.add(CommonUtil.toBigDecimal(other))");
        return value;
    }

    /**
     * Exact sum. For example, 0.1 + 0.2 gives 0.3 with no binary rounding error.
     */
    public final BigDecimal add2(BigDecimal $receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal value = $receiver.add(other);
        Intrinsics.checkExpressionValueIsNotNull(value, "this.add(other)");
        return value;
    }

    /**
     * compareTo ignores scale, so 5.00 compared with 5 returns 0, unlike equals. The result is -1,
     * 0 or 1.
     */
    public final int compareToInt(BigDecimal $receiver, int value) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        return $receiver.compareTo(new BigDecimal(value));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the superclass has torn down the view, releasing the cached child views.
        clearViewCache();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The loader comes from the host activity returned by getActivity() rather than the
        // context parameter, using strategy index 0.
        DataLoader<DataResult> loader = ApiFactory.getStrategy((Context) getActivity(), 0);
        Intrinsics.checkExpressionValueIsNotNull(loader, "DataCaptureFactory.getIn\u2026tureFactory.ACTIVITY_NET)");
        this.dataCapture = loader;
    }

    /**
     * Lets callers replace the loader chosen in onAttach. A null argument throws.
     */
    public final void setDataCapture(DataLoader<DataResult> dataLoader) {
        Intrinsics.checkParameterIsNotNull(dataLoader, "<set-?>");
        this.dataCapture = dataLoader;
    }
}
