/*
 * Checks ArticleFragment.appendFormattedText on nested tags: an <sc> inside <i> is kept as literal
 * text, while a later top-level <sc> is applied and uppercases its content.
 */
package yuku.morneve.app.fr;

import android.text.SpannableStringBuilder;

import org.junit.Test;

import yuku.morneve.app.AppTest;

import static org.junit.Assert.assertEquals;

public class ArticleFragmentTest extends AppTest {
	@Test public void aTagInsideAnotherStaysTextAndTheScanGoesOnAfterTheOuterClose() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		new ArticleFragment().appendFormattedText(sb, "<i>the <sc>Lord</sc> is</i> near, <sc>Lord</sc>");
		assertEquals("the <sc>Lord</sc> is near, LORD", sb.toString());
	}
}
