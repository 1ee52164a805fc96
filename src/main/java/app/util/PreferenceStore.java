/*
 * Keeps lists, and maps of lists keyed by small integers, as strings in the app preferences. A
 * list is saved as its toString text and read back by cutting off the first and last character and
 * splitting on commas. So every element comes back as a trimmed String, and an element that holds
 * a comma comes back as two. A map is saved as a JSON object whose values are such list strings.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.ReportItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class PreferenceStore {
	private SharedPreferences prefs;

	public PreferenceStore(Context context, String id) {
		prefs = PrefUtils.getAppPreferences(context);
	}

	private static List<String> splitList(String items) {
		List<String> result = new ArrayList<>();
		if (!BillUtils.isEmptyValue(items)) {
			// For "[a, b]" this yields "a" and "b"; for "[]" it yields one empty string.
			String[] array = items.substring(1, items.length() - 1).split(",");
			for (int i = 0; i < array.length; i++) {
				array[i] = array[i].trim();
			}
			result.addAll(Arrays.asList(array));
		}
		return result;
	}

	public List<String> getList(String listKey) {
		List<String> result = new ArrayList<>();
		String items = prefs.getString(listKey, "");
		result.addAll(splitList(items));
		return result;
	}

	public Map<Integer, List<String>> getMap(String mapKey) {
		Map<Integer, List<String>> result = null;
		// When nothing is stored this returns null, unlike getList, which returns an empty list.
		String value = prefs.getString(mapKey, null);
		if (!BillUtils.isEmptyValue(value)) {
			result = new LinkedHashMap<>();
			try {
				JSONObject json = new JSONObject(value);
				// Only keys 0 to ReportItem.typeNames.length - 1 are read; groups with empty lists are left
				// out.
				for (int i = 0; i < ReportItem.typeNames.length; i++) {
					if (json.has(String.valueOf(i))) {
						List<String> temps = splitList(json.getString(String.valueOf(i)));
						if (!temps.isEmpty()) {
							result.put(i, temps);
						}
					}
				}
			} catch (Exception e) {
				// 解析失败时返回已读取的部分
			}
		}
		return result;
	}

	public <T> void putList(String listKey, List<T> items) {
		String value = items.toString();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(listKey, value);
		editor.apply();
	}

	public <T> void putMap(String mapKey, Map<String, List<String>> items) {
		try {
			JSONObject json = new JSONObject();
			Iterator<Entry<String, List<String>>> it = items.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, List<String>> entry = it.next();
				// getMap reads back only the keys "0" up to one less than
				// ReportItem.typeNames.length.
				json.put(entry.getKey(), entry.getValue().toString());
			}
			String value = json.toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(mapKey, value);
			editor.apply();
		} catch (Exception e) {
			// 序列化失败时不保存
		}
	}
}
