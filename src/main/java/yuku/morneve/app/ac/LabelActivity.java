/*
 * Lists articles grouped by label. The action bar drop-down holds the label titles from LabelDb.
 * Choosing a title replaces the content area with an ArticleListFragment for that label. With no
 * labels, a centered message fills the screen instead and list navigation is never switched on.
 */
package yuku.morneve.app.ac;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import yuku.morneve.app.R;
import yuku.morneve.app.ac.base.BaseActivity;
import yuku.morneve.app.fr.ArticleListFragment;
import yuku.morneve.app.storage.LabelDb;

public class LabelActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// refreshLabels both fills the screen and returns the count that decides whether the
		// drop-down is enabled.
		int label_count = refreshLabels();
		ActionBar bar = getSupportActionBar();
		if (label_count > 0) {
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
		bar.setDisplayShowTitleEnabled(false); // because we use drop down navigation mode
		bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes with RESULT_OK and then still falls through to super.
			setResult(RESULT_OK);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/** @return the number of labels defined */ 
	public int refreshLabels() {
		final LabelDb db = LabelDb.getInstance();
		final ArrayList<String> labels = db.getLabels();
		if (labels.size() > 0) {
			// The first label is shown right away, so the screen is not empty before any drop-down
			// selection.
			showArticleListFragment(labels.get(0));
			ActionBar bar = getSupportActionBar();
			ArrayAdapter<String> nav = new ArrayAdapter<>(bar.getThemedContext(), android.R.layout.simple_spinner_item, labels);
			nav.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			bar.setListNavigationCallbacks(nav, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
					Log.d(TAG, "itemPosition=" + itemPosition);
					// The adapter is built from the same list, so the item position indexes the
					// matching label title.
					showArticleListFragment(labels.get(itemPosition));
					return true;
				}
			});			
		} else {
			// This plain TextView becomes the whole content view when there are no labels.
			TextView empty = new TextView(this);
			empty.setText(R.string.label_not_added);
			empty.setGravity(Gravity.CENTER);
			setContentView(empty);
		}

		return labels.size();
	}
	
	private void showArticleListFragment(String label) {
		ArticleListFragment f = ArticleListFragment.newInstance(label);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The label's list replaces whatever fragment was shown, so only one list is on screen at
		// a time.
		ft.replace(android.R.id.content, f);
		ft.commit();
	}
}
