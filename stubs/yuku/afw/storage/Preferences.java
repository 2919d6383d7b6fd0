// Working replacement, written for this project, for the Preferences class of the maker's yuku.afw
// library (not served by any registry): the app's default SharedPreferences, so that the keys of
// R.xml.settings are the ones the settings screen writes; enum keys are stored under their names.
package yuku.afw.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import yuku.afw.App;

public class Preferences {
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	public static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static String getString(Enum<?> key, String def) {
		return prefs().getString(key.name(), def);
	}

	public static void setString(Enum<?> key, String val) {
		prefs().edit().putString(key.name(), val).apply();
	}

	public static long getLong(Enum<?> key, long def) {
		return prefs().getLong(key.name(), def);
	}

	public static void setLong(Enum<?> key, long val) {
		prefs().edit().putLong(key.name(), val).apply();
	}

	public static float getFloat(Enum<?> key, float def) {
		return prefs().getFloat(key.name(), def);
	}

	public static void setFloat(Enum<?> key, float val) {
		prefs().edit().putFloat(key.name(), val).apply();
	}
}
