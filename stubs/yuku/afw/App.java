// Working replacement, written for this project, for the App class of the maker's yuku.afw library
// (not served by any registry): the Application base class that keeps the app's context.
package yuku.afw;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class App extends Application {
	/** Set when the app starts, before any activity. */
	public static Context context;

	@Override public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	private static PackageInfo packageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The manifest's versionName. */
	public static String getVersionName() {
		return packageInfo().versionName;
	}

	/** The manifest's versionCode. */
	public static int getVersionCode() {
		return packageInfo().versionCode;
	}
}
