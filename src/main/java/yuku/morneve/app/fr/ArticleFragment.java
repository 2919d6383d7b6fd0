/*
 * Shows one dated morning or evening article: the date header, its verse snippets with tappable
 * references, and a body text built from narration and poem paragraphs, with any search keyword
 * highlighted. onCreate reads the date, time and keyword from the arguments that newInstance
 * stored, and registers a local broadcast receiver that onDestroy unregisters. onCreateView loads
 * the article through ArticleReader and fills the views, and every text piece passes through
 * appendFormattedText and then highlightKeyword. setTextSizes is called once the views exist and
 * again on each text-size broadcast, so the body and every verse TextView follow the relative-size
 * preference. renderArticleToText is static and builds an unstyled plain-text version with a store
 * link at the end.
 */
package yuku.morneve.app.fr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yuku.afw.App;
import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.morneve.app.R;
import yuku.morneve.app.fr.base.BaseFragment;
import yuku.morneve.app.storage.ArticleReader;
import yuku.morneve.app.storage.Prefkey;
import yuku.morneve.app.storage.QueryTokenizer;
import yuku.morneve.app.util.FontManager;
import yuku.morneve.app.util.FontSpan;
import yuku.morneve.app.widget.DateTextView;
import yuku.morneve.app.widget.TimeBadge;
import yuku.morneve.model.Article;
import yuku.morneve.model.Article.NarrationParagraph;
import yuku.morneve.model.Article.Paragraph;
import yuku.morneve.model.Article.PoemParagraph;
import yuku.morneve.model.Article.Verse;

public class ArticleFragment extends BaseFragment {
	public static final String TAG = ArticleFragment.class.getSimpleName();

	private static final String EXTRA_mmdd = "mmdd";
	private static final String EXTRA_time = "time";
	private static final String EXTRA_keyword = "keyword";
	public static final String ACTION_TEXT_SIZE_CHANGED = ArticleFragment.class.getName() + ".TEXT_SIZE_CHANGED";

	DateTextView tDateMonth, tDateDay;
	TextView tBody;
	ViewGroup content;
	ViewGroup panelVerses;

	Article article;
	String mmdd;
	int time;
	String keyword;
	TimeBadge timeBadge;
	OnContentClickListener onContentClickListener;
	OnTimeBadgeClickListener onTimeBadgeClickListener;

	/**
	 * Rescales the text of a fragment that is already showing when ACTION_TEXT_SIZE_CHANGED is
	 * sent through LocalBroadcastManager.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_TEXT_SIZE_CHANGED.equals(intent.getAction())) {
				setTextSizes();
			}
		}
	};

	public interface OnContentClickListener {
		void onContentClick(View anchor);
	}

	public interface OnTimeBadgeClickListener {
		void onTimeBadgeClick(View anchor);
	}

	/**
	 * Uses an empty keyword, which makes highlightKeyword leave the text unchanged.
	 */
	public static ArticleFragment newInstance(final String mmdd, final int time) {
		return newInstance(mmdd, time, "");
	}

	public static ArticleFragment newInstance(final String mmdd, final int time, String keyword) {
		ArticleFragment res = new ArticleFragment();
		Bundle args = new Bundle();

		args.putString(EXTRA_mmdd, mmdd);
		args.putInt(EXTRA_time, time);
		args.putString(EXTRA_keyword, keyword);

		res.setArguments(args);

		return res;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Either listener can be null; onCreateView attaches the click handlers only when a
		// listener was found, so the handlers below never run with a null listener.
		onContentClickListener = findParent(OnContentClickListener.class);
		onTimeBadgeClickListener = findParent(OnTimeBadgeClickListener.class);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mmdd = getArguments().getString(EXTRA_mmdd);
		time = getArguments().getInt(EXTRA_time);
		keyword = getArguments().getString(EXTRA_keyword);

		// The receiver is registered for the whole fragment lifetime rather than the view
		// lifetime, and is paired with the unregister call in onDestroy.
		LocalBroadcastManager.getInstance(App.context).registerReceiver(br, new IntentFilter(ACTION_TEXT_SIZE_CHANGED));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(App.context).unregisterReceiver(br);
	}

