/*
 * Builds the screen for creating or editing a goods record: text fields, a picture, up to three
 * unit rows (unit, ratio, price) each paired with a barcode row, and cost-method and serial-number
 * spinners. onCreate reads the intent extras, then setupListeners, setupSpinners and loadUnitIds
 * fill the form. In edit mode the form is pre-filled and the stored picture is copied into
 * picFile. Saving (onRefresh) validates the rows, sends a flat parameter list under code 136, and
 * on a positive result calls uploadPicture, which posts picFile and finishes with result code 136.
 * Camera, gallery, crop, category and barcode-scan screens report back through onActivityResult by
 * request code.
 */
package com.fensatra.t1fx.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fensatra.t1fx.R
import app.data.DataCallback
import app.data.JsonCallback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import app.util.ApiFactory
import app.util.BillUtils
import app.util.CommonUtil
import app.util.DialogUtil
import app.util.PermissionLoader
import app.util.PinyinConverter
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Unit rows sit in unitLayout from child 1 onward, and barcode rows in barCodeLayout from child 0.
 * So unit row i pairs with barcode child i - 1, and every method that adds or removes rows keeps
 * both layouts in step.
 */
class GoodsAddActivity : BaseScanActivity(), View.OnClickListener {

    /**
     * Stays 0 for a new record and is read from the "goodsid" extra in edit mode; it is sent as
     * the second save parameter.
     */
    private var goodsId = 0
    /**
     * Holds the serial-number spinner position; any value other than 0 forbids auxiliary units in
     * onClick and in the spinner listener.
     */
    private var serialNumMode = 0
    /**
     * Holds the value sent to the server, not the spinner position: position 2 is stored as 3.
     */
    private var costMethod = 0
    /**
     * Set from the category picker result or from the "父类ID" extra; it stays 0 if neither supplies
     * a number.
     */
    private var parentCategoryId = 0
    private var isEdit = false
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Set from the "商品条码不允许重复" system setting; when false, onRefresh accepts duplicate barcodes.
     */
    private var barcodeUnique = false

    /**
     * Working copy of the picture in the external cache. The camera, gallery copy, crop editor,
     * Glide copy and compressor all write here, and onDestroy deletes it.
     */
    lateinit var picFile: File
    lateinit var bundle: Bundle

    /**
     * Maps unit name to server id, filled by loadUnitIds. Besides its own use, it serves as the
     * lock that orders the background picFile write against the delete in onDestroy.
     */
    private val unitIds = HashMap<String, Int>()

    private fun showExitConfirm() {
        DialogUtil.showConfirm(this, "是否退出当前商品编辑或新增页面?") { _, _ -> finish() }
    }

    /**
     * Shows the picture at file. If it is within 1242 x 1546 it is written back at full size;
     * otherwise the user chooses between downsampling and keeping it.
     */
    private fun loadPicture(file: File) {
        (findCachedView(R.id.picLayout) as RelativeLayout).measuredWidth
        // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight. The
        // same opts object is then reused for the real decode.
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, opts)

