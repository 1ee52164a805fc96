/*
 * Shows one of two preference screens, chosen by the "scan" argument, which defaults to true. Scan
 * mode registers for shared-preference changes and keeps its checkbox state consistent. The other
 * mode mirrors two checkboxes from the app preferences and pairs each with an optional list
 * preference whose key adds "_value". It saves every change itself, and onDestroy unregisters only
 * in scan mode, the one mode that registers.
 */
package app.order2

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import app.util.CommonUtil
import app.util.PrefUtils
import com.fensatra.t1fx.R

class ScanPreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var checkBoxes: Array<CheckBoxPreference>

    // keeps at least one checkbox checked by disabling the last checked one
    private fun updateCheckBoxStates() {
        // With two boxes, both checked means size 2, so both stay enabled; one checked disables
        // just that one; none checked enables all. With the single scan box, the size is at most
        // 1, so the box is disabled while checked.
        val checkedPreferences = checkBoxes.filter { it.isChecked }
        val disableAll = checkedPreferences.size <= 1
        checkBoxes.forEach { it.isEnabled = !disableAll || !checkedPreferences.contains(it) }
    }

    private fun findCheckBoxPreferences(screen: PreferenceScreen, vararg keys: String): Array<CheckBoxPreference> {
        // The as cast throws if a key is missing or names a non-checkbox preference, so each key
        // must exist in the loaded XML.
        return Array(keys.size) { screen.findPreference(keys[it]) as CheckBoxPreference }
    }

    private var scanMode = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanMode = arguments!!.getBoolean("scan", true)
        if (scanMode) {
            addPreferencesFromResource(R.xml.preferences)
            preferenceScreen.run {
                sharedPreferences.registerOnSharedPreferenceChangeListener(this@ScanPreferenceFragment)
                checkBoxes = findCheckBoxPreferences(this, "preferences_decode_1D")
                updateCheckBoxStates()
            }
        } else {
            addPreferencesFromResource(R.xml.qcpreferences)

            preferenceScreen.run {
                checkBoxes = findCheckBoxPreferences(this, "check_box_less_ctrl", "check_box_more_ctrl")
                checkBoxes.forEach { prf ->
                    prf.isChecked = PrefUtils.getBoolean(PrefUtils.getAppPreferences(activity), prf.key)
                    val listPrf = findPreference(prf.key + "_value") as? ListPreference
                    listPrf?.isEnabled = prf.isChecked
                    // Returning true accepts the change, which is also stored through PrefUtils;
                    // the paired list is enabled only while its box is checked.
                    prf.setOnPreferenceChangeListener { preference, newValue ->
                        val checked = newValue as Boolean
                        PrefUtils.putAppValue(activity, preference.key, checked)
                        listPrf?.isEnabled = checked
                        true
                    }
                    listPrf?.setOnPreferenceChangeListener { preference, newValue ->
                        PrefUtils.putAppValue(activity, preference.key, CommonUtil.toIntOrZero(newValue))
                        true
                    }
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Fires for any key, not only the checkbox's, and re-evaluates every checkbox's enabled
        // state.
        updateCheckBoxStates()
    }

    override fun onDestroy() {
        if (scanMode) {
            preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }
}
