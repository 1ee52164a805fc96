/*
 * Loads billing data over HTTP for a weakly held Context. Each call becomes an RxJava pipeline
 * that runs a blocking OkHttp request on the io scheduler and hands the parsed DataResult to a
 * DataCallback. A load call reaches startRequest (GET) or postRequest (POST); these build a
 * RequestObserver with createTask, start it with doDataAction and store it in requests under its
 * url. A repeat GET for a url still in flight, or a repeat POST with the same url and data, only
 * adds a callback to the stored observer. The requests map, the closed flag and the shared
 * OkHttpClient link these paths, and cancelAll and load(req) find OkHttp calls by using the url as
 * the request tag.
 */
package app.bill

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.util.Base64
import android.util.Log
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseScanActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.data.DataCallback
import app.data.DataLoader
import app.data.JsonCallback
import model.BundleConverter
import app.billing.DataResult
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONException
import org.json.JSONObject
import app.util.BillUtils
import app.util.CommonUtil
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every use of weakContext re-reads it and skips the UI step when it returns null; onNext also
 * drops results when the context is a finishing BaseScanActivity.
 */
open class HttpConnectCapture(val weakContext: WeakReference<Context>) : DataLoader<DataResult> {

    // 按 url 记录进行中的请求
    val requests = ConcurrentHashMap<String, Disposable>()

    /**
     * Error log written by onError for SQLite errors and unexpected throwables. Its name is
     * BillUtils.dateFormat applied to the construction time, followed by runtime.log, so one
     * instance keeps using the same file.
     */
    val logFile: File
    init {
        // The external cache dir is preferred and the internal cache dir is used when it is null;
        // if the context is already gone both are null and the file has no parent directory.
        val parentDir = weakContext.get()?.externalCacheDir ?: weakContext.get()?.cacheDir
        val fileName = "${BillUtils.dateFormat.format(Date())}runtime.log"
        logFile = File(parentDir, fileName)
    }

    /**
     * When false, results are delivered on the trampoline scheduler, that is on the io thread that
     * ran the request, instead of the main thread.
     */
    private var observeOnMain = true
    /**
     * Set once by cancel and never reset; while it is true, startRequest returns early and
     * doDataAction throws RequestException.
     */
    val closed = AtomicBoolean(false)
    /**
     * Passed into each DataResult built by awaitResponse.
     */
    private var singleResult = false
    /**
     * compareAndSet lets cancelAll run only on the first cancel; later calls do nothing.
     */
    override fun cancel() { synchronized(this) { if (closed.compareAndSet(false, true)) cancelAll() } }
    /**
     * Also true when requests is empty, since all() over no values is true.
     */
    override fun isCanceled(): Boolean { synchronized(this) { return requests.values.all { it.isDisposed } } }
    /**
     * Called after a task disposes itself. The loader is hidden and requests emptied only when
     * every stored request is disposed and the context is a BaseScanActivity; otherwise the
     * disposed entries stay in the map.
     */
    protected open fun clearWhenDone() {
        synchronized(this) {
            if (requests.values.all { it.isDisposed }) {
                val ctx = weakContext.get()
                if (ctx is BaseScanActivity) {
                    ctx.hideBlockingLoading()
                    requests.clear()
                }
            }
        }
    }

    override fun setSingleResult(flag: Boolean): DataLoader<DataResult> { this.singleResult = flag; return this }
    override fun setObserveOnMain(flag: Boolean): DataLoader<DataResult> { this.observeOnMain = flag; return this }

    /**
     * Builds a GET with fixed browser-like headers and tags it with the url string itself;
     * cancelAll and load(req) find the live OkHttp call by comparing this tag with the requests
     * key.
     */
    fun String.buildGetRequest(): Request = with(Request.Builder()) {
        url(this@buildGetRequest)
        header("Accept-Charset", "GB2312")
        header("Accept-Language", "zh-CN")
        header("Accept", "text/html, application/xhtml+xml, */*")
        header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko")
        get()
        tag(this@buildGetRequest)
        build()
    }

