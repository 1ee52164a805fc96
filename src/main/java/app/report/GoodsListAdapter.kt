/*
 * Backs a product list screen by turning rows of string-keyed product maps into list item views,
 * in two layouts: a multi-select layout read by fixed column names and a plain layout read through
 * the positional keys in itemFields. Callers configure it first with setItemFields, setListView,
 * setShowOptions and the mode setters, then feed rows through addProduct. In multi-select mode
 * allProducts is a separate master list and displayedProducts is what the list shows. Otherwise
 * both names point to the same list object. Price visibility comes from permission flags that
 * PermissionLoader callbacks fill in. Refreshes from those callbacks, from animations and from
 * image cache clearing all end in notifyDataSetChanged.
 */
package app.report

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.util.BillUtils
import app.util.CommonUtil
import app.util.PermissionLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.BaseApplication
import com.fensatra.t1fx.activity.GoodsManage
import com.fensatra.t1fx.activity.ImageDetail
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import views.XListView
import kotlin.math.min

/**
 * 商品列表适配器
 */
class GoodsListAdapter(private val mContext: Context) : BaseAdapter() {
    /**
     * When true, getView uses the fixed-column layout with a checkbox, and allProducts becomes its
     * own list.
     */
    private var isMultiSelectMode = false          // 是否多选模式
    /**
     * In multi-select mode this blocks both the checkbox wiring in getView and toggling in
     * toggleSelection.
     */
    private var isReadOnlyMode = false                 // 是否只读模式
    /**
     * Flipped by togglePictureMode and saved to preferences, and getView reads it to show or hide
     * the thumbnail.
     */
    private var showProductImages = false          // 是否显示商品图片
    private var showAvailableStock = false         // 是否显示可用库存
    private var showCurrentStock = false           // 是否显示当前库存
    /**
     * Read only by addProduct in multi-select mode, where a row whose itemFields[1] quantity is at
     * most zero is kept in allProducts but left out of the displayed list.
     */
    private var hideZeroStock = false      // 是否隐藏零库存商品

    // 框架组件
    private val mInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Needed by togglePictureMode and toggleSelection, which dereference it with !!, so
     * setListView must be called before either one.
     */
    private var listView: XListView? = null            // 列表视图
    /**
     * Backs getCount, getProduct and getView, and is the list that getProducts hands out as is.
     */
    private var displayedProducts = mutableListOf<MutableMap<String, String>>()               // 商品数据列表
    /**
     * Positional keys used by the plain layout and by ids. Index 0 is the id and image key, 1 the
     * filter quantity, 2 the name, 4 the unit, 5 and 6 are shown as label and value, 7 the price,
     * 8 the current stock and 9 the available stock.
     */
    private var itemFields: Array<String> = arrayOf()  // 列表项字段
    /**
     * The starting value -1 is outside the 0, 5, 3 set, so until setBusinessStatus is called the
     * multi-select price line shows the selling price.
     */
    private var currentBusinessStatus = -1             // 当前业务单据状态
    /**
     * When true, addProduct skips duplicate ids and places rows by numeric id instead of appending
     * them.
     */
    private var isListSorted = false               // 是否在添加商品时排序
    /**
     * Thumbnails are a quarter of this short side. For example, 1080 by 1920 pixels gives 1080, so
     * the thumbnail width is 270.
     */
    private val screenWidth: Int = min(              // 屏幕宽高中的较小值
        mContext.resources.displayMetrics.widthPixels,
        mContext.resources.displayMetrics.heightPixels
    )

    // 权限状态
    private var hasViewPricePermission = false         // 是否具有查看商品价格的权限
    /**
     * Checked together with hasViewPricePermission before the multi-select purchase price is
     * shown.
     */
    private var hasViewCostPricePermission = false     // 是否具有查看成本的权限

    // 全部商品（多选模式下为独立列表）
    private var allProducts = displayedProducts