	View.OnClickListener content_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			onContentClickListener.onContentClick(v);
		}
	};

	View.OnClickListener timeBadge_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			onTimeBadgeClickListener.onTimeBadgeClick(v);
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_article, container, false);

		tDateMonth = V.get(res, R.id.tDateMonth);
		tDateDay = V.get(res, R.id.tDateDay);
		tBody = V.get(res, R.id.tBody);
		content = V.get(res, R.id.content);
		panelVerses = V.get(res, R.id.panelVerses);
		timeBadge = V.get(res, R.id.timeBadge);

		if (onContentClickListener != null) content.setOnClickListener(content_click);
		if (onTimeBadgeClickListener != null) timeBadge.setOnClickListener(timeBadge_click);

		tBody.setTypeface(FontManager.typeface("Merriweather"));

		article = new ArticleReader(mmdd, time).read();

		tDateMonth.setText(monthName(article.getMonth()));
		tDateDay.setText("" + article.getDay());

		// A time of 1 selects the morning style and 2 the evening style; any other value leaves
		// the views in their layout default.
		if (article.time == 1) {
			timeBadge.setMorning(true);
			tDateMonth.setMorning(true);
			tDateDay.setMorning(true);
		} else if (article.time == 2) {
			timeBadge.setMorning(false);
			tDateMonth.setMorning(false);
			tDateDay.setMorning(false);
		}

		// The layout already holds one snippet/reference pair for the first verse, so only the
		// second and later verses inflate new views; these are appended in order and spaced from
		// the previous pair by a small top margin. With no verses, the layout pair keeps its
		// layout text.
		for (int i = 0; i < article.verses.size(); i++) {
			final TextView tVerseSnippet;
			final TextView tVerseReference;
			if (i == 0) { // using the layouts specified in layout-xml
				tVerseSnippet = V.get(panelVerses, R.id.tVerseSnippet);
				tVerseReference = V.get(panelVerses, R.id.tVerseReference);
			} else { // inflate from other layouts like above
				tVerseSnippet = (TextView) inflater.inflate(R.layout.include_verse_snippet, panelVerses, false);
				panelVerses.addView(tVerseSnippet);
				tVerseReference = (TextView) inflater.inflate(R.layout.include_verse_reference, panelVerses, false);
				panelVerses.addView(tVerseReference);
				ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) tVerseSnippet.getLayoutParams());
				lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_article_inter_small);
				tVerseSnippet.setLayoutParams(lp);
			}

			final Verse verse = article.verses.get(i);
			SpannableStringBuilder sb = new SpannableStringBuilder();
			appendFormattedText(sb, verse.snippet);
			highlightKeyword(sb);
			tVerseSnippet.setText(sb);

			// Only the reference part is underlined, from index 2 after the two-character "— "
			// prefix to the end.
			sb = new SpannableStringBuilder();
			sb.append("— ");
			int sb_len = sb.length();
			sb.append(verse.reference);
			sb.setSpan(new UnderlineSpan(), sb_len, sb.length(), 0);

			tVerseReference.setText(sb);
			tVerseReference.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					// The verse's ari value is sent as an "a:" link, for example "a:123" for an
					// ari of 123.
					openBibleApp("a:" + verse.ari);
				}
			});
		}
		tBody.setText(constructBody(article.paragraphs));
		setTextSizes();

		return res;
	}

	/**
	 * Tries the action that shows a verses popup first. If no activity handles it, the link is
	 * parsed instead: for "a:123" the scheme-specific part is "123", the Scanner splits on hyphen,
	 * comma or whitespace and reads 123 as an "ari" extra for a VIEW action. If that also fails,
	 * the store page of the app is opened; a link without a leading integer gets an error dialog.
	 */
	private void openBibleApp(String url) {
		Intent popupIntent = new Intent("yuku.alkitab.action.SHOW_VERSES_DIALOG");
		popupIntent.putExtra("target", url);
		popupIntent.addFlags(
		        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		try {
			startActivity(popupIntent);
		} catch (ActivityNotFoundException e) {
			Uri uri = Uri.parse(url);
			String path = uri.getSchemeSpecificPart();
			Scanner sc = new Scanner(path);
			sc.useDelimiter("[-,\\s]");

			if (sc.hasNextInt()) {
				Intent viewIntent = new Intent("yuku.alkitab.action.VIEW");
				final String scheme = uri.getScheme(); // "a" or "lid"
				if ("a".equals(scheme)) {
					viewIntent.putExtra("ari", sc.nextInt());
				} else if ("lid".equals(scheme)) {
					viewIntent.putExtra("lid", sc.nextInt());
				}

				viewIntent.addFlags(
				        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
				);

				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e1) {
					// Prompt to install app, if not available
					openMarket("yuku.alkitab.kjv");
				}

			} else {
				new AlertDialog.Builder(getActivity()).setMessage("Invalid link: " + url).setPositiveButton(R.string.ok, null).show();
			}
		}
	}

	private void openMarket(String packageName) {
		// The referrer query carries this app's package name as utm_medium; if no activity handles
		// market URIs the exception is ignored and nothing happens.
		Uri marketUri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dother_app%26utm_medium%3D" + App.context.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// neither the bible app nor a store app is installed: nothing to open
		}
	}

	/**
	 * Sizes are pixel dimensions times the preferred factor, rounded; for example a 16px body
	 * dimension at factor 1.25 gives 20px. Every TextView child of panelVerses is resized, which
	 * covers the layout's first pair as well as the inflated ones.
	 */
	void setTextSizes() {
		// adjust text size
		final float textSizeRelative = Preferences.getFloat(Prefkey.textSizeRelative, 1f);
		tBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(App.context.getResources().getDimensionPixelSize(R.dimen.text_article_body) * textSizeRelative));

		// adjust verse size, for all children of panelVerses that is a text view.
		final int len = panelVerses.getChildCount();
		for (int i = 0; i < len; i++) {
			final View child = panelVerses.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(App.context.getResources().getDimensionPixelSize(R.dimen.text_article_verse) * textSizeRelative));
			}
		}
	}

	/**
	 * Builds plain text with no spans, since the result is converted with toString: a morning or
	 * evening date heading, each snippet with its reference, then paragraphs. Poem lines end with
	 * single newlines, and each paragraph is followed by a blank line.
	 */
	public static String renderArticleToText(Article article) {
		SpannableStringBuilder sb = new SpannableStringBuilder();

		// date and time of day
		sb.append(App.context.getString(article.time == 1 ? R.string.article_render_date_morning : R.string.article_render_date_evening));
		sb.append(monthName(article.getMonth()));
		sb.append(" " + article.getDay());
		sb.append("\n\n");

		// verses
		for (Verse verse: article.verses) {
			sb.append(verse.snippet).append("\n");
			sb.append("— ").append(verse.reference).append("\n\n");
		}

		// body
		for (Paragraph p: article.paragraphs) {
			if (p instanceof NarrationParagraph) {
				NarrationParagraph nara = (NarrationParagraph) p;
				sb.append(nara.content).append("\n\n");
			} else if (p instanceof PoemParagraph) {
				PoemParagraph poem = (PoemParagraph) p;
				for (String line: poem.content) {
					sb.append(line).append("\n");
				}
				sb.append("\n\n");
			}
		}

		// footer link
		sb.append(App.context.getString(R.string.article_render_body_footer_url));
		sb.append("https://play.google.com/store/apps/details?id=" + App.context.getPackageName() + "&referrer=utm_source%3Dself-share%26utm_medium%3D" + App.context.getPackageName() + "-" + App.context.getString(R.string.build_dist)).append("\n");

		return sb.toString();
	}

	/**
	 * Paragraph types other than narration and poem add nothing. The keyword is highlighted only
	 * after all paragraphs are appended, so matches are searched across the whole body text.
	 */
	CharSequence constructBody(List<Paragraph> paragraphs) {
		SpannableStringBuilder res = new SpannableStringBuilder();

		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph p = paragraphs.get(i);

			if (p instanceof NarrationParagraph) {
				// The current length is passed so a paragraph can span exactly its own text; the
				// last flag stops a trailing separator at the end of the body.
				addNarrationParagraph(res, res.length(), (NarrationParagraph) p, i == paragraphs.size() - 1);
			} else if (p instanceof PoemParagraph) {
				addPoemParagraph(res, res.length(), (PoemParagraph) p, i == paragraphs.size() - 1);
			}
		}

		highlightKeyword(res);

		return res;
	}

	void addNarrationParagraph(SpannableStringBuilder sb, int initial_len, NarrationParagraph p, boolean last) {
		appendFormattedText(sb, p.content);
		if (!last) {
			sb.append("\n\n");
		}
	}

	/**
	 * Each line ends with one newline, and the extra newline after the last line produces the same
	 * blank line that narration gets from "\n\n". The leading-margin span runs from initial_len to
	 * the new end, so the whole poem, including its trailing newlines, gets the first-line and
	 * rest-line indents.
	 */
	void addPoemParagraph(SpannableStringBuilder sb, int initial_len, PoemParagraph p, boolean last) {
		List<String> lines = p.content;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			appendFormattedText(sb, line);
			if (!(last && i == lines.size() - 1)) {
				sb.append("\n");
			}
		}
		if (!last) {
			sb.append("\n");
		}
		sb.setSpan(new LeadingMarginSpan.Standard(getResources().getDimensionPixelOffset(R.dimen.padding_article_poem_first), getResources().getDimensionPixelOffset(R.dimen.padding_article_poem_rest)), initial_len, sb.length(), 0);
	}

	/**
	 * Builds one case-insensitive alternation from the query tokens, each quoted so that regex
	 * characters match literally. Tokens "grace" and "+love" give "(\Qgrace\E|\blove\b)" with love
	 * also quoted, so the plussed token matches only as a whole word. Each match gets a yellow
	 * background and black text. An empty keyword changes nothing.
	 */
	private void highlightKeyword(SpannableStringBuilder sb) {
		StringBuilder keywordRegex = new StringBuilder("");

		if (!keyword.equals("")) {
			String[] keywords = QueryTokenizer.tokenize(keyword);
			keywordRegex.append("(");
			for (String word: keywords) {
				// A separator is added before every token except the first, which is the only
				// point where the buffer still equals "(".
				if (!keywordRegex.toString().equals("(")) {
					keywordRegex.append("|");
				}
				if (QueryTokenizer.isPlussedToken(word)) {
					// plussed tokens match whole words only
					keywordRegex.append("\\b" + Pattern.quote(QueryTokenizer.tokenWithoutPlus(word)) + "\\b");
				} else {
					keywordRegex.append(Pattern.quote(word));
				}
			}
			keywordRegex.append(")");

			Matcher highlightMatcher = Pattern.compile(keywordRegex.toString(), Pattern.CASE_INSENSITIVE).matcher(sb);

			while (highlightMatcher.find()) {
				int posStart = highlightMatcher.start();
				int posEnd = highlightMatcher.end();

				sb.setSpan(new BackgroundColorSpan(0xffffff00), posStart, posEnd, 0);
				sb.setSpan(new ForegroundColorSpan(0xff000000), posStart, posEnd, 0);
			}
  		}
	}

	/**
	 * The three opening tags are matched by groups 1 to 3, and tags_close lists their closing tags
	 * in the same order, so the group number minus one indexes the right closing tag.
	 */
	static Matcher tags_open = Pattern.compile("<(?:(i)|(sc)|(a))>").matcher("");
	static String[] tags_close = new String[] {"</i>", "</sc>", "</a>"};

	/**
	 * Splits a string into alternating runs of lowercase ASCII letters (group 1) and everything
	 * else (group 2).
	 */
	static Matcher lowercase = Pattern.compile("(?:([a-z]+)|([^a-z]+))").matcher("");

	/**
	 * Copies content into sb while turning supported inline tags into spans. <i> text gets the
	 * italic font, <sc> text becomes small caps, and <a> text is copied plain, with the tags
	 * themselves removed. Text outside tags is appended unchanged.
	 */
	void appendFormattedText(SpannableStringBuilder sb, String content) {
		int pos = 0;

		tags_open.reset(content);
		while (tags_open.find(pos)) {
			final int posOpen = tags_open.start();
			sb.append(content.substring(pos, posOpen));

			final int kind;
			if (tags_open.group(1) != null) {
				kind = 0; // i
			} else if (tags_open.group(2) != null) {
				kind = 1; // sc
			} else {
				kind = 2; // a
			}

			final String tag_close = tags_close[kind];
			// Each opening tag is one character shorter than its closing tag, so posOpen + close
			// length − 1 is where the tagged text starts; for "<i>", "</i>" has length 4, which
			// gives offset 3.
			final int posClose = content.indexOf(tag_close, posOpen + tag_close.length() - 1);

			// A tag with no closing tag ends tag processing.
			if (posClose < 0) break;

			if (kind == 0) { // i
				int sb_len = sb.length();
				sb.append(content.substring(posOpen + tag_close.length() - 1, posClose));
				sb.setSpan(new FontSpan(FontManager.typeface("LibreBaskerville-Italic")), sb_len, sb.length(), 0);
			} else if (kind == 1) { // sc
				// smallcap
				String smallcapped = content.substring(posOpen + tag_close.length() - 1, posClose);
				// For "Lord", the run "L" is appended as it is and "ord" becomes "ORD" at 0.75
				// size, so the originally lowercase letters look like small capitals.
				lowercase.reset(smallcapped);
				while (lowercase.find()) {
					final String lower = lowercase.group(1);
					if (lower != null) {
						int sb_len = sb.length();
						sb.append(lower.toUpperCase(Locale.US));
						sb.setSpan(new RelativeSizeSpan(0.75f), sb_len, sb.length(), 0);
					} else {
						sb.append(lowercase.group(2));
					}
				}
			} else {
				sb.append(content.substring(posOpen + tag_close.length() - 1, posClose));
			}

			// Scanning resumes just after the closing tag, so nested or overlapping tags are not
			// parsed inside tagged text.
			pos = posClose + tag_close.length();
		}

		sb.append(content.substring(pos));
	}

	/**
	 * Expects month 1 to 12; for example 3 maps to index 2, "Mar".
	 */
	static CharSequence monthName(int month) {
		return new String[] {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
		}[month - 1];
	}
}