        // Decodes (optionally downsampled) on a worker thread, rewrites the file as JPEG and shows the result
        val compressor: (Boolean) -> Unit = { compress ->
            Observable.just(file).map { source ->
                if (compress) {
                    // Example: a 3000 x 2000 (height x width) image gives round(3.75) = 4 and
                    // round(4.17) = 4, so the sample size is 4. For 2400 x 1800 the values are 3
                    // and 4, and the smaller one, 3, is kept, so the result never drops below the
                    // 480 x 800 target.
                    val heightRatio = Math.round(opts.outHeight.toFloat() / 800)
                    val widthRatio = Math.round(opts.outWidth.toFloat() / 480)
                    opts.inSampleSize = if (heightRatio >= widthRatio) widthRatio else heightRatio
                }
                opts.inJustDecodeBounds = false
                val compressed = BitmapFactory.decodeFile(source.absolutePath, opts)
                // The decoded bitmap is written back over the source file as JPEG at quality 100,
                // so later crops and uploads use this version.
                val out = BufferedOutputStream(FileOutputStream(source))
                compressed.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
                compressed
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showPicture(it) }, Throwable::printStackTrace)
        }

        // The dialog appears only when either side exceeds these limits; both of its buttons run
        // the compressor, differing only in whether they downsample.
        if (opts.outHeight <= 1546 && opts.outWidth <= 1242) {
            compressor(false)
        } else {
            DialogUtil.showConfirmDialog(
                this, "图片过大,是否裁剪压缩图片尺寸?",
                { _, _ -> compressor(true) },
                { _, _ -> compressor(false) }
            )
        }
        (findCachedView(R.id.crop) as ImageView).visibility = View.VISIBLE
        (findCachedView(R.id.delImage) as ImageView).visibility = View.VISIBLE
    }

    /**
     * Appends one unit row to unitLayout and one barcode row to barCodeLayout, and wires the scan
     * button, the delete label, the unit picker and the ratio-based price fill. Callers pass "1"
     * as the ratio for the first (base) row.
     */
    private fun addUnitRow(unitCode: String = "", ratio: String = "", price: String = "", barcode: String = "") {
        // The price row is inflated without a parent and added to the table separately below; the
        // barcode row is added to its layout at once.
        val priceView = LayoutInflater.from(this).inflate(R.layout.item_goods_price, null)
        val barcodeItem = LayoutInflater.from(this).inflate(
            R.layout.barcode_item,
            findCachedView(R.id.barCodeLayout) as LinearLayout,
            false
        )
        (findCachedView(R.id.barCodeLayout) as LinearLayout).addView(barcodeItem)

        val unitNoIndex1 = priceView.findViewById<View>(R.id.unitno) as TextView
        val unitNoIndex2 = barcodeItem.findViewById<View>(R.id.textView70) as TextView
        val barcodeView = barcodeItem.findViewById<View>(R.id.barCode) as TextView

        (findCachedView(R.id.unitLayout) as TableLayout).addView(priceView)
        // Example: after adding the first row the table has 2 children, so the label is "基本单位".
        // With 3 children it is "辅助单位1", and with 4 it is "辅助单位2".
        val newChildCount = (findCachedView(R.id.unitLayout) as TableLayout).childCount
        unitNoIndex1.text = if (newChildCount <= 2) "基本单位" else "辅助单位${newChildCount - 2}"
        unitNoIndex2.text = "${unitNoIndex1.text}条码"
        barcodeView.text = barcode

        // The request code is taken from the row's current position when tapped: barcode child 0
        // uses 4 and child 2 uses 6. Codes 0, 1, 2 and 3 are taken by the category, camera,
        // gallery and crop requests.
        barcodeItem.findViewById<View>(R.id.barCodeScan)?.setOnClickListener {
            val intent = Intent(this, CaptureActivity::class.java)
            // Request codes from 4 upward map back to the barcode row in onActivityResult
            startActivityForResult(intent, (findCachedView(R.id.barCodeLayout) as LinearLayout).indexOfChild(barcodeItem) + 4)
        }

        // Only the base row (table size 2 after adding) gets no delete icon or handler, so it
        // cannot be removed.
        if ((findCachedView(R.id.unitLayout) as TableLayout).childCount != 2) {
            unitNoIndex1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.del_image, 0, 0, 0)
            unitNoIndex1.setOnClickListener {
                // Keeps at least one unit row even if the base row's label is reached through
                // refreshUnitLabels.
                if ((findCachedView(R.id.unitLayout) as TableLayout).childCount <= 2) {
                    DialogUtil.showToast(this, "至少录入一条商品单位信息")
                } else {
                    (findCachedView(R.id.unitLayout) as TableLayout).removeView(priceView)
                    (findCachedView(R.id.barCodeLayout) as LinearLayout).removeView(barcodeItem)
                    // Removing a middle row shifts later rows up, so their labels are renumbered.
                    refreshUnitLabels()
                }
            }
        }
        val unitBtn = priceView.findViewById<View>(R.id.unitCode) as TextView
        unitBtn.text = unitCode
        unitBtn.setOnClickListener { clicked ->
            // Rejects a unit already used by another row
            val select: (String, Int) -> Unit = select@{ label, index ->
                if (index >= 0) {
                    // ids[k] holds the unit id of table row k + 1, with 0 for an unset or unknown
                    // name. currentId is the id of the row whose button was tapped.
                    val ids = IntArray((findCachedView(R.id.unitLayout) as TableLayout).childCount - 1)
                    val last = (findCachedView(R.id.unitLayout) as TableLayout).childCount - 1
                    var currentId = 0
                    for (i in 1..last) {
                        val rowCode = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(i)
                            .findViewById<View>(R.id.unitCode) as TextView
                        ids[i - 1] = unitIds[rowCode.text.toString()] ?: 0
                        if (rowCode === clicked) {
                            currentId = ids[i - 1]
                        }
                    }
                    // A choice is rejected only when another row already uses it; picking the same
                    // unit again on the tapped row passes because currentId equals chosenId.
                    val sameCount = ids.count { (unitIds[label] ?: 0) == it }
                    if (sameCount > 0) {
                        val chosenId = unitIds[label] ?: 0
                        if (currentId != chosenId) {
                            DialogUtil.showToast(this, "单位重复")
                            return@select
                        }
                    }
                    unitBtn.text = label
                }
            }
            // If the list has not loaded yet, it is fetched first and the picker opens from the
            // load callback.
            if (unitIds.size == 0) {
                loadUnitIds {
                    DialogUtil.showSingleChoiceDialog(this, "选择单位", unitIds.keys.toTypedArray(), true, select)
                }
            } else {
                DialogUtil.showSingleChoiceDialog(this, "选择单位", unitIds.keys.toTypedArray(), true, select)
            }
        }

        val ratioEdit = (priceView.findViewById<View>(R.id.ratio) as EditText).apply {
            // The base row is created with its ratio field disabled, so its ratio stays at the "1"
            // passed by callers.
            isEnabled = (findCachedView(R.id.unitLayout) as TableLayout).childCount != 2
            setText(ratio)
        }

        val priceEdit = priceView.findViewById<View>(R.id.price) as EditText
        // The price is filled only when the "ordergoods" permission set grants "商品零售价"; otherwise
        // the price field is left empty.
        PermissionLoader(this, "ordergoods").setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(data: Map<String, Boolean>) {
                if (data["商品零售价"] == true) {
                    priceEdit.setText(price)
                    if ((findCachedView(R.id.unitLayout) as TableLayout).childCount > 2) {
                        val basePrice = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(1)
                            .findViewById<View>(R.id.price) as EditText
                        // Fills an empty price from the ratio times the base unit price
                        ratioEdit.setOnFocusChangeListener { _, hasFocus ->
                            if (!hasFocus && CommonUtil.toBigDecimal(priceEdit.text.toString()).toDouble() == 0.0) {
                                // Example: ratio 12 with a base price of 2.5 fills "30.0". The
                                // listener is attached only to rows added after the base row, and
                                // only while their price is zero.
                                priceEdit.setText(
                                    (CommonUtil.formatDecimal(ratioEdit.text, BillUtils.amountScale).toDouble()
                                            * CommonUtil.toBigDecimalScaled(basePrice.text.toString(), BillUtils.amountScale).toDouble())
                                        .toString()
                                )
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        showExitConfirm()
    }

    /**
     * Request codes: 0 category, 1 camera, 2 gallery, 3 crop, 4 and above barcode scan. Category
     * data comes back under result code 76 rather than RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The camera and crop editor write straight to picFile, so their result only needs
                // a reload.
                1 -> if (picFile.exists()) loadPicture(picFile)
                3 -> if (picFile.exists()) loadPicture(picFile)
                2 -> {
                    val uri = data?.data
                    if (uri != null) {
                        // A gallery pick is copied byte for byte into picFile before it is loaded,
                        // so every later step works on the same file.
                        contentResolver.openInputStream(uri).use { input ->
                            val output = FileOutputStream(picFile)
                            input!!.copyTo(output)
                            output.flush()
                            output.close()
                        }
                        loadPicture(picFile)
                    }
                }
                else -> {
                    // Example: request code 5 targets barcode child 1. Codes below 4 that reach
                    // this branch give a negative index and are ignored.
                    val targetChild = requestCode - 4
                    if (targetChild >= 0
                        && (findCachedView(R.id.barCodeLayout) as LinearLayout).getChildAt(targetChild) != null) {
                        val text = (findCachedView(R.id.barCodeLayout) as LinearLayout).getChildAt(targetChild)
                            .findViewById<View>(R.id.barCode) as TextView
                        text.text = data?.extras?.getString("result", "") ?: ""
                    }
                }
            }
        } else if (resultCode == 76 && data != null) {
            val result = data.extras
            if (result != null) {
                (findCachedView(R.id.category) as TextView).text =
                    result.getString("商品名称", "")
                // The picked category's name fills the category field and its "s_ID" becomes the
                // parent id; a missing or non-numeric id gives 0.
                parentCategoryId = CommonUtil.toIntOrZero(result.getString("s_ID"))
            }
        }
    }

    /**
     * Dispatches clicks for the views registered in setupListeners; the category field is
     * registered only for new records.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.pic -> DialogUtil.showSingleChoiceDialog(
                this, "选择图片来源", arrayOf("拍照", "选择相册"), true
            ) { _, index ->
                when (index) {
                    0 -> {
                        // The camera app is told to write its output to picFile, which is why the
                        // code-1 result reads that file.
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile))
                        startActivityForResult(Intent.createChooser(intent, "请选择"), 1)
                    }
                    1 -> {
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.type = "image/*"
                        startActivityForResult(Intent.createChooser(intent, "请选择"), 2)
                    }
                }
            }
            // Crop does nothing if no picture file exists.
            R.id.crop -> if (picFile.exists()) {
                // Cropping reads a copy so the editor can write its output over picFile; the
                // result arrives under code 3.
                val resultFile = File(picFile.parent, "result.png")
                CommonUtil.copyFile(picFile, resultFile)
                val intent = Intent(Intent.ACTION_EDIT).apply {
                    setDataAndType(Uri.fromFile(resultFile), "image/*")
                    putExtra("crop", true)
                    putExtra("scale", true)
                    putExtra("aspectX", 1)
                    putExtra("aspectY", 1)
                    putExtra("return-data", false)
                    putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                    putExtra("noFaceDetection", true)
                    putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile))
                }
                startActivityForResult(Intent.createChooser(intent, "请选择"), 3)
            }
            R.id.delImage -> {
                // Deleting the file and hiding the crop and delete icons tells uploadPicture to
                // send a negative Param.
                picFile.delete()
                (findCachedView(R.id.pic) as ImageView).setImageResource(R.drawable.ic_menu_add)
                (findCachedView(R.id.crop) as ImageView).visibility = View.GONE
                (findCachedView(R.id.delImage) as ImageView).visibility = View.GONE
            }
            // The picker returns its selection with result code 76, matched in onActivityResult.
            R.id.category -> startActivityForResult(
                Intent(this, EDchoiceActivility::class.java).apply {
                    putExtra("title", "商品分类列表")
                    putExtra("callno", 76)
                }, 0
            )
            // Auxiliary units are blocked whenever serial-number management is on.
            R.id.addUnit -> if (serialNumMode != 0) {
                DialogUtil.showToast(this, "严格序列号管理和非严格序列号管理不能有辅助单位")
            } else {
                val tableCount = (findCachedView(R.id.unitLayout) as TableLayout).childCount
                // Child 0 plus three unit rows gives 4, so at most a base unit and two auxiliary
                // units can exist.
                if (tableCount < 4) {
                    addUnitRow("", "", "", "")
                    refreshUnitLabels()
                } else {
                    DialogUtil.showToast(this, "最多只能添加三个单位")
                }
            }
            // Request code 0 falls into the category branch of onActivityResult, so no barcode row
            // receives this scan result.
            R.id.barCodeScan -> startActivityForResult(
                Intent(this, GoodsCaptureActivity::class.java), 0
            )
            else -> { }
        }
    }

    /**
     * Order matters here. bundle and isEdit must be set before setupListeners and setupSpinners
     * read them. picFile must exist before the Glide copy in setupSpinners, and httpTask must
     * exist before loadUnitIds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extras an empty Bundle is used, so the screen opens in new-record mode.
        bundle = intent.extras ?: Bundle()
        isEdit = bundle.getBoolean("edit", false)
        setTitleValue(if (isEdit) "${bundle.get("名称") ?: ""}编辑" else "商品新增")
        actionVisible = true
        actionIcon = R.drawable.editok

        // The fixed name means each screen instance reuses and overwrites the same cache file.
        picFile = File(externalCacheDir, "pics.png")
        httpTask = ApiFactory.getStrategy(this, ApiFactory.FORCE_NET)
        (findCachedView(R.id.serialManger) as LinearLayout).visibility =
            if (BaseApplication.isProduction()) View.GONE else View.VISIBLE
        // Listeners are attached before setupSpinners fills the fields. The name watcher therefore
        // fires during pre-fill, and the stored fastCode, set just after the name, replaces the
        // generated one.
        setupListeners()
        setupSpinners()
        loadUnitIds()
        setupToolbar()

        // The setting is applied asynchronously; until it arrives, barcodeUnique stays false and
        // duplicates pass.
        val r1 = PermissionLoader(this, "systemconfig")
        r1.setOrderType(1)
        r1.setCallback(object : PermissionLoader.PermissionCallback {
            override fun onLoaded(data: Map<String, Boolean>) {
                setBarcodeUnique(CommonUtil.isTrue(data["商品条码不允许重复"]))
            }
        })
    }

    /**
     * Deletes the working picture on an io thread after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        Observable.just(picFile).map {
            // Shares the lock with the Glide copy, so a delete never runs in the middle of that
            // write.
            synchronized(unitIds) {
                if (it.exists()) {
                    it.delete()
                }
            }
        }.subscribeOn(Schedulers.io()).subscribe({ }, Throwable::printStackTrace)
    }

    /**
     * A hardware or embedded scan goes only into the barcode field that currently has focus;
     * otherwise it is dropped.
     */
    override fun onScanned(code: String) {
        val barcodeLayout = findCachedView(R.id.barCodeLayout) as LinearLayout
        val focused = barcodeLayout.findFocus()
        if (focused is EditText && focused.id == R.id.barCode) {
            focused.setText(code)
        }
    }

    fun setSerialNumMode(mode: Int) { serialNumMode = mode }
    fun getSerialNumMode(): Int = serialNumMode
    fun setCostMethod(method: Int) { costMethod = method }
    fun getUnitIds(): HashMap<String, Int> = unitIds
    /**
     * Looks up a view once and caches it. A null result is stored too, but it reads as a miss, so
     * the next call searches again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var cached = viewCache!![id]
        if (cached == null) {
            cached = findViewById(id)
            viewCache!![id] = cached
        }
        return cached
    }
    override fun clearInputFocus() { }
    /**
     * Called from the system-config permission callback in onCreate.
     */
    fun setBarcodeUnique(z: Boolean) { barcodeUnique = z }
    /** Enables or disables the save (action) button. */
    fun setSaveEnabled(enabled: Boolean) { actionButton.isEnabled = enabled }

    /**
     * Finishes a successful save. id is the record id returned by the server, and message is its
     * text, shown to the user.
     */
    fun uploadPicture(id: Int, message: String) {
        val onDone = {
            DialogUtil.showToast(this, message)
            val intent = Intent()
            intent.putExtra("name", (findCachedView(R.id.name) as EditText).text.toString())
            setResult(136, intent)
            setSaveEnabled(true)
            finish()
        }
        // In edit mode, with the picture deleted from disk but the delete icon still visible, the
        // server copy is kept unchanged and the screen closes without uploading.
        if (isEdit) {
            if (!picFile.exists() && (findCachedView(R.id.delImage) as ImageView).visibility == View.VISIBLE) {
                onDone()
                return
            }
        }
        // A negative Param tells the server there is no picture
        val url = "${BaseApplication.getBaseUrl()}/addBsimage.api?UID=${BaseApplication.getUid()}X" +
                "${BaseApplication.getEffectiveUserId()}/${BaseApplication.getZtName()}&Param=" +
                (if (picFile.exists()) 1 else -1) * id
        // The file is posted even when Param is negative; the sign alone tells the server whether
        // a picture exists.
        httpTask.post(object : JsonCallback {
            override fun handleError(error: String?, e: Exception?) {
                DialogUtil.showToast(this@GoodsAddActivity, error + ",图片上传失败")
                setSaveEnabled(true)
            }

            // This path re-enables save but does not close the screen or set a result.
            override fun onListLoaded(rows: List<Map<String, String>>?, columns: Array<String>?, failed: Boolean) {
                DialogUtil.showToast(this@GoodsAddActivity, message)
                setSaveEnabled(true)
            }

            // The screen closes with result 136 and the entered name whether or not success is 1;
            // the message toast appears only on success.
            override fun onJsonLoaded(json: JSONObject?) {
                if (json != null && json.getInt("success") == 1) {
                    DialogUtil.showToast(this@GoodsAddActivity, message)
                }
                onDone()
            }
        }, url, picFile)
    }

    /**
     * Requests list code 128 and fills unitIds. A callback runs only after a successful load;
     * errors show a toast and skip it.
     */
    fun loadUnitIds(callback: ((HashMap<String, Int>) -> Unit)? = null) {
        httpTask.load(object : DataCallback {
            override fun handleError(error: String?, e: Exception?) {
                DialogUtil.showToast(this@GoodsAddActivity, error)
            }

            override fun onListLoaded(rows: List<Map<String, String>>?, columns: Array<String>?, failed: Boolean) {
                if (!failed) {
                    for (row in rows!!) {
                        // Duplicate names keep the id of the last row, a missing name is stored
                        // under "", and a non-numeric id becomes 0.
                        unitIds[row["u_Name"] ?: ""] = CommonUtil.toIntOrZero(row["s_ID"])
                    }
                    callback?.invoke(unitIds)
                }
            }
        }, 128)
    }

    /**
     * Renumbers the auxiliary rows after a removal. Table row i pairs with barcode child i - 1,
     * and the base row at index 1 is not touched.
     */
    fun refreshUnitLabels() {
        val tableCount = (findCachedView(R.id.unitLayout) as TableLayout).childCount
        // Example: with children 0 to 3, rows 2 and 3 become "辅助单位1" and "辅助单位2", and their
        // barcode labels follow.
        for (i in 2 until tableCount) {
            val idx2 = (findCachedView(R.id.barCodeLayout) as LinearLayout).getChildAt(i - 1)
                .findViewById<View>(R.id.textView70) as TextView
            val idx1 = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(i)
                .findViewById<View>(R.id.unitno) as TextView
            idx1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.del_image, 0, 0, 0)
            idx1.text = if (i == 1) "基本单位" else "辅助单位${i - 1}"
            idx2.text = "${idx1.text}条码"
        }
    }

    override fun setLayout() { setContentView(R.layout.activity_goods_add) }
    override fun initToolbar() {
        toolbar = findView<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    /**
     * Save action. It checks code and name, checks barcode uniqueness and the unit rows, builds
     * the parameter list and sends it; save stays disabled until a reply arrives.
     */
    override fun onRefresh() {
        super.onRefresh()
        if ((findCachedView(R.id.code) as EditText).length() == 0) {
            DialogUtil.showToast(this, "请输入商品编码")
        } else if ((findCachedView(R.id.name) as EditText).length() == 0) {
            DialogUtil.showToast(this, "请输入商品名称")
        } else {
            // An empty barcode stands for its row index so that it never counts as a duplicate
            val barcodes = (0..2).filter {
                (findCachedView(R.id.barCodeLayout) as LinearLayout).getChildAt(it)
                    ?.findViewById<View>(R.id.barCode) != null
            }.map {
                var barcode = ((findCachedView(R.id.barCodeLayout) as LinearLayout).getChildAt(it)
                    .findViewById<View>(R.id.barCode) as TextView).text.toString()
                if (barcode.isEmpty()) {
                    // Example: barcodes "690", "" and "690" become "690", "1" and "690". The set
                    // size of 2 differs from 3 rows, so the save is refused when barcodeUnique is
                    // set.
                    barcode = it.toString()
                }
                barcode
            }
            if (barcodes.toSet().size == (findCachedView(R.id.barCodeLayout) as LinearLayout).childCount
                || !barcodeUnique) {
                // rowUnitIds[k] holds the unit id of table row k + 1. The loop stops at the first
                // row with a ratio of 0 or less, or with no unit name chosen.
                val rowUnitIds = IntArray((findCachedView(R.id.unitLayout) as TableLayout).childCount - 1)
                val childCount = (findCachedView(R.id.unitLayout) as TableLayout).childCount
                var valid = true
                for (i in 1 until childCount) {
                    val unitNo = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(i)
                        .findViewById<View>(R.id.unitno) as TextView
                    val unitCode = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(i)
                        .findViewById<View>(R.id.unitCode) as TextView
                    val ratio = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(i)
                        .findViewById<View>(R.id.ratio) as TextView
                    if (CommonUtil.toBigDecimal(ratio.text.toString()).toDouble() <= 0) {
                        DialogUtil.showToast(this, "请输入${unitNo.text}换算率")
                        valid = false
                        break
                    }
                    if (unitCode.length() == 0) {
                        DialogUtil.showToast(this, "请选择${unitNo.text}单位名称")
                        valid = false
                        break
                    }
                    // A name missing from unitIds is sent as unit id 0.
                    val id = unitIds[unitCode.text.toString()] ?: 0
                    rowUnitIds[i - 1] = id
                }
                if (valid) {
                    // The server reads these values by position, so their order and count must
                    // stay fixed: code 136, id, six text fields, then the units and the trailing
                    // fields.
                    val params = mutableListOf<Any>(
                        136, goodsId,
                        (findCachedView(R.id.code) as EditText).text.toString(),
                        (findCachedView(R.id.name) as EditText).text.toString(),
                        (findCachedView(R.id.fastCode) as EditText).text.toString(),
                        costMethod,
                        (findCachedView(R.id.alias) as EditText).text.toString(),
                        (findCachedView(R.id.spec) as EditText).text.toString(),
                        (findCachedView(R.id.unit) as EditText).text.toString(),
                        findView<TextView>(R.id.barCode).text.toString()
                    )
                    // Three unit slots of (unit id, ratio, price); missing units are sent as zeros
                    for (i in 1 until 4) {
                        // Example: with two unit rows, slots 1 and 2 carry real values and slot 3
                        // adds 0, 0, 0. Every request therefore has nine unit values.
                        if (i < (findCachedView(R.id.unitLayout) as TableLayout).childCount) {
                            val ratio = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(i)
                                .findViewById<View>(R.id.ratio) as TextView
                            val price = (findCachedView(R.id.unitLayout) as TableLayout).getChildAt(i)
                                .findViewById<View>(R.id.price) as TextView
                            params.add(rowUnitIds[i - 1])
                            params.add(CommonUtil.toBigDecimal(ratio.text.toString()).toDouble())
                            params.add(CommonUtil.toBigDecimalScaled(price.text.toString(), BillUtils.amountScale).toDouble())
                        } else {
                            params.add(0)
                            params.add(0)
                            params.add(0)
                        }
                    }
                    // Barcode children 1 and 2 follow the category and user id. A missing child is
                    // sent as "", keeping two entries.
                    params.add(parentCategoryId)
                    params.add(BaseApplication.getEffectiveUserId())
                    // Only auxiliary barcodes are listed here; the base barcode is taken earlier
                    // from the R.id.barCode lookup.
                    for (i in 1..2) {
                        val barcodeText = ((findCachedView(R.id.barCodeLayout) as LinearLayout).getChildAt(i)
                            ?.findViewById<View>(R.id.barCode) as? TextView)?.text?.toString() ?: ""
                        params.add(barcodeText)
                    }
                    params.add(serialNumMode)
                    params.add(0)
                    params.add("")
                    // Save stays disabled until setSaveEnabled(true), so a second tap cannot send the
                    // request twice.
                    setSaveEnabled(false)
                    httpTask.load(object : DataCallback {
                        override fun handleError(error: String?, e: Exception?) {
                            DialogUtil.showToast(this@GoodsAddActivity, error)
                            setSaveEnabled(true)
                        }

                        override fun onListLoaded(rows: List<Map<String, String>>?, columns: Array<String>?, failed: Boolean) {
                            if (!failed) {
                                // A positive "Re" is the saved record id and leads to the picture
                                // upload. Any other value, or a failed load, shows "Mess" and
                                // re-enables save.
                                if (CommonUtil.toIntOrZero(rows!![0]["Re"]) > 0) {
                                    uploadPicture(CommonUtil.toIntOrZero(rows[0]["Re"]), rows[0]["Mess"] ?: "操作成功")
                                    return
                                }
                            }
                            DialogUtil.showToast(this@GoodsAddActivity, rows?.get(0)?.get("Mess"))
                            setSaveEnabled(true)
                        }
                    }, params)
                }
            } else {
                DialogUtil.showToast(this, "多个单位的条码相同")
            }
        }
    }

    /**
     * Fills both spinners. In edit mode it also pre-fills every field, the picture, the category
     * and the unit rows from the extras; otherwise it adds one empty base row.
     */
    fun setupSpinners() {
        val costMethodAdapter = ArrayAdapter<String>(
            this, R.layout.item_text, R.id.text_view,
            resources.getStringArray(R.array.costMethod)
        )
        (findCachedView(R.id.costMethodSpin) as Spinner).adapter = costMethodAdapter
        (findCachedView(R.id.costMethodSpin) as Spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Example: positions 0, 1 and 2 are stored as 0, 1 and 3.
                    setCostMethod(if (position == 2) 3 else position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        val serialNumManAdapter = ArrayAdapter<String>(
            this, R.layout.item_text, R.id.text_view,
            resources.getStringArray(R.array.serialNumMan)
        )
        (findCachedView(R.id.serialNumManSpin) as Spinner).adapter = serialNumManAdapter
        (findCachedView(R.id.serialNumManSpin) as Spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setSerialNumMode(position)
                    // Turning serial management on while auxiliary rows exist is undone by
                    // resetting the spinner to position 0.
                    if ((findCachedView(R.id.unitLayout) as TableLayout).childCount > 2
                        && getSerialNumMode() != 0) {
                        DialogUtil.showToast(this@GoodsAddActivity, "严格序列号管理和非严格序列号管理不能有辅助单位")
                        (findCachedView(R.id.serialNumManSpin) as Spinner).setSelection(0)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        if (isEdit) {
            (findCachedView(R.id.name) as EditText).setText(bundle.getString("名称", ""))
            (findCachedView(R.id.code) as EditText).setText(bundle.getString("编码", ""))
            (findCachedView(R.id.fastCode) as EditText).setText(bundle.getString("助记码", ""))
            (findCachedView(R.id.spec) as EditText).setText(bundle.getString("规格", ""))
            (findCachedView(R.id.unit) as EditText).setText(bundle.getString("型号", ""))
            (findCachedView(R.id.alias) as EditText).setText(bundle.getString("别名", ""))
            // The picture is loaded from the server by goods id, and crop and delete are shown
            // regardless of whether it exists.
            goodsId = bundle.getInt("goodsid")
            val imageUrl = BillUtils.imageUrl(goodsId.toString())
            Glide.with(this).load(imageUrl).listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    res: Drawable, model: Any?, target: Target<Drawable>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {
                    // Keeps a local copy of the loaded picture so it can be cropped or uploaded again
                    Observable.just(res).map {
                        // Writes the displayed image into picFile as JPEG so crop and re-upload
                        // work on it. It holds the same lock as the delete in onDestroy.
                        synchronized(unitIds) {
                            val file = picFile
                            FileOutputStream(file).use { stream ->
                                if (!Thread.currentThread().isInterrupted) {
                                    (res as BitmapDrawable).bitmap
                                        .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                }
                            }
                        }
                    }.subscribeOn(Schedulers.io()).subscribe({ }, Throwable::printStackTrace)
                    // Returning false lets Glide still place the image into the picture view.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            }).into(findCachedView(R.id.pic) as ImageView)
            // A stored value at or beyond the adapter size selects the last entry.
            val method = CommonUtil.toIntOrZero(bundle.getString("成本算法"))
            (findCachedView(R.id.costMethodSpin) as Spinner)
                .setSelection(if (method >= costMethodAdapter.count) costMethodAdapter.count - 1 else method)
            (findCachedView(R.id.serialNumManSpin) as Spinner)
                .setSelection(CommonUtil.toIntOrZero(bundle.getString("序列号管理")))
            // The base row always gets ratio "1". Auxiliary rows are added only when their stored
            // id is a positive number.
            addUnitRow(
                bundle.getString("单位", ""), "1",
                bundle.getString("零售价", ""), bundle.getString("条码", "")
            )
            (findCachedView(R.id.category) as TextView).text = bundle.getString("父类名称", "")
            parentCategoryId = CommonUtil.toIntOrZero(bundle.getString("父类ID"))
            if (CommonUtil.toIntOrZero(bundle.getString("辅助单位1ID")) > 0) {
                addUnitRow(
                    bundle.getString("辅助单位1名称", ""),
                    bundle.getString("辅助单位1换算率", ""),
                    bundle.getString("辅助单位1零售价", ""),
                    bundle.getString("辅助单位1条码", "")
                )
            }
            if (CommonUtil.toIntOrZero(bundle.getString("辅助单位2ID")) > 0) {
                addUnitRow(
                    bundle.getString("辅助单位2名称", ""),
                    bundle.getString("辅助单位2换算率", ""),
                    bundle.getString("辅助单位2零售价", ""),
                    bundle.getString("辅助单位2条码", "")
                )
            }
            (findCachedView(R.id.crop) as ImageView).visibility = View.VISIBLE
            (findCachedView(R.id.delImage) as ImageView).visibility = View.VISIBLE
        } else {
            addUnitRow("", "1", "", "")
        }
    }

    /**
     * Registers click handlers and the name watcher. The category field has no handler in edit
     * mode, so the category cannot be changed there.
     */
    fun setupListeners() {
        (findCachedView(R.id.crop) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.delImage) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.pic) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.addUnit) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.category) as TextView).setOnClickListener(if (isEdit) null else this)
        (findCachedView(R.id.name) as EditText).addTextChangedListener(object : TextWatcher {
            private val nameToPinyinTool = PinyinConverter(this@GoodsAddActivity)
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && !s.isBlank()) {
                    // Each non-blank change to the name replaces the fast code with its uppercase
                    // pinyin; clearing the name leaves the fast code as it was.
                    val pinyin = nameToPinyinTool.convert(s.toString())
                    (findCachedView(R.id.fastCode) as EditText)
                        .setText(pinyin.toUpperCase())
                }
            }
        })
    }

    /**
     * Runs on the main thread, as the compressor delivers its bitmap there.
     */
    fun showPicture(bm: Bitmap) {
        (findCachedView(R.id.pic) as ImageView).setImageBitmap(bm)
    }
}
