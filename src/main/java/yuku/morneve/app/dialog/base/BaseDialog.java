package yuku.morneve.app.dialog.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class BaseDialog extends DialogFragment {
	public static final String TAG = BaseDialog.class.getSimpleName();

	/**
	 * Checks the parent fragment before the activity, so a nested dialog reports to its fragment
	 * first. Returns null when neither one implements clazz.
	 */
	@SuppressWarnings("unchecked")
	public <T> T findParent(Class<T> clazz) {
		// Search the fragment's parent
		Object parent = getParentFragment();
		if (clazz.isInstance(parent)) {
			return (T) parent;
		}

		// Search activity and use it if it's an instance of the T
		parent = getActivity();
		if (clazz.isInstance(parent)) {
			return (T) parent;
		}

		// No matching parent, let the caller continue with null.
		return null;
	}
}
