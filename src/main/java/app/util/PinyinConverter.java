/*
 * Maps characters through a property table loaded once in the constructor. A character with an
 * entry becomes the first character of its value, and any other character is kept; convert applies
 * this to each character of a string.
 */
package app.util;

import android.content.Context;

import java.util.Properties;

public class PinyinConverter {
	private Properties pinyinMap;

	public PinyinConverter(Context context) {
		pinyinMap = PinyinTableLoader.load(context);
	}

	public boolean hasMapping(char ch) {
		return pinyinMap.containsKey(String.valueOf(ch));
	}

	public boolean isChinese(char ch) {
		// Matches one character in the range U+4E00 to U+9FA5.
		return String.valueOf(ch).matches("[\\u4e00-\\u9fa5]");
	}

	public char convertChar(char ch) {
		if (hasMapping(ch)) {
			return pinyinMap.getProperty(String.valueOf(ch)).charAt(0);
		}
		return ch;
	}

	public String convert(String string) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, len = string.length(); i < len; i++) {
			sb.append(convertChar(string.charAt(i)));
		}
		return sb.toString();
	}
}