    /**
     * Cached by getView in each row's tag, so a recycled row skips findViewById.
     * togglePictureMode, reloadImages and toggleSelection also read it back from child views.
     */
    private class ViewHolder {
        lateinit var productNameView: TextView                     // 商品名称
        lateinit var productCodeView: TextView                     // 商品编码
        lateinit var productImageView: ImageView                   // 商品图片（缩略图）
        lateinit var selectionCheckboxView: ImageView              // 多选模式的复选框
        lateinit var availableStockView: TextView                  // 商品可用库存
        lateinit var latestSellingPriceView: TextView              // 商品价格
        lateinit var productSpecificationView: TextView            // 商品规格
        lateinit var productModelView: TextView                    // 商品型号
        lateinit var currentStockView: TextView                    // 商品当前库存
        lateinit var qrcodeView: TextView                          // 商品条码
        lateinit var productOriginView: TextView                   // 商品产地
    }

    // 初始化权限
    init {
        // The callback fills both flags whenever the loader reports, and a missing key counts as
        // false. Rows drawn before then show masked prices. This callback does not refresh the
        // list.
        PermissionLoader(mContext, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(permissions: Map<String, Boolean>) {
                // 加载查看商品最近售价权限
                hasViewPricePermission = permissions["商品最近售价"] ?: false
                // 加载查看成本权限
                hasViewCostPricePermission = permissions["查看成本权限"] ?: false
            }
        })
    }


    // 设置只读模式
    fun setReadOnlyMode(isReadOnly: Boolean) {
        // The flag takes effect on the next getView and the next toggleSelection call. Nothing is
        // redrawn here.
        isReadOnlyMode = isReadOnly
    }

    // 清空商品列表
    fun clearProducts() {
        // Outside multi-select mode allProducts is this same list, so clearing it once is enough,
        // and only the separate master list needs its own clear.
        displayedProducts.clear()
        if (isMultiSelectMode) allProducts.clear()
        notifyDataSetChanged()
    }

    // 设置业务单据状态
    fun setBusinessStatus(status: Int) {
        // The status is stored at once, but the permission result arrives in the callback, which
        // then redraws the list.
        currentBusinessStatus = status
        // 重新计算权限
        PermissionLoader(mContext, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(permissions: Map<String, Boolean>) {
                // For statuses 0, 5 and 3 the price flag is replaced and becomes true only when
                // both map entries are true. For other statuses it keeps its earlier value.
                if (status in listOf(0, 5, 3)) {
                    // 最近进货价格
                    hasViewPricePermission = ((permissions["查看金额权限"] == true)&&(permissions["商品最近进价"] == true))
                }
                notifyDataSetChanged()
            }
        })
    }

    // 设置多选模式
    fun setMultiSelectMode(isMultiSelect: Boolean) {
        // The mode decides which list allProducts refers to. Switching after rows were added
        // replaces allProducts, so rows in the old master list no longer take part in filtering or
        // sorted inserts.
        isMultiSelectMode = isMultiSelect
        allProducts = if (isMultiSelectMode) mutableListOf() else displayedProducts
    }

    // 设置列表视图
    fun setListView(listView: XListView) {
        this.listView = listView
    }

    // 设置列表排序
    fun setListSorted(shouldSort: Boolean) {
        isListSorted = shouldSort
    }

    // 获取商品列表
    fun getProducts(): MutableList<MutableMap<String, String>> {
        // Returns the live list, not a copy, so callers that change it must call
        // notifyDataSetChanged themselves.
        return displayedProducts
    }

    // 获取指定位置的商品
    fun getProduct(position: Int): MutableMap<String, String>? {
        // Returns null for an index at or past the end. A negative index is not guarded and fails
        // on list access.
        return if (position < displayedProducts.size) {
            displayedProducts[position]
        } else {
            null
        }
    }

    // 获取列表项数量
    override fun getCount(): Int {
        // Counts only the displayed rows, so rows kept out by the zero-stock filter are not
        // counted.
        return displayedProducts.size
    }

    // 获取列表项
    override fun getItem(position: Int): Any? {
        return getProduct(position)
    }

    // 获取列表项ID
    override fun getItemId(position: Int): Long {
        val product = getProduct(position)
        // The id comes from the itemFields[0] value through CommonUtil.toIntOrZero. The image
        // click in getView sends this id as goodsid.
        return CommonUtil.toIntOrZero(product?.get(itemFields[0])).toLong() // 使用商品ID作为唯一标识
    }

    // 设置列表项的显示样式
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Every per-row setting is made again below, because a recycled view still holds the state
        // of the row it showed before.
        val view: View
        val viewHolder: ViewHolder

        // 复用convertView
        if (convertView == null) {
            // The row is inflated against parent without attaching it, so the LinearLayout params
            // used below exist.
            view = mInflater.inflate(R.layout.goods_item, parent, false)

            // 实例化控件
            viewHolder = ViewHolder()
            viewHolder.productNameView = view.findViewById<View>(R.id.product_name) as TextView
            viewHolder.productCodeView = view.findViewById<View>(R.id.no) as TextView
            viewHolder.latestSellingPriceView = view.findViewById<View>(R.id.price) as TextView
            viewHolder.currentStockView = view.findViewById<View>(R.id.storenum) as TextView
            viewHolder.productImageView = view.findViewById<View>(R.id.imageView) as ImageView
            viewHolder.selectionCheckboxView = view.findViewById<View>(R.id.vane) as ImageView
            viewHolder.availableStockView = view.findViewById<View>(R.id.remain) as TextView
            viewHolder.productSpecificationView = view.findViewById<View>(R.id.spec) as TextView
            viewHolder.productModelView = view.findViewById<View>(R.id.model) as TextView
            viewHolder.qrcodeView = view.findViewById<View>(R.id.qrcode) as TextView
            viewHolder.productOriginView = view.findViewById<View>(R.id.origin) as TextView

            // 设置图片区域宽度
            val params = viewHolder.productImageView.layoutParams as LinearLayout.LayoutParams
            // The quarter-width thumbnail is set here for new rows and checked again below for
            // recycled ones.
            params.width = (screenWidth * 0.25).toInt()
            viewHolder.productImageView.layoutParams = params

            // 保存ViewHolder到tag
            view.tag = viewHolder

            // Barcode and origin lines are made visible only when a row is inflated in
            // multi-select mode.
            if (isMultiSelectMode) {
                viewHolder.qrcodeView.visibility = View.VISIBLE
                viewHolder.productOriginView.visibility = View.VISIBLE
            }
        } else {
            view = convertView
            // A recycled row must have been created by this adapter, because its tag is cast
            // straight to ViewHolder.
            viewHolder = convertView.tag as ViewHolder
        }

        // 获取当前商品数据
        val data = getProduct(position)

        // A position past the end leaves the recycled view as it was.
        if (data != null) {
            val displayFields = itemFields
            if (showProductImages) {
                if (viewHolder.productImageView.visibility == View.GONE) {
                    viewHolder.productImageView.visibility = View.VISIBLE
                }
                val layoutParams = viewHolder.productImageView.layoutParams as LinearLayout.LayoutParams
                // The width is written back only if it differs. This puts back the full width
                // after togglePictureMode has animated it toward zero.
                if (layoutParams.width != (screenWidth * 0.25).toInt()) {
                    layoutParams.width = (screenWidth * 0.25).toInt()
                    viewHolder.productImageView.layoutParams = layoutParams
                }
                val imageUrl = BillUtils.imageUrl(data[displayFields[0]])
                // The memory cache is skipped while the disk cache keeps all variants, so
                // reloadImages can clear both.
                Glide.with(mContext).load(imageUrl).apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL)).into(viewHolder.productImageView)

                // The listener captures this position, which is set again each time the row is
                // bound.
                viewHolder.productImageView.setOnClickListener {
                    val intent = Intent()
                    intent.setClass(mContext, ImageDetail::class.java)
                    intent.putExtra("goodsid", getItemId(position).toInt())
                    mContext.startActivity(intent)
                }
            } else {
                // With pictures off the thumbnail is removed from layout, not only hidden.
                viewHolder.productImageView.visibility = View.GONE
            }

            if (isMultiSelectMode) {
                if (!isReadOnlyMode) { // 非只读模式
                    // Selection is kept in the row map under "choice" and toggled by
                    // toggleSelection.
                    if (CommonUtil.isTrue(data["choice"])) {
                        viewHolder.selectionCheckboxView.setImageDrawable(mContext.resources.getDrawable(R.drawable.goods_cb_checked))
                    } else {
                        viewHolder.selectionCheckboxView.setImageDrawable(mContext.resources.getDrawable(R.drawable.goods_cb_default))
                    }

                    // The cast requires the adapter's Context to be a GoodsManage activity. Any
                    // other host throws ClassCastException when the box is tapped.
                    viewHolder.selectionCheckboxView.setOnClickListener {
                        // 调用Activity的点击方法
                        val activity = mContext as GoodsManage
                        activity.onListItemClick(position)
                    }
                }

                viewHolder.productNameView.text = data["名称"]
                viewHolder.productCodeView.text = BillUtils.concatSerializables("编码:", data["商品编码"])
                viewHolder.qrcodeView.text = BillUtils.concatSerializables("条码:", data["条码"])
                viewHolder.productOriginView.text = BillUtils.concatSerializables("产地:", data["产地"])
                // 计算价格显示文本
                val priceText = if (currentBusinessStatus in listOf(0, 5, 3)) {
                    if (hasViewPricePermission && hasViewCostPricePermission) {
                        BillUtils.concatSerializables("最近进价", ":",
                            CommonUtil.formatDecimal(data["最近进价"], BillUtils.amountScale))
                    } else {
                        BillUtils.concatSerializables("最近进价", "***")
                    }
                } else {
                    if (hasViewPricePermission) {
                        BillUtils.concatSerializables("最近售价", ":",
                            CommonUtil.formatDecimal(data["最近售价"], BillUtils.amountScale))
                    } else {
                        BillUtils.concatSerializables("最近售价", "***")
                    }
                }

                viewHolder.latestSellingPriceView.text = priceText
                viewHolder.productSpecificationView.text = BillUtils.concatSerializables("规格:", data["规格"])
                viewHolder.productModelView.text = BillUtils.concatSerializables("型号:", data["型号"])
                // A hidden stock view is set to GONE here and never made visible again by getView.
                if (showAvailableStock) {
                    viewHolder.availableStockView.text = BillUtils.concatSerializables("可用量:\n", CommonUtil.formatDecimal(data["可用数量"], BillUtils.quantityScale))
                } else {
                    viewHolder.availableStockView.visibility = View.GONE
                }
                if (showCurrentStock) {
                    viewHolder.currentStockView.text = BillUtils.concatSerializables("现存量:\n", CommonUtil.formatDecimal(data["库存数量"], BillUtils.quantityScale))
                } else {
                    viewHolder.currentStockView.visibility = View.GONE
                }
            } else {
                val status = data["状态"]
                // The name comes from itemFields[2], so setItemFields must have set at least ten
                // keys before the plain layout draws a row.
                var productName = data[displayFields[2]]

                // A status that is not empty and not the normal value is appended in brackets and
                // the name turns red.
                if (!status.isNullOrEmpty() && status != "正常") {
                    productName = BillUtils.concatSerializables(productName, "(", status, ")")
                    viewHolder.productNameView.setTextColor(Color.RED)
                } else {
                    // The code view's colors are copied back so a recycled row does not keep red
                    // text from an earlier row.
                    viewHolder.productNameView.setTextColor(viewHolder.productCodeView.textColors)
                }
                viewHolder.productNameView.text = productName

                val productCodeText = BillUtils.concatSerializables("单位:", data[displayFields[4]])
                val spannableBuilder = SpannableStringBuilder(productCodeText)
                // Only the value after the label is colored. With a three-character label, indexOf
                // finds the two-character marker at 1, so the span starts at 1 + 2 = 3 and runs to
                // the end.
                spannableBuilder.setSpan(ForegroundColorSpan(0xFF1EA1FD.toInt()), productCodeText.indexOf("位:") + 2, productCodeText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                viewHolder.productCodeView.text = spannableBuilder

                // 计算价格显示文本
                val priceText = if (hasViewPricePermission) {
                    // The price comes from itemFields[7] and is formatted to
                    // BillUtils.amountScale.
                    BillUtils.concatSerializables("最近售价:", CommonUtil.formatDecimal(data[displayFields[7]], BillUtils.amountScale))
                } else {
                    BillUtils.concatSerializables("最近售价:", "***")
                }
                val priceSpannableBuilder = SpannableStringBuilder(priceText)
                // The span starts one past the colon. In a five-character label ending with a
                // colon, the colon sits at index 4, so the color starts at 5.
                priceSpannableBuilder.setSpan(ForegroundColorSpan(0xFFFF5105.toInt()), priceText.indexOf(":") + 1, priceText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                viewHolder.latestSellingPriceView.text = priceSpannableBuilder

                // The key itself is used as the visible label, followed by a colon and its value.
                viewHolder.productModelView.text = BillUtils.concatSerializables(displayFields[5], ":", data[displayFields[5]])
                viewHolder.productSpecificationView.text = BillUtils.concatSerializables(displayFields[6], ":", data[displayFields[6]])

                if (showCurrentStock) {
                    val stockText: String
                    // An empty stock value is shown unformatted, so only the label appears.
                    if (data[displayFields[8]] != "") {
                        stockText = BillUtils.concatSerializables("现存量:\n", CommonUtil.formatDecimal(data[displayFields[8]], BillUtils.quantityScale))
                    } else {
                        stockText = BillUtils.concatSerializables("现存量:\n", data[displayFields[8]])
                    }
                    val stockSpannableBuilder = SpannableStringBuilder(stockText)
                    stockSpannableBuilder.setSpan(ForegroundColorSpan(0xFF1EA1FD.toInt()), stockText.indexOf(":") + 1, stockText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    viewHolder.currentStockView.text = stockSpannableBuilder
                } else {
                    viewHolder.currentStockView.visibility = View.GONE
                }

                if (showAvailableStock) {
                    // Available stock comes from itemFields[9] and is formatted to
                    // BillUtils.quantityScale, with the number after the colon colored.
                    val availableText = BillUtils.concatSerializables("可用量:\n", CommonUtil.formatDecimal(data[displayFields[9]], BillUtils.quantityScale))
                    val availableSpannableBuilder = SpannableStringBuilder(availableText)
                    availableSpannableBuilder.setSpan(ForegroundColorSpan(0xFF1EA1FD.toInt()), availableText.indexOf(":") + 1, availableText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    viewHolder.availableStockView.text = availableSpannableBuilder
                } else {
                    viewHolder.availableStockView.visibility = View.GONE
                }
            }
        }

        return view
    }

    // 图片的位置变换动画
    fun togglePictureMode() {
        // The new state is saved under the key "goodspicmode" in a preferences file named from the
        // account and user names.
        showProductImages = !showProductImages

        // 保存用户偏好
        val sharedPref = mContext.getSharedPreferences(BillUtils.concatSerializables(BaseApplication.getZtName(), BaseApplication.getUserName()), Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("goodspicmode", showProductImages).apply()

        // 位置变换动画
        val animator: ValueAnimator = if (showProductImages) {
            // The animation runs from 0 to the thumbnail width when showing images, for example 0
            // to 270 on a 1080-pixel short side, and in reverse when hiding them.
            ValueAnimator.ofInt(0, (screenWidth * 0.25).toInt())
        } else {
            ValueAnimator.ofInt((screenWidth * 0.25).toInt(), 0)
        }

        animator.interpolator = AccelerateDecelerateInterpolator()
        // The duration is 400 ms.
        animator.duration = 400
        animator.start()

        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            // On each frame only the attached children are walked, from index 0 to the number of
            // visible positions minus one.
            for (i in 0..listView!!.lastVisiblePosition-listView!!.firstVisiblePosition) {
                // An empty child slot is skipped.
                val tag: Any = listView!!.getChildAt(i)?.tag ?: continue  // 列表项的Tag

                // 非ViewHolder时结束本次更新
                val holder: ViewHolder = tag as? ViewHolder ?: return@addUpdateListener

                // The thumbnail is made visible so the shrinking width can be seen. The final
                // state is settled by the redraw in onAnimationEnd.
                holder.productImageView.visibility = View.VISIBLE
                // 更新图片宽度
                val layoutParams = holder.productImageView.layoutParams as LinearLayout.LayoutParams
                layoutParams.width = value

                holder.productImageView.layoutParams = layoutParams
            }
        }

        animator.addListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {
                // A hardware layer is used only while the animation runs.
                listView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }

            override fun onAnimationEnd(animation: Animator) {
                listView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                // Ending or cancelling both clear the layer and rebind every row, so getView
                // applies the final visibility and width.
                notifyDataSetChanged()
            }

            override fun onAnimationCancel(animation: Animator) {
                listView!!.setLayerType(View.LAYER_TYPE_NONE, null)
                notifyDataSetChanged()
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
    }

    // 清除图片缓存并刷新列表
    fun reloadImages() {
        // This runs on the main thread after the disk cache has been cleared, and Glide's
        // clearMemory must be called on the main thread.
        val onComplete = Action {
            // 清除内存缓存
            Glide.get(mContext).clearMemory()
            if (listView != null) {
                // 获取可见项的图片视图并重置
                val firstVisible = listView!!.firstVisiblePosition
                val lastVisible = listView!!.lastVisiblePosition

                // 重置商品图片状态
                (firstVisible..lastVisible)
                    .map { listView!!.getChildAt(it) }
                    .filterNotNull()
                    .map { it.tag }
                    .filterIsInstance<ViewHolder>()
                    .forEach {
                        // Clearing the thumbnail tag drops any request Glide stored there, so the
                        // next bind starts a fresh load.
                        it.productImageView.tag = null // 清除视图标记
                    }
            }
            notifyDataSetChanged()
        }
        // One item is emitted so clearDiskCache runs on an io thread, since Glide does not allow
        // it on the main thread. Errors are passed to RxJava's missing-error handler.
        Observable.fromArray(*arrayOf(0))
            .map(Function<Int, Unit> {
                // 清除磁盘缓存
                Glide.get(mContext).clearDiskCache()
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Functions.emptyConsumer(), Functions.ON_ERROR_MISSING, onComplete)
    }

    // 更改选择商品的状态和多选状态下的列表项状态
    fun toggleSelection(position: Int): Boolean {
        // The child index is position minus the first visible position plus one. For example,
        // position 7 with first visible 5 gives child 3.
        val listItemView = listView!!.getChildAt(position - listView!!.firstVisiblePosition + 1)
        // If the row is not attached, holder is null and nothing is toggled.
        val holder = if (listItemView != null && listItemView.tag != null) listItemView.tag as ViewHolder else null
        val item = getProduct(position)

        val result: Boolean

        if (!isReadOnlyMode && holder != null && item != null) {
            val isChecked = CommonUtil.isTrue(item["choice"])
            // The new state is stored as the string "true" or "false", which CommonUtil.isTrue
            // reads back in getView.
            item["choice"] = (!isChecked).toString() // 切换选择状态

            if (isChecked) {
                holder.selectionCheckboxView.setImageDrawable(mContext.resources.getDrawable(R.drawable.goods_cb_default))
            } else {
                holder.selectionCheckboxView.setImageDrawable(mContext.resources.getDrawable(R.drawable.goods_cb_checked))
            }

            // Returns the new selection state. For example, an unchecked row returns true.
            result = !isChecked // 返回新状态
        } else {
            // When no toggle happens, the result tells only whether read-only mode blocked it. It
            // can therefore be false even though nothing changed.
            result = isReadOnlyMode // 否则返回是否只读
        }

        return result
    }

    // 设置商品过滤状态（自动处理数据过滤和UI更新）
    fun setFilterZeroStock(shouldFilterZeroStock: Boolean) {
        // The flag, the list contents and the scale animation are applied in that order.
        hideZeroStock = shouldFilterZeroStock
        applyFilter(shouldFilterZeroStock)
        playScaleAnimation()
    }

    // 播放缩放动画
    private fun playScaleAnimation() {
        // The list is squeezed horizontally to zero over 500 ms and then, through one REVERSE
        // repeat, back to full width, about one second in total.
        val animator = ObjectAnimator.ofFloat(listView, "scaleX", 1f, 0f)
        animator.duration = 500
        animator.interpolator = DecelerateInterpolator()
        animator.repeatCount = 1
        animator.repeatMode = ValueAnimator.REVERSE
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // The list is redrawn after the squeeze-and-restore finishes or is cancelled.
            override fun onAnimationEnd(animation: Animator) = notifyDataSetChanged()
            override fun onAnimationCancel(animation: Animator) = notifyDataSetChanged()
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
    }

    // 按字段1的数量过滤掉不大于零的商品
    private fun applyFilter(shouldFilterZeroStock: Boolean) {
        if (shouldFilterZeroStock) {
            // The displayed list is rebuilt from allProducts, keeping rows whose itemFields[1]
            // value, read as a BigDecimal, is above zero.
            displayedProducts.clear()
            val filtered = allProducts.filter {
                CommonUtil.toBigDecimal(it[itemFields[1]]).toDouble() > 0
            }
            displayedProducts.addAll(filtered)
        } else {
            displayedProducts.clear()
            displayedProducts.addAll(allProducts)
        }
    }

    // 添加商品并处理排序和过滤
    fun addProduct(product: MutableMap<String, String>) {
        // In sorted mode a row whose id equals an existing one is ignored.
        if (isListSorted) {
            val idField = itemFields[0]
            // The insert point starts at the end and moves to the last index whose id is
            // numerically smaller than the new id.
            var insertIndex = allProducts.size // 默认插入到末尾
            var exists = false

            // 查找相同ID的商品，并记录最后一个ID较小的位置
            for (i in allProducts.indices) {
                val existId = allProducts[i][idField]
                when {
                    // The ids are compared as strings here but as numbers below.
                    existId == product[idField] -> {
                        exists = true
                        break
                    }
                    CommonUtil.toIntOrZero(existId) < CommonUtil.toIntOrZero(product[idField]) -> insertIndex = i
                }
            }

            // 商品不存在时才插入
            if (!exists) {
                // The row always goes into the master list at the chosen index. The displayed list
                // is updated separately only in multi-select mode.
                allProducts.add(insertIndex, product)

                // 仅在多选模式下同步插入到显示列表
                if (isMultiSelectMode) {
                    // 过滤零库存商品
                    if (hideZeroStock &&
                        CommonUtil.toBigDecimal(product[itemFields[1]]).toDouble() <= 0) {
                        // Returning here skips the redraw, which is fine because no displayed row
                        // changed.
                        return // 过滤条件不满足，不加入显示列表
                    }

                    // 构建需要插入显示列表的索引
                    val filterIndices = mutableListOf<Int>()
                    // The loop scans the displayed rows for ids numerically greater than the new
                    // id.
                    for (i in 0 until this.getCount()) {
                        val item = this.getProduct(i) // 使用Adapter的getProduct方法
                        // 比较商品ID
                        if (CommonUtil.toIntOrZero(item?.get(idField)) >
                            CommonUtil.toIntOrZero(product[idField])) {
                            filterIndices.add(i)
                        }
                    }

                    // 在确定的位置插入商品
                    filterIndices.forEach { index ->
                        displayedProducts.add(index, product)
                    }
                }

                // Reached when the row was not already present, so a duplicate triggers no redraw.
                notifyDataSetChanged()
            }
        } else {
            // 非排序状态
            allProducts.add(product)

            // Outside multi-select mode allProducts is the displayed list itself, so the add above
            // is already visible and only needs a redraw.
            if (isMultiSelectMode) {
                // 过滤零库存商品
                if (hideZeroStock &&
                    CommonUtil.toBigDecimal(product[itemFields[1]]).toDouble() <= 0) {
                    // The row stays in the master list but is not shown, and no redraw happens.
                    return // 过滤条件不满足，不添加到显示列表
                }
                displayedProducts.add(product)
                notifyDataSetChanged()
            } else {
                notifyDataSetChanged()
            }
        }
    }

    // 设置列表项字段
    fun setItemFields(fields: Array<String>) {
        // The array is kept by reference, and getItemId, getView, applyFilter and addProduct index
        // into it directly, so it must be set before rows are added or drawn.
        itemFields = fields
    }

    // 设置显示选项
    fun setShowOptions(showImages: Boolean, showAvailable: Boolean, showStock: Boolean) {
        // None of the three flags triggers a redraw, so callers follow this with
        // notifyDataSetChanged or a list change.
        showProductImages = showImages
        showAvailableStock = showAvailable
        showCurrentStock = showStock
    }

    // 获取排序状态
    fun isListSorted(): Boolean {
        // This tells callers whether addProduct uses the sorted, duplicate-skipping path.
        return isListSorted
    }
}
