/*
 * Shows a single article, identified by a month-day string and a time value that arrive as intent
 * extras built by createIntent. onCreate copies those extras into fields, titles the action bar,
 * and puts an ArticleFragment into the content area. The share action does not ask the fragment
 * for anything. It reads the article again through ArticleReader from the same fields, renders it
 * to text, strips simple tags, and hands the text to the system share chooser.
 */
package yuku.morneve.app.ac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import yuku.afw.App;
import yuku.morneve.app.R;
import yuku.morneve.app.ac.base.BaseActivity;
import yuku.morneve.app.fr.ArticleFragment;
import yuku.morneve.app.storage.ArticleReader;
import yuku.morneve.model.Article;

public class ArticleActivity extends BaseActivity {
	private static final String EXTRA_MMDD = "mmdd";
	private static final String EXTRA_TIME = "time";
	private static final String EXTRA_TITLE = "displayedLabel";
	
	/**
	 * Each screen holds its own article; the share action reads them from here.
	 */
	private String mmdd;
	private int time;
	private String title;
	
	public static Intent createIntent(final String mmdd, final int time, String displayedTitle) {
		Intent res = new Intent(App.context, ArticleActivity.class);
		res.putExtra(EXTRA_MMDD, mmdd);
		res.putExtra(EXTRA_TIME, time);
		res.putExtra(EXTRA_TITLE, displayedTitle);
		return res;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setThemeFromPreferences();
		
		mmdd = getIntent().getStringExtra(EXTRA_MMDD);
		// A missing time extra falls back to 1.
		time = getIntent().getIntExtra(EXTRA_TIME, 1);
		title = getIntent().getStringExtra(EXTRA_TITLE);

		ActionBar bar = getSupportActionBar();
		Log.d(TAG, "title = " + title);
		bar.setTitle(title);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		
		ArticleFragment f = ArticleFragment.newInstance(mmdd, time, title);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment is replaced on every onCreate, so the content area holds one
		// ArticleFragment.
		ft.replace(android.R.id.content, f);
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_article, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Up navigation finishes this screen with RESULT_OK and then still falls through to
			// super.
			setResult(RESULT_OK);
			finish();
		} else if (itemId == R.id.menuShare) {
			Article article = new ArticleReader(mmdd, time).read();
			// The regex removes only bare tags made of lowercase letters, so "<b>Grace</b>"
			// becomes "Grace". Tags with digits, capitals or attributes, such as <h1> or <p
			// class=x>, stay in the text.
			String articleString = ArticleFragment.renderArticleToText(article).replaceAll("</?[a-z]+>", "");
			ShareCompat.IntentBuilder.from(this)
				.setType("text/plain")
				.setText(articleString)
				.startChooser()
			;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
