/*
 * Returns the Typeface cached under the given key in a shared static map, or null when none is
 * stored; the context is not read.
 */
package cn.melrinex.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {
	
	static Map< String, Typeface > fonts = new HashMap<String, Typeface>();

	public static Typeface getFont(Context context, String font) {
		if (fonts.containsKey(font)) {
			return fonts.get(font);
		}
		return null;
	}
}
