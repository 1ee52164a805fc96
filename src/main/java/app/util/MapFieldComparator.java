/*
 * Orders maps by the value under the set key, using Chinese collation, or comparing as BigDecimal
 * numbers when numeric is true; setKey must be called before sorting.
 */
package app.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

// 按指定键的值对Map进行排序
public class MapFieldComparator<T> implements Comparator {
	private String key;
	private boolean numeric;

	@Override
	public int compare(Object o1, Object o2) {
		Map<String, String> map1 = (Map<String, String>) o1;
		Map<String, String> map2 = (Map<String, String>) o2;
		int result = 0;
		if (!numeric) {
			// A Collator is built for each comparison, and its result is clamped to -1, 0 or 1.
			Collator cmp = Collator.getInstance(Locale.CHINA);
			if (cmp.compare(map1.get(key), map2.get(key)) < 0) {
				result = -1;
			} else if (cmp.compare(map1.get(key), map2.get(key)) > 0) {
				result = 1;
			}
		} else {
			result = CommonUtil.toBigDecimal(map1.get(key)).compareTo(
					CommonUtil.toBigDecimal(map2.get(key)));
		}
		return result;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
