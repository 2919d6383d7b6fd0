/*
 * Loads each named typeface from the assets once and returns that same Typeface object on later
 * calls. The synchronized method guards the shared HashMap for callers on any thread.
 */
package yuku.morneve.app.util;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import yuku.afw.App;

/** Typefaces from the app's assets (fonts/NAME.ttf), each loaded once. */
public class FontManager {
	private static final Map<String, Typeface> cache = new HashMap<>();

	public static synchronized Typeface typeface(String name) {
		Typeface res = cache.get(name);
		if (res == null) {
			res = Typeface.createFromAsset(App.context.getAssets(), "fonts/" + name + ".ttf");
			cache.put(name, res);
		}
		return res;
	}
}
