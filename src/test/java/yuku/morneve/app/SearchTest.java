/*
 * Checks full-text search end to end. The main screen's search field must launch SearchActivity,
 * and the listed results must equal an independent scan of every article by articlesMatching. That
 * scan reads each article through ArticleReader and labels matches in the same "Month D, Morning"
 * form that shownResults collects from the list rows. Further tests cover plus-prefixed and quoted
 * queries, reuse of the cached index file, highlighting in the opened article, and leaving
 * mid-search without uncaught exceptions. The ViewFlipper's displayed child tells the state: 0
 * while a search is pending, 1 for the no-result message and 2 for the list.
 */
package yuku.morneve.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import yuku.morneve.app.ac.ArticleActivity;
import yuku.morneve.app.ac.MainActivity;
import yuku.morneve.app.ac.SearchActivity;
import yuku.morneve.app.storage.ArticleReader;
import yuku.morneve.model.Article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {
	/** Dates and times ("March 15, Morning") of the articles whose text matches the pattern. */
	static Set<String> articlesMatching(String regex) {
		Set<String> res = new TreeSet<>();
		Pattern p = Pattern.compile(regex);
		// Tries every month 1 to 12, day 1 to 31 and time 1 (morning) or 2 (evening); the key is
		// month and day padded to two digits each, so March 5 gives "0305". Pairs that read as
		// null are skipped.
		for (int m = 1; m <= 12; m++) for (int d = 1; d <= 31; d++) for (int t = 1; t <= 2; t++) {
			Article a = new ArticleReader(String.format(Locale.US, "%02d%02d", m, d), t).read();
			// The text is lowercased so the lowercase regexes match regardless of case, and find()
			// matches anywhere, so "light" also hits "daylight".
			if (a != null && p.matcher(a.getCombinedString().toLowerCase(Locale.US)).find()) res.add(label(m, d, t));
		}
		return res;
	}

	static String label(int m, int d, int t) {
		// getMonths() is zero-based, hence m - 1: label(3, 15, 1) gives "March 15, Morning".
		return new java.text.DateFormatSymbols(Locale.US).getMonths()[m - 1] + " " + d + ", " + (t == 1 ? "Morning" : "Evening");
	}

	static ViewFlipper flipper(SearchActivity activity) {
		return activity.findViewById(R.id.viewFlipper);
	}

	static Set<String> shownResults(SearchActivity activity) throws InterruptedException {
		// Waits until the flipper leaves child 0; only child 2 holds a list, so any other end
		// state, such as 1 for no result, yields an empty set.
		waitFor(() -> flipper(activity).getDisplayedChild() != 0);
		Set<String> res = new TreeSet<>();
		if (flipper(activity).getDisplayedChild() != 2) return res;
		ListView list = activity.findViewById(R.id.lsArticles);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds every row through the adapter rather than reading on-screen children, so rows
			// not laid out are counted too; each row's txtDateSnippet must equal a label() string.
			res.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtDateSnippet)).getText().toString());
		}
		return res;
	}

	static SearchActivity search(String query) {
		// setup() takes the activity through create, start and resume with the query intent before
		// the caller inspects it.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent(query)).setup().get();
		idle();
		return activity;
	}

	@Test public void searchFieldOfTheMainScreenStartsASearch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuBuilder menu = new MenuBuilder(activity);
		// The menu is built by hand on a MenuBuilder so the SearchView action view can be reached
		// directly.
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menuSearch));
		SearchView searchView = (SearchView) menu.findItem(R.id.menuSearch).getActionView();
		// Submitting a query of only spaces must start no activity, so getNextStartedActivity
		// gives null.
		searchView.setQuery("   ", true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		searchView.setQuery("grace", true);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("grace", started.getStringExtra("query"));
	}

	@Test public void searchListsTheMatchingArticlesAndOpensThemHighlighted() throws Exception {
		// The mixed-case query "Light" is compared against the lowercase regex "light", so the
		// search must ignore case.
		SearchActivity activity = search("Light");
		Set<String> shown = shownResults(activity);
		assertEquals(articlesMatching("light"), shown);
		File index = new File(activity.getCacheDir(), "textindex.ydx");
		// Records when the first search wrote the cached index, to prove later that a second
		// search did not rewrite it.
		long built = index.lastModified();
		assertTrue(shown.contains("January 2, Morning"));
		assertTrue(shown.contains("January 13, Morning")); // "daylight"

		// a new query typed in the search screen replaces the list
		assertEquals(android.view.View.VISIBLE, searchField(activity).getVisibility());
		// A leading + asks for the whole word: the expected set uses \b boundaries, so articles
		// with only "daylight" drop out and the set shrinks.
		searchField(activity).setQuery("+light", true);
		// Waiting for child 0 first proves the new search has started; otherwise shownResults
		// could read the old list before it is replaced.
		waitFor(() -> flipper(activity).getDisplayedChild() == 0);
		Set<String> whole = shownResults(activity);
		assertEquals(articlesMatching("\\blight\\b"), whole);
		assertTrue(whole.size() < shown.size());

		// the index in the cache is reused
		SearchActivity again = search("\"word of grace\"");
		// A quoted phrase must appear as the words in order, so it is compared with a plain regex
		// of the phrase.
		assertEquals(articlesMatching("word of grace"), shownResults(again));
		// An unchanged lastModified means the second activity loaded textindex.ydx from the cache
		// instead of building it again.
		assertEquals(built, index.lastModified());

		ListView list = again.findViewById(R.id.lsArticles);
		// The click starts ArticleActivity, and the started intent is then used to build it, so it
		// carries what the article needs to highlight the phrase.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(again).getNextStartedActivity();
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		idle();
		Spanned snippet = (Spanned) ((TextView) article.findViewById(R.id.tVerseSnippet)).getText();
		BackgroundColorSpan[] highlights = snippet.getSpans(0, snippet.length(), BackgroundColorSpan.class);
		// Exactly one span must cover the whole phrase, not one span per word.
		assertEquals(1, highlights.length);
		assertEquals("word of grace", snippet.subSequence(snippet.getSpanStart(highlights[0]), snippet.getSpanEnd(highlights[0])).toString());
	}

	static SearchView searchField(SearchActivity activity) {
		// The view found by search_src_text is the text field inside the SearchView, so the loop
		// walks up the parents to the SearchView itself.
		android.view.View view = activity.findViewById(R.id.search_src_text);
		while (!(view instanceof SearchView)) view = (android.view.View) view.getParent();
		return (SearchView) view;
	}

	/** Waits for the search threads started since `before` (named Thread-N), then runs what they posted. */
	static void joinSearchThreads(Set<Thread> before) throws InterruptedException {
		// Any thread absent before and named "Thread-" plus a number counts as a search thread;
		// each join waits at most 30 seconds, after which the test goes on.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(30000);
		}
		idle();
	}

	@Test public void leavingBeforeASearchEndsShowsNothingAndDoesNotCrash() throws Exception {
		// A first full search builds and caches the index, so the next activity's search begins by
		// loading the stored index.
		shownResults(search("light"));
		List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on background threads do not fail a JUnit test by themselves, so they are
		// collected here and asserted empty at the end.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			// left while the stored index loads for the first search
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			// The activity is destroyed right after setup, while the index is still loading.
			Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent("grace")).setup().pause().stop().destroy();
			joinSearchThreads(before);
			// left right after a new query is submitted
			ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent("grace")).setup();
			shownResults(controller.get());
			before = Thread.getAllStackTraces().keySet();
			// the phrase is checked in the articles' text, whose reading waits for the assets' lock
			synchronized (RuntimeEnvironment.getApplication().getAssets()) {
				searchField(controller.get()).setQuery("\"word of grace\"", true);
				controller.pause().stop().destroy();
			}
			joinSearchThreads(before);
		} finally {
			// Restored in finally so that later tests get the previous handler even when an
			// assertion above throws.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing against an empty list makes a failure print the collected exceptions.
		assertEquals(new ArrayList<>(), uncaught);
	}

	@Test public void searchWithoutMatchSaysSo() throws Exception {
		SearchActivity activity = search("zebra");
		shownResults(activity);
		// No match leaves child 1, the error message, showing instead of the list.
		assertEquals(1, flipper(activity).getDisplayedChild());
		assertEquals("No result for \"zebra\"", ((TextView) activity.findViewById(R.id.tError)).getText().toString());
	}

	@Test public void blankQueryStartsNoSearch() {
		SearchActivity activity = search("  ");
		// A query of only spaces must not add the SearchFragment at all.
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SearchFragment");
		assertNull(f);
	}
}
