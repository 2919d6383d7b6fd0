/*
 * Runs a full-text search over the daily articles using an index file kept in the cache directory.
 * When the view is created, the index is rebuilt on a worker thread if its stored modified time is
 * below the app version code. startQuery then loads it on another thread, reveals the search box
 * and runs the initial query. Later submissions rerun searchUsingIndex off the UI thread. Each
 * outcome is posted back to the UI thread, where a ViewFlipper shows progress, an error, or an
 * ArticleListFragment of matching document ids.
 */
package yuku.morneve.app.fr;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import yuku.afw.App;
import yuku.afw.V;
import yuku.morneve.app.R;
import yuku.morneve.app.fr.base.BaseFragment;
import yuku.morneve.app.storage.ArticleReader;
import yuku.morneve.app.storage.TextIndexReader;
import yuku.morneve.app.storage.TextIndexWriter;
import yuku.morneve.model.Article;

public class SearchFragment extends BaseFragment {
	public static final String TAG = SearchFragment.class.getSimpleName();

	private static final String EXTRA_query = "query";

	/**
	 * Stays null until a load succeeds; it is written on startQuery's worker thread and read by
	 * the search box callback.
	 */
	TextIndexReader textIndex;
	/**
	 * Starts as the argument query and is replaced by each submission; searchUsingIndex and
	 * displayResult both read it.
	 */
	String query;

	ViewFlipper viewFlipper;
	TextView tProgress;
	TextView tError;
	ViewGroup panelArticleList;
	SearchView searchView;

	public interface SearchDialogListener {

	}

	SearchDialogListener listener;

	@Override public void onAttach(final Activity activity) {
		super.onAttach(activity);

		listener = findParent(SearchDialogListener.class);
	}

	public static SearchFragment newInstance(String query) {
		SearchFragment res = new SearchFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_query, query);
		res.setArguments(args);
		return res;
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Expects creation through newInstance; without arguments getArguments returns null.
		query = args.getString(EXTRA_query);

