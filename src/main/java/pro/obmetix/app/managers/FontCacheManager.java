/*
 * Caches typefaces loaded from the assets fonts folder, keyed by file name, so each font file is
 * read once until init clears the cache.
 */
package pro.obmetix.app.managers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCacheManager {

	private static HashMap<String, Typeface> customFonts;

	public static void init() {
		if (customFonts == null)
			customFonts = new HashMap<String, Typeface>();
		else
			customFonts.clear();
	}

	public static Typeface getCustomFont(String name, Context context) {
		if (customFonts == null)
			init();
		Typeface typeF = customFonts.get(name);
		if (typeF == null) {
			// A name such as "a.ttf" loads "fonts/a.ttf".
			typeF = Typeface.createFromAsset(context.getAssets(),
					String.format("fonts/%s", name));
			customFonts.put(name, typeF);
		}
		return typeF;
	}
}
