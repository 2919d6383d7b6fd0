/*
 * Checks how ArticleActivity renders one article. The tests cover the date views and badge for
 * each time of day, the verse panel's views and underlined reference, and the body's fonts and
 * spans once its markup has become styling. Each test opens the activity directly through
 * createIntent, passing a month-day string and a time number, 1 for morning and 2 for evening.
 */
package yuku.morneve.app;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import yuku.morneve.app.ac.ArticleActivity;
import yuku.morneve.app.util.FontManager;
import yuku.morneve.app.util.FontSpan;
import yuku.morneve.app.widget.DateTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class ArticleTest extends AppTest {
	static ArticleActivity open(String mmdd, int time) {
		ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, ArticleActivity.createIntent(mmdd, time, "")).setup().get();
		// Drains posted work so the views are filled before any assertion runs.
		idle();
		return activity;
	}

	static String spanned(Spanned text, Object span) {
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	static int badge(ArticleActivity activity) {
		BitmapDrawable background = (BitmapDrawable) activity.findViewById(R.id.timeBadge).getBackground();
		// Robolectric records the resource id a bitmap was decoded from, so the badge can be
		// compared with a drawable id.
		return shadowOf(background.getBitmap()).getCreatedFromResId();
	}

	@Test public void articleShowsDateBadgeVersesAndFormattedBody() {
		ArticleActivity activity = open("0119", 2);
		DateTextView month = activity.findViewById(R.id.tDateMonth);
		DateTextView day = activity.findViewById(R.id.tDateDay);
		assertEquals("Jan", month.getText().toString());
		assertEquals("19", day.getText().toString());
		// January 19 evening colours the day number with the evening colour and shows the evening
		// badge.
		assertEquals(activity.getResources().getColor(R.color.evening), day.getCurrentTextColor());
		assertEquals(R.drawable.badge_evening, badge(activity));

		ViewGroup verses = activity.findViewById(R.id.panelVerses);
		// One verse yields two children, its snippet and its reference; the two verses in the next
		// test give four.
		assertEquals(2, verses.getChildCount());
		Spanned reference = (Spanned) ((TextView) activity.findViewById(R.id.tVerseReference)).getText();
		UnderlineSpan underline = reference.getSpans(0, reference.length(), UnderlineSpan.class)[0];
		// The underline runs from the reference's third character to its end, leaving the first
		// two characters plain.
		assertEquals(reference.toString().substring(2), spanned(reference, underline));

		TextView tBody = activity.findViewById(R.id.tBody);
		// The body's default typeface is Merriweather, and italic markup overrides it through
		// FontSpan.
		assertSame(FontManager.typeface("Merriweather"), tBody.getTypeface());
		Spanned body = (Spanned) tBody.getText();
		FontSpan[] italics = body.getSpans(0, body.length(), FontSpan.class);
		assertEquals("slowly", spanned(body, italics[0]));
		assertEquals("at rest", spanned(body, italics[1]));
		TextPaint paint = new TextPaint();
		italics[0].updateDrawState(paint);
		// assertSame holds only because FontManager returns its cached object for the same name.
		assertSame(FontManager.typeface("LibreBaskerville-Italic"), paint.getTypeface());
		// <sc>Lord</sc>: the capital stays, the rest is upper case and smaller
		assertEquals("ORD", spanned(body, body.getSpans(0, body.length(), RelativeSizeSpan.class)[0]));
		// No markup character is left in the shown text once the tags have become spans.
		assertEquals(-1, body.toString().indexOf('<'));
		LeadingMarginSpan poem = body.getSpans(0, body.length(), LeadingMarginSpan.class)[0];
		// The poem's margin span starts at the poem's first line and ends with its trailing
		// newline.
		assertEquals("A line of ", spanned(body, poem).substring(0, 10));
		assertEquals('\n', spanned(body, poem).charAt(spanned(body, poem).length() - 1));
	}

	@Test public void secondVerseGetsItsOwnViewsAndMorningItsColours() {
		ArticleActivity activity = open("0129", 2);
		ViewGroup verses = activity.findViewById(R.id.panelVerses);
		assertEquals(4, verses.getChildCount());
		// Child 2 is the second verse's snippet. Its top margin separates it from the first
		// verse's reference above.
		assertEquals("Placeholder verse 2 for the evening of January 29, a word of light. The LORD is near.", ((TextView) verses.getChildAt(2)).getText().toString());
		assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.padding_article_inter_small), ((ViewGroup.MarginLayoutParams) verses.getChildAt(2).getLayoutParams()).topMargin);

		// February 29 exists in the page layout, and a morning page uses the morning colour and
		// badge.
		activity = open("0229", 1);
		assertEquals(activity.getResources().getColor(R.color.morning), ((TextView) activity.findViewById(R.id.tDateMonth)).getCurrentTextColor());
		assertEquals(R.drawable.badge_morning, badge(activity));
	}
}
