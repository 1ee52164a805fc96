package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.Locale;
import java.util.Properties;

/**
 * The table of PinyinConverter: each CJK character (U+4E00 to U+9FA5) mapped to its pinyin. It is
 * read from the asset pinyin.properties when the app ships one; otherwise each character gets its
 * initial letter from the Chinese collation order, which sorts characters by pinyin.
 */
public class PinyinTableLoader {
	private static final String ASSET = "pinyin.properties";
	/** The first character of each initial in pinyin order, and the initials they start. */
	private static final String BOUNDARIES = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
	private static final String INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ";
	private static Properties table;

	public static synchronized Properties load(Context context) {
		if (table == null) {
			Properties properties = new Properties();
			try (InputStream in = context.getAssets().open(ASSET)) {
				properties.load(new InputStreamReader(in, "UTF-8"));
			} catch (IOException e) {
				fillInitials(properties);
			}
			table = properties;
		}
		return table;
	}

	private static void fillInitials(Properties properties) {
		Collator collator = Collator.getInstance(Locale.CHINA);
		for (char ch = '\u4e00'; ch <= '\u9fa5'; ch++) {
			String text = String.valueOf(ch);
			int index = -1;
			for (int i = 0; i < BOUNDARIES.length(); i++) {
				if (collator.compare(text, String.valueOf(BOUNDARIES.charAt(i))) < 0) break;
				index = i;
			}
			if (index >= 0) properties.setProperty(text, String.valueOf(INITIALS.charAt(index)));
		}
	}
}
