package yuku.morneve.app.ac.base;

import android.preference.PreferenceActivity;

/** The base of the app's preference screens. */
public class BasePreferenceActivity extends PreferenceActivity {
}
