/*
 * Shows search results for a query passed as an intent extra built by createIntent, by placing a
 * tagged SearchFragment in the content area. The fragment is created only on first launch, and Up
 * finishes the screen with RESULT_OK.
 */
package yuku.morneve.app.ac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import yuku.afw.App;
import yuku.morneve.app.ac.base.BaseActivity;
import yuku.morneve.app.fr.SearchFragment;

public class SearchActivity extends BaseActivity {
	private static final String EXTRA_query = "query";
	public static final String TAG = SearchActivity.class.getSimpleName(); 
	
	String query;
	
	public static Intent createIntent(final String query) {
		Intent res = new Intent(App.context, SearchActivity.class);
		res.putExtra(EXTRA_query, query);
		return res;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		query = getIntent().getStringExtra(EXTRA_query);
		
		// On recreation the fragment manager restores the existing SearchFragment, so searching
		// again would replace it needlessly.
		if (savedInstanceState == null) {
			search(query);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_OK);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	protected boolean search(final String query) {
		// A query that is empty after trimming shows no fragment and returns false. Otherwise the
		// untrimmed query is passed to the fragment.
		String query_trimmed = query.trim();
		if (query_trimmed.length() == 0) {
			return false;
		} else {
			SearchFragment f = SearchFragment.newInstance(query);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The tag lets the fragment be found later by its class name.
			ft.replace(android.R.id.content, f, SearchFragment.class.getSimpleName());
			ft.commit();
			return true;
		}
	}
}
