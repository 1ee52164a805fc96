package app.data

/**
 * Loads rows for a request from the server (app.bill.HttpConnectCapture) or from the offline
 * database (app.bill.BillRequests). A request is a list of arguments, its code first: a numeric
 * code is POSTed to PostData.api, any other code is a GET.
 */
interface DataLoader<T> {
    fun cancel()
    fun isCanceled(): Boolean
    fun setSingleResult(flag: Boolean): DataLoader<T>
    fun setObserveOnMain(flag: Boolean): DataLoader<T>
    fun cancelAll(): DataLoader<T>
    /** POSTs [postData] to [url]. */
    fun post(listener: DataCallback, url: String, postData: Any): DataLoader<T>
    fun load(listener: DataCallback, url: String, showLoading: Boolean): DataLoader<T>
    fun load(listener: DataCallback, vararg objects: Any): DataLoader<T>
    fun load(listener: DataCallback, list: List<Any>): DataLoader<T>
    fun load(listener: DataCallback, list: List<Any>, showLoading: Boolean): DataLoader<T>
    fun load(listener: DataCallback, func: (T) -> T, list: List<Any>): DataLoader<T>
    fun load(listener: DataCallback, func: (T) -> T, argList: List<Any>, showLoading: Boolean): DataLoader<T>
    fun load(listener: DataCallback, func: (T) -> T, vararg objects: Any): DataLoader<T>
    /** Cancels the request [req] (the first running one when null). */
    fun load(req: Any?): DataLoader<T>
}
