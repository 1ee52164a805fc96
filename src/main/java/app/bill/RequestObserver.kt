package app.bill

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Observer of one running request. Callers that ask for the same request while it runs are added
 * with [addObserver] and get the same result, each through its own [func].
 * [singer] identifies the request (its url or its post data).
 */
class RequestObserver<T : Any>(
    private val onNextAction: (T) -> Unit,
    private val onErrorAction: (Throwable) -> Unit,
    private val onCompleteAction: () -> Unit,
    private val onSubscribeAction: (Disposable) -> Unit,
    private val func: (T) -> T,
    val singer: String
) : Observer<T>, Disposable {

    private var upstream: Disposable? = null
    private val disposed = AtomicBoolean(false)
    private val observers = CopyOnWriteArrayList<RequestObserver<T>>()
    @Volatile
    private var result: T? = null
    @Volatile
    private var delivered = false

    /** Keeps the result of the request, so an observer added after it came still gets it. */
    fun setResult(result: T) {
        this.result = result
    }

    fun addObserver(observer: RequestObserver<T>) {
        observer.onSubscribe(Disposables.empty())
        val done = result
        if (delivered && done != null) {
            observer.onNext(observer.func(done))
            observer.onComplete()
        } else observers.add(observer)
    }

    override fun onSubscribe(d: Disposable) {
        upstream = d
        onSubscribeAction(this)
    }

    override fun onNext(t: T) {
        delivered = true
        onNextAction(t)
        for (observer in observers) if (!observer.isDisposed) observer.onNext(observer.func(t))
    }

    override fun onError(e: Throwable) {
        onErrorAction(e)
        for (observer in observers) if (!observer.isDisposed) observer.onError(e)
    }

    override fun onComplete() {
        for (observer in observers) if (!observer.isDisposed) observer.onComplete()
        onCompleteAction()
    }

    override fun isDisposed(): Boolean = disposed.get() || upstream?.isDisposed == true

    override fun dispose() {
        disposed.set(true)
        upstream?.dispose()
    }
}
