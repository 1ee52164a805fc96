/*
 * Collects serial numbers in a dialog fragment: one typed or scanned serial, an inclusive range
 * built from a start, an end and an optional prefix and postfix, or both. The confirm button runs
 * validateSingle and checkRange. generateSerials then expands a range that passed, and the
 * combined list goes to resultListener. Validation failures go to messageListener as text, and
 * when neither input is usable a fresh dialog replaces the old one. The scan button starts a
 * capture activity whose result is written into serialView, so buildDialog must run before
 * onActivityResult can fill it.
 */
package app.order2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.callback.MessageListener
import app.util.CommonUtil
import app.util.PermissionLoader
import com.fensatra.t1fx.R
import com.fensatra.t1fx.activity.GoodsCaptureActivity
import kotlin.math.pow

/**
 * serialLength only picks which numeric setting supplies serNum; it is not itself a length limit.
 */
class SerialInputDialog(val serialLength: Int = 1) : DialogFragment(), View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Read once on first use; a value of 0 or less turns every fixed-length check off.
     */
    val serNum by lazy {
        CommonUtil.toIntOrZero(PermissionLoader.getNumericValues()["序列号长度（0表示不限定长度）$serialLength"])
    }

    /**
     * Receives every validation message; while it is null, messages are dropped.
     */
    var messageListener: MessageListener? = null
    /** The dialog's messages go to the listener's onMessage. */
    private fun MessageListener.showMessage(message: String, e: Exception?) = onMessage(message, e)
    /**
     * Called per confirm with the collected serials, or with null when neither input was usable
     * and no activity is attached.
     */
    var resultListener: ResultListener? = null
    /**
     * Set by buildDialog and re-pointed on every rebuild, so a scan result lands in the most
     * recently built dialog.
     */
    private var serialView: TextView? = null


    override fun onClick(v: View) {
        when (v.id) {
            // onActivityResult does not check the request code, so any OK result with extras fills
            // the single-serial field.
            R.id.barCodeScan -> {
                val intent = Intent(requireContext(), GoodsCaptureActivity::class.java)
                startActivityForResult(intent, 0)
            }
        }
    }


    /**
     * Runs both on gaining and on losing focus, so a field's text is upper-cased once the user
     * leaves it.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        (view as TextView).setText(view.text.toString().toUpperCase())
    }

    /**
     * True when any character's digit status differs from the first character's. For example,
     * "12A" and "A1" give true, while "123", "ABC" and empty give false. Letters and symbols both
     * count as non-digits.
     */
    fun hasMixedCharTypes(input: String): Boolean {
        return when {
            input.isEmpty() -> false
            input[0].isDigit() -> input.toCharArray().filter { it.isDigit() xor input[0].isDigit() }.any()
            else -> input.toCharArray().filter { it.isDigit() xor input[0].isDigit() }.any()

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return buildDialog()
    }

    /**
     * Computes the receiver (the end) minus start as positional numbers: base 10 when the end
     * begins with a digit, otherwise 26. Only differing positions contribute, each weighted by
     * base to the power of its distance from the last index. For example, end "0205" and start
     * "0190" give 100·1 + 10·(0−9) + 1·5 = 15. The result is negative when start is larger.
     */
    fun String.countSerialsBetween(start: String): Long {

        val base = if (this[0].isDigit()) 10 else 26
        val lastCharIndex = this.lastIndex
        return (0..this.lastIndex).filter { this[it] != start[it] }.map { differingIndex ->
            val weight = base.toDouble().pow((lastCharIndex - differingIndex).toDouble()).toLong()
            weight * (this[differingIndex] - start[differingIndex]) // 计算单字符差异
        }.sum()

    }

    /**
     * Returns every serial from start to end inclusive, each wrapped in prefix and postfix, by
     * counting up a copy of start in place. An empty start gives an empty list. It expects
     * checkRange's rules to hold: same length, one character class, and start not above end.
     */
    fun generateSerials(prefix: String, postfix: String, start: String, end: String): List<String> {
        val result = mutableListOf<String>()


        // 逐位递增，生成起始到结束之间的全部序列号
        fun fillSerials(array: CharArray, index: Int, endString: String, digit: Boolean) {
            // A position may only run up to end's character while every earlier position still
            // equals end; once an earlier position is below end, it may run to '9' or 'Z'.
            var terminator = endString[index]
            val lastIndex = index - 1

            if (0 <= lastIndex) {
                for (j in 0..lastIndex) {
                    if (array[j] < endString[j]) {
                        terminator = when (digit) {
                            true -> '9'
                            false -> 'Z'
                        }
                        break
                    }
                }
            }

            // Trace "08" to "12": the first pass emits 08 and 09, then position 0 becomes '1' and
            // position 1 resets to '0'. The second pass emits 10 to 12, and position 0 reaching
            // '2' ends the loop.
            if (index < array.lastIndex) {
                val que = when (digit) {
                    true -> '0'
                    false -> 'A'
                }
                do {
                    fillSerials(array, index + 1, endString, digit)
                    ++array[index]
                    array[index + 1] = que
                } while (array[index] <= terminator)
            } else {
                // The last position emits one serial per value up to the terminator and leaves its
                // character one past it; the caller's reset overwrites that character.
                val builder = StringBuilder()
                while (array[index] <= terminator) {
                    builder.delete(0, builder.length)
                    builder.append(prefix).append(String(array)).append(postfix)
                    val n = builder.toString()
                    // Generated length equals prefix + start + postfix, which checkRange already
                    // limits to 120, so this message does not appear from the confirm path.
                    if (n.length > 120) {
                        messageListener?.showMessage("生成序列号长度大于120", null)
                    }
                    result.add(n)
                    ++array[index]
                }
            }
        }


        if (start.isNotEmpty()) {
            val startArray = start.toCharArray()
            // Whether start begins with a digit fixes the reset character and upper bound for
            // every position.
            fillSerials(startArray, 0, end, startArray[0].isDigit())
        }
        return result
    }


    /**
     * Adds all of list and returns the same receiver so calls can be chained.
     */
    fun <E> MutableList<E>.appendAll(list: List<E>): MutableList<E> {
        addAll(list)
        return this
    }

    /**
     * Returns true only when every check passes. Each failure posts one message and returns false,
     * and only the empty-input message depends on warning.
     */
    private fun checkRange(prefix: String, postfix: String, start: String, end: String, warning: Boolean): Boolean {

        var result = false

        if (start.isEmpty() || end.isEmpty()) {

            if (warning) {
                messageListener?.showMessage("请录入起始和结束序列号信息", null)
            }
            return result

        }
        if (start.contains('\'') || start.contains(',') || end.contains('\'') || end.contains(',')) {
            messageListener?.showMessage("序列号不得包含逗号或单引号", null)
            return result
        }

        if (serNum > 0 && (start.length != serNum || end.length != serNum)) {
            messageListener?.showMessage("系统设置限定序列号必须为${serNum}位", null)
            return result
        }



        if (prefix.contains('\'') || prefix.contains(',')) {
            messageListener?.showMessage("前缀不得包含逗号或单引号", null)

            return result
        }
        if (postfix.contains('\'') || postfix.contains(',')) {
            messageListener?.showMessage("后缀不得包含逗号或单引号", null)
            return result
        }
        // Equal length must hold before countSerialsBetween and the position loop below index
        // start at each position of end.
        if (start.length != end.length) {
            messageListener?.showMessage("起始长度和结束长度不一致", null)
            return result
        }
        if (hasMixedCharTypes(start) || hasMixedCharTypes(end)) {
            messageListener?.showMessage("起始和结束必须全为数字或字母", null)
            return result
        }

        // xor binds tighter than &&, so this rejects a digit start with a letter end and the
        // reverse.
        if (start.isNotEmpty() && end[0].isDigit() xor start[0].isDigit()) {
            messageListener?.showMessage("起始和结束格式不一致", null)


            return result
        }


        // A start above end gives a negative difference here, which passes this bound and is
        // caught by the order loop below.
        val absDiff = end.countSerialsBetween(start)

        // The bound applies to end minus start, so up to 501 serials pass, e.g. "0000" to "0500".
        if (absDiff > 500) {
            messageListener?.showMessage("生成序列号数量大于500", null)
            return result
        }



        if (prefix.length + start.length + postfix.length > 120) {
            messageListener?.showMessage("生成序列号长度过长", null)
            return result
        }
        // The first differing position decides. With equal length and one character class this
        // matches numeric order: "0190" against "0205" stops at index 1 as lower.
        for (i in start.indices) {
            if (start[i] > end[i]) {
                messageListener?.showMessage("起始数值必须小于等于结束数值", null)

                return result
            } else if (start[i] < end[i]) {
                break
            }
        }


        result = true
        return result
    }


    /**
     * Applies checkRange's character, fixed-length and 120-character rules to a single serial;
     * only the empty-input message depends on warning.
     */
    private fun validateSingle(it: String, warning: Boolean): Boolean {

        if (it.isEmpty()) {
            if (warning) {
                messageListener?.showMessage("请输入单个序列号或起始结束序列号内容", null)
            }

            return false
        }

        if (it.contains('\'') || it.contains(',')) {
            messageListener?.showMessage("序列号不得包含逗号或单引号", null)

            return false
        }
        if (serNum > 0 && it.length != serNum) {
            messageListener?.showMessage("系统设置限定序列号必须为${serNum}位", null)
            return false
        }
        if (it.length > 120) {
            messageListener?.showMessage("序列号长度过长", null)
            return false
        }
    return true
    }

    companion object {

        /**
         * Gives Java callers a static factory; dialogLength becomes serialLength.
         */
        @JvmStatic
        fun newInstance(dialogLength: Int): SerialInputDialog {
            return SerialInputDialog(dialogLength)
        }

        interface ResultListener {
            fun onResult(serials: MutableList<String>?)
        }
    }

    /**
     * Writes the upper-cased "result" extra into the single-serial field. Cancelled results or
     * missing extras leave the field unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            val extras = data.extras
            if (extras != null) {
                serialView?.text = extras.getString("result", "").toUpperCase()
            }
        }
    }


    /**
     * Each call inflates a fresh layout, so a rebuilt dialog starts with empty fields and
     * serialView points at its new view.
     */
    fun buildDialog(): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.add_new_serial, null, false)
        val start = dialogView.findViewById<EditText>(R.id.start)
        val end = dialogView.findViewById<EditText>(R.id.end)

        serialView = dialogView.findViewById(R.id.singleSer_Num)
        val prefix = dialogView.findViewById<EditText>(R.id.prefix)
        val postfix = dialogView.findViewById<EditText>(R.id.postfix)

        dialogView.findViewById<ImageView>(R.id.barCodeScan).setOnClickListener(this)

        start.onFocusChangeListener = this
        end.onFocusChangeListener = this
        serialView!!.onFocusChangeListener = this
        prefix.onFocusChangeListener = this
        postfix.onFocusChangeListener = this

        builder.setView(dialogView)
        builder.setPositiveButton(R.string.confirm) { dialog, _ ->

            var serialArr = mutableListOf<String>()
            // Clearing focus makes onFocusChange upper-case the field being edited before the
            // texts are read.
            dialogView.findFocus()?.clearFocus()
            val single = serialView?.text.toString().toUpperCase()


            val singleResult = validateSingle(single, false)

            if (singleResult) {
                serialArr.add(single)
            }
            // The warning flag is true exactly when the single field is empty, so the
            // missing-range message appears only when no single serial was typed.
            val c = checkRange(prefix.text.toString().toUpperCase(), postfix.text.toString().toUpperCase(), start.text.toString().toUpperCase(), end.text.toString().toUpperCase(), (!singleResult) && single.isEmpty())


            // A valid single serial stays first, followed by the generated range.
            if (c) {
                serialArr = serialArr.appendAll(generateSerials(prefix.text.toString().toUpperCase(), postfix.text.toString().toUpperCase(), start.text.toString().toUpperCase(), end.text.toString().toUpperCase()))
            } else if (!singleResult) {
                dialog.dismiss()
                if (activity == null) {
                    resultListener?.onResult(null)
                } else {

                    buildDialog().show()
                }
                return@setPositiveButton
            }

            // Reached when at least one of the two inputs passed.
            resultListener?.onResult(serialArr)
        }
        // A null listener makes this button only close the dialog.
        builder.setNegativeButton(R.string.cancle, null)
        return builder.create()
    }

}
