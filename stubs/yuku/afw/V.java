// Working replacement, written for this project, for the V class of the maker's yuku.afw library
// (not served by any registry): findViewById typed to whatever view the caller assigns.
package yuku.afw;

import android.app.Activity;
import android.view.View;

public class V {
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View parent, int id) {
		return (T) parent.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}
}
