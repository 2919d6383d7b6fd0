/*
 * Hosts the main reading screen and its menu: about dialog, settings, day/night theme toggle,
 * labels, an inline search box, and backup/restore. A single MainFragment fills the content area
 * and gets the first chance to handle the back button. Tapping content toggles a full-screen mode,
 * which hides the action bar and sets system UI flags. A visibility listener and
 * onWindowFocusChanged cooperate through needToForceLowProfile to put low profile back after the
 * system clears it. The time of each stop is stored in preferences.
 */
package yuku.morneve.app.ac;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import yuku.afw.App;
import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.morneve.app.R;
import yuku.morneve.app.ac.base.BaseActivity;
import yuku.morneve.app.dialog.AboutDialog;
import yuku.morneve.app.fr.ArticleFragment;
import yuku.morneve.app.fr.MainFragment;
import yuku.morneve.app.storage.Prefkey;

public class MainActivity extends BaseActivity implements ArticleFragment.OnContentClickListener {
	public static final String TAG = MainActivity.class.getSimpleName();
	
	MainFragment mainFragment;
	SearchView searchView;

	/**
	 * This flag is set by the visibility listener and consumed in onWindowFocusChanged, so low
	 * profile is restored only once the window has focus again.
	 */
	boolean needToForceLowProfile = false;

	/**
	 * The listener is null below API 11. onCreate attaches it only on API 14 and above.
	 */
	View.OnSystemUiVisibilityChangeListener systemUiVisibilityChange = Build.VERSION.SDK_INT < 11? null: new View.OnSystemUiVisibilityChangeListener() {
		@Override public void onSystemUiVisibilityChange(final int visibility) {
			// A hidden action bar means the screen is in full-screen mode, so losing the
			// low-profile bit there needs correcting.
			if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0 && !getSupportActionBar().isShowing()) {
				// the system thought that we are no longer in low profile, even if we were lying about that
				needToForceLowProfile = true;   
			}
		}
	};
	
	@TargetApi(14)
	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setThemeFromPreferences();
		
		// On recreation the fragment manager restores the fragment itself, so adding here would
		// stack a second one; the restored one is looked up instead, so back still reaches it.
		if (savedInstanceState == null) {
			showMainFragment();
		} else {
			mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		
		if (Build.VERSION.SDK_INT >= 14) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityChange);
		}
	}
	
	private void showMainFragment() {
		mainFragment = MainFragment.create();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(android.R.id.content, mainFragment);
		ft.commit();
	}
	
	@Override public void onBackPressed() {
		// If there is no fragment, or it does not consume the back press, the default behavior
		// finishes the activity.
		if (mainFragment == null || !mainFragment.handleBackButton()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.menuAbout) {
			FragmentManager fm = getSupportFragmentManager();
			AboutDialog dialog = new AboutDialog();
			dialog.show(fm, AboutDialog.class.getSimpleName());
		} else if (itemId == R.id.menuSettings) {
			startActivity(new Intent(App.context, SettingsActivity.class));
		} else if (itemId == R.id.menuToggleTheme) {
			// A missing theme counts as noon, so the first toggle switches to night.
			final String currentTheme = Preferences.getString(Prefkey.theme, Prefkey.THEME_NOON);
			if (Prefkey.THEME_NOON.equals(currentTheme)) {
				Preferences.setString(Prefkey.theme, Prefkey.THEME_NIGHT);
			} else {
				Preferences.setString(Prefkey.theme, Prefkey.THEME_NOON);
			}
			
			// The activity is rebuilt so that setThemeFromPreferences in onCreate applies the new
			// theme. Before API 11 the same effect comes from finishing and relaunching with the
			// same intent.
			if (Build.VERSION.SDK_INT >= 11) {
				recreate();
			} else {
				finish();
				startActivity(getIntent());
			}
		} else {
			// Items in this branch return the result of super; the branches above return true.
			if (itemId == R.id.menuShowLabels) {
				startActivityForResult(new Intent(this, LabelActivity.class), 0);
			} else if (itemId == R.id.menuSearch) {
				// The search item is forced into the action bar so its view can expand. The focus
				// listener below collapses it and sets it back to never-shown.
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
				MenuItemCompat.expandActionView(item);
				searchView = (SearchView) MenuItemCompat.getActionView(item);
				// The previous query is cleared each time search is opened.
				searchView.setQuery("", false);
				searchView.requestFocus();
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override public boolean onQueryTextSubmit(final String query) {
						boolean handled = searchView_search(query);
						// Focus is dropped only for a query that was accepted, which collapses the
						// box through the focus listener. A blank query leaves the box open.
						if (handled) searchView.clearFocus();
						return handled;
					}
					
					@Override public boolean onQueryTextChange(final String newText) {
						// Returning false leaves typing to SearchView's default handling.
						return false;
					}
				});
				searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(final View v, final boolean hasFocus) {
						if (!hasFocus) {
							MenuItemCompat.collapseActionView(item);
							MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
							supportInvalidateOptionsMenu();
						}
					}
				});
				
				// get the search text and make it white
				SearchView.SearchAutoComplete search_src_text = V.get(searchView, R.id.search_src_text);
				// The colour value is opaque white in ARGB.
				search_src_text.setTextColor(0xffffffff);
			} else if (itemId == R.id.menuBackupRestore) {
				startActivity(BackupActivity.createIntent());
			}
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The stop time in milliseconds is written on every stop.
		Preferences.setLong(Prefkey.appLastStopped, System.currentTimeMillis());
	}
	
	protected boolean searchView_search(final String query) {
		String query_trimmed = query.trim();
		if (query_trimmed.length() == 0) {
			return false;
		} else {
			// Only blank input is rejected. The query is passed on untrimmed.
			startActivity(SearchActivity.createIntent(query));
			return true;
		}
	}

	@TargetApi(14) // referring to view.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	@Override
	public void onContentClick(final View v) {
		ActionBar ab = getSupportActionBar();
		if (ab.isShowing()) {
			if (Build.VERSION.SDK_INT >= 14) {
				// Entering full screen hides the navigation bar, dims the status bar, and uses
				// sticky immersive mode, so swiped-in bars hide again.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			ab.hide();
		} else {
			if (Build.VERSION.SDK_INT >= 14) {
				// Zero clears all the flags set above.
				getWindow().getDecorView().setSystemUiVisibility(0);
			}
			ab.show();
		}
	}
	
	@TargetApi(14) // referring to SYSTEM_UI_FLAG_LOW_PROFILE
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && needToForceLowProfile) {
			// OR-ing keeps the other visibility flags that are already set and adds only low
			// profile.
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
			needToForceLowProfile = false;
		}
	}
}
