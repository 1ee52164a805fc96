// Stands in for the Kotlin Android Extensions synthetic views of layout fragment_printset.
@file:JvmName("FragmentPrintsetViews")

package kotlinx.android.synthetic.main.fragment_printset

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import com.fensatra.t1fx.R

/**
 * Each property looks its view up again on every read, with no caching. The !! throws
 * NullPointerException when the activity's content has no view with that id, for example before
 * setContentView.
 */
val Activity.printNum: EditText get() = findViewById<EditText>(R.id.printNum)!!
val Activity.blankNum: EditText get() = findViewById<EditText>(R.id.blankNum)!!
val Activity.radios: RadioGroup get() = findViewById<RadioGroup>(R.id.radios)!!
/**
 * The three paper-width buttons are found by id alone; nothing here links them to the radios
 * group.
 */
val Activity.type58: RadioButton get() = findViewById<RadioButton>(R.id.type58)!!
val Activity.type80: RadioButton get() = findViewById<RadioButton>(R.id.type80)!!
val Activity.type120: RadioButton get() = findViewById<RadioButton>(R.id.type120)!!
val Activity.erasure: CheckBox get() = findViewById<CheckBox>(R.id.erasure)!!
val Activity.charset: Spinner get() = findViewById<Spinner>(R.id.charset)!!
/**
 * These properties extend every Activity, so any screen can call them, but one whose layout lacks
 * these ids gets NullPointerException.
 */
val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!
val Activity.confirm: Button get() = findViewById<Button>(R.id.confirm)!!
val Activity.reset: Button get() = findViewById<Button>(R.id.reset)!!
