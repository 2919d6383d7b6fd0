/*
 * Lists articles either for a saved label, taken from LabelDb, or for the article numbers and
 * query passed in by the caller. The label or the query becomes the title that is passed on to
 * ArticleActivity. Each entry is a string of four month-day digits followed by the time, such as
 * "03152", and this is parsed here into a readable date and the article's first verse. Tapping a
 * row opens that article.
 */
package yuku.morneve.app.fr;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import yuku.afw.V;
import yuku.afw.widget.EasyAdapter;
import yuku.morneve.app.R;
import yuku.morneve.app.ac.ArticleActivity;
import yuku.morneve.app.fr.base.BaseFragment;
import yuku.morneve.app.storage.ArticleReader;
import yuku.morneve.app.storage.LabelDb;
import yuku.morneve.model.Article;

public class ArticleListFragment extends BaseFragment {
	public static final String TAG = ArticleListFragment.class.getSimpleName();
	
	private static final String EXTRA_labelTitle = "labelTitle";
	private static final String EXTRA_articleNums = "articleNums";
	private static final String EXTRA_query = "query";
	
	ListView lsArticles;
	
	String label;
	List<String> articleNums;
	String[] month = {"January", "February", "March", "April", 
					  "May", "June", "July", "August", "September", 
					  "October", "November", "December"};
	
	ArticlesAdapter adapter;
	
	public static ArticleListFragment newInstance(String labelTitle) {
		ArticleListFragment list = new ArticleListFragment();
		
		Bundle args = new Bundle();
		args.putString(EXTRA_labelTitle, labelTitle);
		list.setArguments(args);
		
		return list;
	}
	
	public static ArticleListFragment newInstance(String[] articleNumbers, String query) {
		ArticleListFragment list = new ArticleListFragment();
		
		Bundle args = new Bundle();
		args.putStringArray(EXTRA_articleNums, articleNumbers);
		args.putString(EXTRA_query, query);
		list.setArguments(args);
		
		return list;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_article_list, container, false);
		
		// A non-null label selects label mode; otherwise the arguments must hold the
		// article-number array, which Arrays.asList wraps without copying.
		label = getArguments().getString(EXTRA_labelTitle);
		
		String title;
		if(label != null) {
			LabelDb db = LabelDb.getInstance();
			
			articleNums = db.getAllArticles(label);
			title = label;
		} else {
			articleNums = Arrays.asList(getArguments().getStringArray(EXTRA_articleNums));
			title = getArguments().getString(EXTRA_query);
		}
		
		Log.d(TAG, "size = " + articleNums.size());
		
		lsArticles = V.get(res, R.id.lsArticles);
		lsArticles.setAdapter(adapter = new ArticlesAdapter());
		
		lsArticles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// "03152" splits into mmdd "0315" and time 2.
				String mmdd = articleNums.get(position).substring(0, 4);
				int time = Integer.parseInt(articleNums.get(position).substring(4));
				startActivity(ArticleActivity.createIntent(mmdd, time, title));
			}
		});
		
		return res;
	}
	
	/**
	 * For "03152": month 3 indexes "March", day "15" parses to 15 with no leading zero, and time 2
	 * is not 1, so the result is "March 15, Evening".
	 */
	private String getDisplayedText(int position) {
		int month = Integer.parseInt(articleNums.get(position).substring(0, 2));
		int date = Integer.parseInt(articleNums.get(position).substring(2, 4));
		String s = Integer.parseInt(articleNums.get(position).substring(4)) == 1 ? "Morning" : "Evening";
		
		return this.month[month - 1] + " " + date + ", " + s;
	}
	
	/**
	 * Reads the whole article on every bind and uses its first verse, so each listed article needs
	 * at least one verse. Inline tags are stripped: "<sc>Lord</sc>" becomes "Lord".
	 */
	private String getSnippet(int position) {
		String mmdd = articleNums.get(position).substring(0, 4);
		int time = Integer.parseInt(articleNums.get(position).substring(4));
		
		Article article = new ArticleReader(mmdd, time).read();
		Article.Verse verse = article.verses.get(0);
		
		return verse.reference + " — " + verse.snippet.replaceAll("</?[a-z]+>", "");
	}
	
	class ArticlesAdapter extends EasyAdapter {

		@Override
		public int getCount() {
			return articleNums.size();
		}

		@Override
		public View newView(int position, ViewGroup parent) {
			// Binding is done separately in bindView, which fills the same two TextViews whether
			// the row view is new or reused.
			return getActivity().getLayoutInflater().inflate(R.layout.item_article_snippet, parent, false);
		}

		@Override
		public void bindView(View view, int position, ViewGroup parent) {
			TextView txtDateSnippet = V.get(view, R.id.txtDateSnippet);
			txtDateSnippet.setText(getDisplayedText(position));
			
			TextView txtVerseSnippet = V.get(view, R.id.txtVerseSnippet);
			txtVerseSnippet.setText(getSnippet(position));
		}
	}
}