    fun <T> String.buildPostRequest(body: T): Request = with(Request.Builder()) {
        // The body is chosen by runtime type: a File is streamed as Base64 by FileBody, a
        // JSONObject becomes a multipart form, and anything else is its toString encoded as
        // GB2312.
        val requestBody: RequestBody = when (body) {
            is File -> FileBody(body)
            is JSONObject -> {
                MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    addFormDataPart("Submit", "提交")
                    // Single quotes are doubled before encoding, so a value it's is sent as it''s.
                    val jsonString = body.toString().replace("'", "''")
                    val data = jsonString.toByteArray(Charset.forName("gb2312"))
                    // A null MediaType leaves the body without a content type.
                    val contentType: MediaType? = null
                    val requestBody = RequestBody.create(contentType, data)
                    val params = MultipartBody.Part.createFormData("Param", null, requestBody)
                    addPart(params)
                }.build()
            }
            else -> body.toString().run {
                val data = toByteArray(Charset.forName("gb2312"))
                val contentType: MediaType? = null
                RequestBody.create(contentType, data)
            }
        }
        url(this@buildPostRequest)
        header("Accept-Charset", "GB2312")
        header("Accept-Language", "zh-CN")
        header("Accept", "text/html, application/xhtml+xml, */*")
        header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko")
        post(requestBody)
        // The tag is the url, as for GETs, so every POST to one url carries the same tag.
        tag(this@buildPostRequest)
        build()
    }

    /**
     * Streams a file as line-wrapped Base64 text, reading 510 bytes at a time; contentLength
     * reports a size computed ahead from the file length alone.
     */
    private class FileBody(val file: File) : RequestBody() {
        /**
         * 510 is a multiple of 3, so a full chunk encodes without padding and leaves no bytes to
         * carry.
         */
        val bufferSize = 510
        override fun contentType(): MediaType = MediaType.parse("application/x-www-form-urlencoded")!!
        override fun contentLength(): Long = getOutputLength()

        /**
         * Base64 编码后的总长度（含换行）
         */
        val output_len: Long by lazy {
            // A missing file gives length 0, and writeTo then sends nothing.
            if (!file.exists()) 0L
            else {
                val fileLength = file.length()
                var outputLength = 0L
                // Example: a 512-byte file is one full chunk of 689 characters; 512 % 510 / 3 is
                // 0, so the next step adds nothing, and 512 % 3 = 2 adds computeEncodedLength(2) =
                // 5, for a total of 694.
                outputLength += fileLength / bufferSize * computeEncodedLength(bufferSize.toLong())
                if (fileLength % bufferSize / 3 > 0) outputLength += computeEncodedLength(fileLength % bufferSize / 3 * 3)
                if (fileLength % 3 > 0) outputLength += computeEncodedLength(fileLength % 3)
                outputLength
            }
        }

        /**
         * Length of Base64.DEFAULT output for size bytes: 4 characters per started group of 3,
         * plus one newline per started line of 57 input bytes (76 characters). For 510 bytes that
         * is 680 + 9 = 689. Callers pass only size > 0.
         */
        fun computeEncodedLength(size: Long): Long {
            val output = size / 3 * 4 + if (size % 3 > 0) 4 else 0
            return ((size - 1) / 57 + 1) + output
        }
        fun getOutputLength(): Long {
            if (DEBUG) Log.d(TAG, "file $file ${file.length()} output_len $output_len")
            return output_len
        }


        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink?) {
            // A missing file writes nothing, which matches a content length of 0.
            if (!file.exists()) sink?.flush()
            else file.inputStream().use { input ->
                val output = sink?.outputStream()
                // The 2 extra bytes hold up to 2 bytes carried from the previous pass in front of
                // the next 510 read.
                val buffer = ByteArray(bufferSize + 2)
                val inputBuffer = ByteArray(bufferSize)
                var lastReadSize = 0
                var readSize = input.read(inputBuffer)
                while (readSize >= 0) {
                    // source, sourcePos, dest, pos, len
                    System.arraycopy(inputBuffer, 0, buffer, lastReadSize, readSize)
                    readSize += lastReadSize
                    val encodeSeperateTime = readSize / 3
                    // Each Base64.DEFAULT call wraps at 76 characters and ends with its own
                    // newline, which is why the length is computed per chunk.
                    val encoded = Base64.encode(buffer, 0, encodeSeperateTime * 3, Base64.DEFAULT)
                    output?.write(encoded)
                    output?.flush()
                    // The 0 to 2 bytes that did not complete a group move to the front of buffer
                    // for the next pass.
                    lastReadSize = readSize - (encodeSeperateTime * 3)
                    System.arraycopy(buffer, encodeSeperateTime * 3, buffer, 0, lastReadSize)
                    readSize = input.read(inputBuffer)
                }
                // After end of stream the carried bytes are encoded on their own, giving the only
                // padded group.
                if (lastReadSize > 0) {
                    val encoded = Base64.encode(buffer, 0, lastReadSize, Base64.DEFAULT)
                    output?.write(encoded)
                    output?.flush()
                }
            }
        }
    }

    // 同步执行请求，响应体为空时等待后重试
    protected fun Request.awaitResponse(): DataResult {
        // Blocks the calling io thread. A non-2xx status closes the body and throws
        // RequestException with the status message; an empty or missing body is retried every 1.5
        // seconds with no retry limit.
        while (true) {
            val response = httpClient.newCall(this).execute()
            if (!response.isSuccessful) {
                response.body()?.close()
                throw RequestException(response.message())
            }
            val responseBody: String? = response.body()?.string()
            if (!responseBody.isNullOrEmpty()) return DataResult(responseBody!!, singleResult)
            Thread.sleep(1500L)
        }
    }

    /**
     * singer is stored on the observer, and postRequest compares it to decide whether a new POST
     * can join a running one: startRequest passes the url, and postRequest passes
     * postData.toString().
     */
    protected fun createTask(listener: DataCallback, showLoading: Boolean, singer: String, func: (DataResult) -> DataResult): RequestObserver<DataResult> {
        // Filled in by onSubscribe so that the callbacks below can dispose their own subscription.
        var disposable: Disposable? = null
        val onNext: (DataResult) -> Unit = { responseInfo ->
            val ctx = weakContext.get()
            if (!closed.get() && ctx != null && (ctx !is BaseScanActivity || !ctx.isFinishing)) {
                // A non-null message is the error text of a failed result, so it goes to handleError
                // instead of the data callbacks.
                if (responseInfo.message != null) listener.handleError(responseInfo.message ?: "", null)
                else {
                    // Original results go to onJsonLoaded only when the listener is a
                    // JsonCallback; all other results go to onListLoaded with the field names and
                    // an empty flag.
                    if (responseInfo.isOriginal && listener is JsonCallback) {
                        listener.onJsonLoaded(responseInfo.json)
                    } else {
                        listener.onListLoaded(responseInfo, responseInfo.fieldNames, responseInfo.isEmpty())
                    }
                }
            } else { // 没绑定Context 或context已销毁就不继续执行
                // Stops the subscription when the loader is closed or the context is gone or
                // finishing, so later results are dropped.
                disposable?.dispose()
                if (disposable?.isDisposed == true) clearWhenDone()
            }
        }
        // Branch order matters: SocketTimeoutException and ConnectException are IOExceptions and
        // must match before the IOException branch, and SQLiteException, JSONException and
        // IllegalArgumentException must match before the generic Exception branch.
        val onError: (Throwable) -> Unit = {
            when (it) {
                is SocketTimeoutException -> listener.handleError("连接超时，请检查地址或网络后重试!", it as Exception)
                is ConnectException -> listener.handleError("找不到网络，请检查网络设置后重试!", it as Exception)
                is IOException -> { // 其它连接错误
                    it.printStackTrace()
                    listener.handleError("网络连接失败，请检查设置后重试!", it as Exception)
                }
                is RequestException -> listener.handleError(it.message ?: "", it as Exception)
                is SQLiteException -> {
                    it.printStackTrace()
                    CommonUtil.writeErrorLog(logFile, it)
                    // When this is a BillRequests whose database file does not exist, the
                    // R.string.sqldatalost text replaces the generic SQL message.
                    if (this is BillRequests && helper.dbFile?.exists() != true) {
                        val errMsg = weakContext.get()?.getString(R.string.sqldatalost) ?: ""
                        listener.handleError(errMsg, it as Exception)
                    } else listener.handleError("执行SQL语句时出错", it as Exception)
                }
                is JSONException -> listener.handleError("数据解析失败", it as Exception)
                is IllegalArgumentException -> listener.handleError(it.message ?: "未知错误!", it as Exception)
                is Exception -> { // 其余可处理异常
                    listener.handleError("发生预料外的错误! 消息${it.message}", it)
                    CommonUtil.writeErrorLog(logFile, it)
                    it.printStackTrace()
                }
                else -> {
                    // Reached by throwables that are not Exceptions, such as the
                    // NotImplementedError that postRequest throws for an unsupported body type.
                    listener.handleError(it.message ?: "发生预料外的错误!消息${it.message}", null)
                    CommonUtil.writeErrorLog(logFile, it)
                    it.printStackTrace()
                }
            }
            disposable?.dispose()
            if (disposable?.isDisposed == true) clearWhenDone()
        }
        // After completion or an error the task disposes itself; once it is disposed,
        // clearWhenDone checks whether every request has finished.
        val onComplete: () -> Unit = {
            disposable?.dispose()
            if (disposable?.isDisposed == true) clearWhenDone()
        }
        // Shows the blocking loader at subscription, before the request runs; clearWhenDone hides
        // it once all requests are disposed.
        val onSubscribe: (Disposable) -> Unit = {
            disposable = it
            val ctx = weakContext.get()
            if (showLoading && ctx is BaseScanActivity) ctx.showBlockingLoading()
        }
        return RequestObserver(onNext, onError, onComplete, onSubscribe, func, singer)
    }

    /**
     * Runs action on the io scheduler, then the optional parse, then func. It records the final
     * value on dis through setResult and delivers it to dis's callbacks, returning the observer
     * for the caller to store in requests.
     */
    protected fun <T> doDataAction(
        data: T,
        func: (DataResult) -> DataResult,
        dis: RequestObserver<DataResult>,
        action: T.() -> DataResult,
        parse: Boolean = true
    ): RequestObserver<DataResult> {
        Observable.just(data)
            .map {
                // Checked on the io thread as well, so a cancel made after subscription but before
                // this step fails the task instead of sending the request.
                if (closed.get()) throw RequestException("对象已关闭")
                data.action()
            }
            .map { if (parse) it.parse() else it }
            .map { func(it) }
            .map {
                dis.setResult(it)
                it
            }
            .subscribeOn(Schedulers.io())
            .observeOn(if (observeOnMain) AndroidSchedulers.mainThread() else Schedulers.trampoline())
            .subscribe(dis)
        return dis
    }

    // 相同 url 的请求未结束时，只追加回调
    @Suppress("UNCHECKED_CAST")
    private fun startRequest(listener: DataCallback, url: String, showLoading: Boolean, func: (DataResult) -> DataResult): DataLoader<DataResult> {
        // Nothing starts once the loader is closed.
        if (closed.get()) return this
        // The lock makes the lookup and the insert one step, so two threads asking for the same
        // url start only one call.
        synchronized(this) {
            val src = requests[url]
            // A stored task that is still live gets an extra observer for this listener instead of
            // a second HTTP call.
            if (src is RequestObserver<*> && !src.isDisposed) {
                (src as RequestObserver<DataResult>).addObserver(createTask(listener, showLoading, url, func))
            } else {
                if (DEBUG) Log.d(TAG, url)
                val task = createTask(listener, showLoading, url, func)
                // The action is an extension lambda on the url string, so buildGetRequest uses the
                // url as its receiver; parse keeps its default of true.
                doDataAction(url, func, task, { buildGetRequest().awaitResponse() })
                requests[url] = task
            }
        }
        return this
    }

    // 相同 url 与数据的请求未结束时，只追加回调
    @Suppress("UNCHECKED_CAST")
    protected fun <P : Any> postRequest(listener: DataCallback, url: String, postData: P, showLoading: Boolean, func: (DataResult) -> DataResult): DataLoader<DataResult> {
        // A running task for this url is reused only when its singer equals postData.toString();
        // otherwise a new request starts and replaces the map entry for the url.
        val src = requests[url]
        if (src is RequestObserver<*> && !src.isDisposed && src.singer == postData.toString()) {
            (src as RequestObserver<DataResult>).addObserver(createTask(listener, showLoading, postData.toString(), func))
        } else {
            val task = createTask(listener, showLoading, postData.toString(), func)
            // Each branch sets rawMode before calling parse itself, which is why the final
            // doDataAction argument is false.
            doDataAction(url, func, task, {
                if (DEBUG) {
                    Log.d(TAG, url)
                    Log.d(TAG, postData.toString())
                }
                val result: DataResult
                when (postData) {
                    is Bundle -> {
                        // A Bundle is converted by BundleConverter and its result parsed in raw
                        // mode, like a File upload.
                        val params = BundleConverter.convert(postData)
                        if (DEBUG) Log.d(TAG, params.toString())
                        result = buildPostRequest(params).awaitResponse()
                        result.rawMode = true
                        result.parse()
                    }
                    is List<*> -> {
                        // Lists and arrays are quoted by BillUtils.quoteParams and, like Strings,
                        // parsed with rawMode false.
                        result = buildPostRequest(BillUtils.quoteParams(*postData.toTypedArray())).awaitResponse()
                        result.rawMode = false
                        result.parse()
                    }
                    is Array<*> -> {
                        result = buildPostRequest(BillUtils.quoteParams(*postData)).awaitResponse()
                        result.rawMode = false
                        result.parse()
                    }
                    is String -> {
                        result = buildPostRequest(postData).awaitResponse()
                        result.rawMode = false
                        result.parse()
                    }
                    else -> {
                        // Any type other than File throws NotImplementedError, which onError
                        // handles in its non-Exception branch.
                        if (postData !is File) throw NotImplementedError("不支持的POST操作")
                        result = buildPostRequest(postData).awaitResponse()
                        result.rawMode = true
                        result.parse()
                        if (DEBUG) Log.d(TAG, "$this result ${result.string}")
                    }
                }
                result
            }, false)
            requests[url] = task
        }
        return this
    }

    /**
     * For each stored request, disposes it and cancels the first running and first queued OkHttp
     * call whose tag equals its key, then empties requests.
     */
    override fun cancelAll(): DataLoader<DataResult> {
        synchronized(this) {
            val runningCalls = httpClient.dispatcher().runningCalls()
            val queuedCalls = httpClient.dispatcher().queuedCalls()
            for ((key, value) in requests) {
                if (!value.isDisposed) value.dispose()
                runningCalls.firstOrNull { it.request().tag() == key }?.cancel()
                queuedCalls.firstOrNull { it.request().tag() == key }?.cancel()
            }
            requests.clear()
        }
        return this
    }

    /**
     * The default entry point shows loading and uses the identity transformer; load(listener,
     * vararg) and load(listener, list) both route here, so an override changes them too.
     */
    open fun query(listener: DataCallback, vararg objects: Any): DataLoader<DataResult> = load(listener, true, transformer, *objects)
    override fun post(listener: DataCallback, url: String, postData: Any): DataLoader<DataResult> = postRequest(listener, url, postData, true, transformer)
    override fun load(listener: DataCallback, url: String, showLoading: Boolean): DataLoader<DataResult> = startRequest(listener, url, showLoading, transformer)
    override fun load(listener: DataCallback, vararg objects: Any): DataLoader<DataResult> = query(listener, *objects)
    override fun load(listener: DataCallback, list: List<Any>): DataLoader<DataResult> = query(listener, *list.toTypedArray())
    override fun load(listener: DataCallback, list: List<Any>, showLoading: Boolean): DataLoader<DataResult> = load(listener, showLoading, transformer, *list.toTypedArray())
    override fun load(listener: DataCallback, func: (DataResult) -> DataResult, list: List<Any>): DataLoader<DataResult> = load(listener, true, func, *list.toTypedArray())
    override fun load(listener: DataCallback, func: (DataResult) -> DataResult, argList: List<Any>, showLoading: Boolean): DataLoader<DataResult> = load(listener, showLoading, func, *argList.toTypedArray())
    override fun load(listener: DataCallback, func: (DataResult) -> DataResult, vararg objects: Any): DataLoader<DataResult> = load(listener, true, func, *objects)

    // 首个参数以数字开头时按 POST 提交，否则按 GET 请求
    protected open fun load(listener: DataCallback, showLoading: Boolean, func: (DataResult) -> DataResult, vararg args: Any): DataLoader<DataResult> {
        if (DEBUG) Log.d(TAG, BillUtils.getUrlString(*args))
        // args must be non-empty and args[0].toString() must not be empty, or indexing throws.
        // Example: ("1001", a, b) posts quoteParams of all three args to PostData.api, while
        // ("list", a) becomes a GET of getUrlString("list", a).
        return if (!Character.isDigit(args[0].toString()[0])) {
            val url: String = BillUtils.getUrlString(*args)
            startRequest(listener, url, showLoading, func)
        } else {
            val url: String = BillUtils.buildCallUrl("PostData.api", args[0])
            postRequest(listener, url, BillUtils.quoteParams(*args), showLoading, func)
        }
    }

    /**
     * Cancels one request by tag, or the first key when req is null. Only the running-call list is
     * searched; the observer is disposed, but its entry stays in requests.
     */
    override fun load(req: Any?): DataLoader<DataResult> {
        synchronized(this) {
            // 未指定时取第一个请求
            val flag = req ?: requests.keys.firstOrNull()
            if (flag != null && requests.containsKey(flag)) {
                httpClient.dispatcher().runningCalls().firstOrNull { it.request().tag() == flag }?.cancel()
                requests[flag]?.dispose()
            }
        }
        return this
    }

    companion object {
        @JvmField
        val DEBUG = false
        @JvmField
        val httpClient: OkHttpClient = with(OkHttpClient.Builder()) {
            connectTimeout(45L, TimeUnit.SECONDS)
            readTimeout(8L, TimeUnit.SECONDS)
            writeTimeout(60L, TimeUnit.SECONDS)
            build()!!
        }
        /**
         * Identity function used when a caller supplies no func.
         */
        val transformer: (DataResult) -> DataResult = { it }
        val TAG: String = HttpConnectCapture::class.java.name
    }
}
