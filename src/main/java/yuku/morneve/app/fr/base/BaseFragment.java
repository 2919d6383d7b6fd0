package yuku.morneve.app.fr.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class BaseFragment extends Fragment {
	public static final String TAG = BaseFragment.class.getSimpleName();

	/**
	 * Searching UP the fragment hierarchy for parent implementing some interface. First, we inspect parent fragment, then parent activity.
	 */
	@SuppressWarnings("unchecked")
	public <T> T findParent(Class<T> clazz) {
		Object probable = getParentFragment();
		// isInstance is false for null, so a missing parent fragment falls through to the
		// activity. The result is null when neither one matches.
		if (!clazz.isInstance(probable)) {
			FragmentActivity activity = getActivity();
			if (clazz.isInstance(activity)) {
				probable = activity;
			} else {
				probable = null;
			}
		}

		return (T) probable;
	}
}