		setHasOptionsMenu(true);
	}

	@Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_search, menu);

		MenuItem searchMenuItem = menu.findItem(R.id.menuSearch);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		// onQueryTextSubmit ignores submits while textIndex is null.
		// Shown once the index is loaded, which may happen before this menu is made.
		searchView.setVisibility(textIndex == null ? View.INVISIBLE : View.VISIBLE);
		searchView.setQuery(query, false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override public boolean onQueryTextSubmit(final String query) {
				// Returning false leaves the submission to SearchView's default handling while the
				// index is still loading.
				if (textIndex == null) return false;

				displayProgress(R.string.search_searching);

				// Captured here, as in startQuery: the fragment may detach before the search ends.
				final FragmentActivity activity = getActivity();
				new Thread() {
					@Override public void run() {
						// Set before searching because searchUsingIndex reads this field, not the
						// parameter.
						SearchFragment.this.query = query;
						final String[] documentIds_ = searchUsingIndex();

						activity.runOnUiThread(new Runnable() {
							@Override public void run() {
								if (documentIds_.length == 0) {
									displayError(R.string.search_no_result, query);
								} else {
									displayResult(documentIds_);
								}

								searchView.clearFocus();
							}
						});
					}
				}.start();

				return true;
			}

			@Override public boolean onQueryTextChange(final String newText) {
				return true;
			}
		});

		// set the query text color to white
		SearchView.SearchAutoComplete autoComplete = V.get(searchView, R.id.search_src_text);
		autoComplete.setTextColor(Color.WHITE);
	}

	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_search, container, false);

		viewFlipper = V.get(res, R.id.viewFlipper);
		tProgress = V.get(res, R.id.tProgress);
		tError = V.get(res, R.id.tError);
		panelArticleList = V.get(res, R.id.panelArticleList);

		final File indexFile = new File(getActivity().getCacheDir(), "textindex.ydx");
		int modified_time = TextIndexReader.getModifiedTime(indexFile);

		// startCreatingIndex writes App.getVersionCode() as the index's modified time, so an index
		// from an older app version is rebuilt before any query.
		if (modified_time < App.getVersionCode()) {
			// previous textindex file doesn't exist, or outdated

			startCreatingIndex(indexFile, new CreateIndexCallback() {
				@Override public void onSucceeded() {
					startQuery(indexFile);
				}

				@Override public void onFailed(final Exception e) {
					displayError(R.string.search_index_create_failed);
				}
			});
		} else {
			startQuery(indexFile);
		}

		return res;
	}

	void startQuery(final File indexFile) {
		// The activity is captured once. The worker threads post back through it even if the
		// fragment detaches meanwhile; displayError and displayResult then show nothing.
		final FragmentActivity activity = getActivity();
		if (activity == null) return;

		displayProgress(R.string.search_searching);

		new Thread() {
			@Override public void run() {
				// Loading and the initial search both run on this worker; only view changes are
				// posted through activity.
				final TextIndexReader ti = new TextIndexReader(indexFile);
				if (ti.load()) {
					SearchFragment.this.textIndex = ti;

					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							// searchView is null if the options menu is not made yet;
							// onCreateOptionsMenu then sets visibility from textIndex itself.
							if (searchView != null) searchView.setVisibility(View.VISIBLE);
						}
					});

					final String[] documentIds_ = searchUsingIndex();

					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							if (documentIds_.length == 0) {
								displayError(R.string.search_no_result, query);
							} else {
								displayResult(documentIds_);
							}
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							displayError(R.string.search_index_load_failed);
							// loading failed, so delete the index file
							indexFile.delete();
						}
					});

				}
			}
		}.start();
	}

	/**
	 * Needs a loaded textIndex and runs on worker threads. Document ids have the form built in
	 * startCreatingIndex, so "03152" gives mmdd "0315" and time 2, from which the article text is
	 * read again.
	 */
	String[] searchUsingIndex() {
		return textIndex.searchByIndex(query, new TextIndexReader.DefaultFullTextEvaluator() {
			@Override public String getFullText(final String documentId) {
				String mmdd = documentId.substring(0, 4);
				int time = Integer.parseInt(documentId.substring(4, 5));
				return new ArticleReader(mmdd, time).read().getCombinedString();
			}
		});
	}

	void displayProgress(int resId) {
		// Child 0 is progress, 1 the error text and 2 the article list panel, one for each display
		// method.
		viewFlipper.setDisplayedChild(0);
		tProgress.setText(resId);
	}

	void displayError(int resId, Object... args) {
		// Results may arrive after the fragment detached; getString would then throw
		// IllegalStateException.
		if (!isAdded()) return;
		viewFlipper.setDisplayedChild(1);
		tError.setText(getString(resId, args));
	}

	void displayResult(String[] documentIds) {
		if (!isAdded()) return;
		viewFlipper.setDisplayedChild(2);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ArticleListFragment f = ArticleListFragment.newInstance(documentIds, query);
		ft.replace(R.id.panelArticleList, f, ArticleListFragment.class.getSimpleName());
		ft.commit();
	}

	/**
	 * Both methods run on the UI thread, posted through the activity captured in
	 * startCreatingIndex.
	 */
	private interface CreateIndexCallback {
		void onSucceeded();
		void onFailed(final Exception e);
	}

	void startCreatingIndex(final File indexFile, final CreateIndexCallback callback) {
		final FragmentActivity activity = getActivity();
		if (activity == null) return;

		new Thread() {
			@Override public void run() {
				TextIndexWriter ti = new TextIndexWriter();
				// Tries months 1 to 12, days 1 to 31 and slots 1 to 2, 744 combinations in all;
				// only those whose read is non-null are indexed.
				for (int m = 1; m <= 12; m++) {
					for (int d = 1; d <= 31; d++) {
						for (int t = 1; t <= 2; t++) {
							Article a = new ArticleReader(String.format(Locale.US, "%02d%02d", m, d), t).read();
							if (a != null) {
								// Id is month, date and slot, so March 15 slot 2 is "03152";
								// searchUsingIndex splits it at index 4.
								String documentId = String.format(Locale.US, "%02d%02d%d", m, d, t);
								ti.addDocument(documentId, a.getCombinedString());
							}
						}
					}
				}
				try {
					ti.writeIndex(indexFile, App.getVersionCode());

					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							callback.onSucceeded();
						}
					});
				} catch (final IOException e) {
					// Only IOException from writeIndex is caught; the failure is still posted to
					// the UI thread so onFailed can show the error there.
					Log.e(TAG, "when writing index", e);

					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							callback.onFailed(e);
						}
					});
				}
			}
		}.start();
	}
}
