/*
 * Tests labels through the UI: the LabelDialog on the main screen, its change callbacks to a
 * parent fragment, and LabelActivity's per-label article lists. LabelDb keys an article by month
 * and day digits followed by the time number. For example, 03151 is March 15 morning, which
 * position(3, 15, 1) and the array {3, 15, 1} both address. Labels left behind are removed after
 * each test by AppTest.
 */
package yuku.morneve.app;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import yuku.morneve.app.ac.ArticleActivity;
import yuku.morneve.app.ac.LabelActivity;
import yuku.morneve.app.ac.MainActivity;
import yuku.morneve.app.dialog.LabelDialog;
import yuku.morneve.app.storage.LabelDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LabelTest extends AppTest {
	static ListView labelList(MainActivity activity) {
		// MainActivity shows the dialog under the tag "LabelDialog" in its own fragment manager.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LabelDialog");
		return dialog.getDialog().findViewById(R.id.list);
	}

	static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so the text reflects the current
		// data.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/**
	 * Presses the positive button of the most recent dialog, then idles so the resulting changes
	 * reach the list.
	 */
	static void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test public void labelDialogAddsTogglesAndRemovesLabels() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pager(activity).setCurrentItem(position(3, 15, 1));
		idle();
		shadowOf(activity).clickMenuItem(R.id.menuAddLabel);
		idle();
		ListView list = labelList(activity);
		// With no labels, the list holds only the row for creating a new label.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("New label…", row(list, 0));

		// Clicking that row opens the name entry dialog. After a label exists, the new-label row
		// follows the labels.
		list.performItemClick(null, 0, 0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtLabel)).setText("Favourites");
		clickPositive();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Favourites", row(list, 0));
		List<LabelDialog.Item> items = LabelDb.getInstance().getItems("03151");
		// A newly created label is already checked for the article in view.
		assertTrue(items.get(0).checked);

		// Clicking a label's row toggles it for the current article, as the two clicks below show.
		list.performItemClick(null, 0, 0);
		assertFalse(LabelDb.getInstance().getItems("03151").get(0).checked);
		list.performItemClick(null, 0, 0);
		assertTrue(LabelDb.getInstance().getItems("03151").get(0).checked);

		// a long press on a label offers its removal
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Confirming removes the label together with all its articles and leaves only the
		// new-label row.
		clickPositive();
		assertEquals(0, LabelDb.getInstance().getLabels().size());
		assertEquals(0, LabelDb.getInstance().getAllArticles("Favourites").size());
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * Counts onLabelsModify calls. The dialog is shown through this fragment's child fragment
	 * manager, which makes it the dialog's parent fragment.
	 */
	public static class LabelsParent extends Fragment implements LabelDialog.OnLabelsModify {
		int modified;

		@Override public void onLabelsModify() {
			modified++;
		}
	}

	@Test public void labelDialogTellsItsParentOfEachChange() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LabelsParent parent = new LabelsParent();
		activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();
		// The int array gives month, day and time, here March 15 morning.
		LabelDialog.getLabelDialog(new int[] {3, 15, 1}).show(parent.getChildFragmentManager(), "LabelDialog");
		idle();
		ListView list = ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag("LabelDialog")).getDialog().findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtLabel)).setText("Favourites");
		clickPositive();
		list.performItemClick(null, 0, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		clickPositive();
		// Three changes are counted: creating the label, toggling it off, and removing it.
		assertEquals(3, parent.modified);
	}

	@Test public void labelScreenListsTheArticlesOfALabelAndOpensThem() {
		LabelDb.getInstance().addLabel("03151", "Favourites");
		LabelDb.getInstance().addLabel("12312", "Favourites");
		// Advent holds only January 1 evening; Favourites holds two articles.
		LabelDb.getInstance().addLabel("01012", "Advent");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuShowLabels);
		LabelActivity activity = Robolectric.buildActivity(LabelActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		// labels in title order: Advent first
		ListView list = activity.findViewById(R.id.lsArticles);
		assertEquals(1, list.getAdapter().getCount());
		// Navigation index 1 selects Favourites, the second label in title order.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		list = activity.findViewById(R.id.lsArticles);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		TextView date = adapter.getView(0, null, list).findViewById(R.id.txtDateSnippet);
		TextView verse = adapter.getView(0, null, list).findViewById(R.id.txtVerseSnippet);
		// The date line spells the month and the time of day. The verse line joins the first
		// verse's reference and text with a dash.
		assertEquals("March 15, Morning", date.getText().toString());
		assertTrue(verse.getText().toString().matches("\\w+ \\d+:\\d+ — Placeholder verse 1 for the morning of March 15.*"));
		assertEquals("December 31, Evening", ((TextView) adapter.getView(1, null, list).findViewById(R.id.txtDateSnippet)).getText().toString());

		// Row 1 is December 31 evening. Its click starts ArticleActivity, whose title is the
		// label's name.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		idle();
		assertEquals("Favourites", article.getSupportActionBar().getTitle());
		TextView month = article.findViewById(R.id.tDateMonth);
		assertEquals("Dec", month.getText().toString());
		shadowOf(article).clickMenuItem(R.id.menuShare);
		// Shared text starts with the time of day and the short date, followed by a blank line.
		assertTrue(sharedText(article).startsWith("Evening, Dec 31\n\n"));
	}

	@Test public void labelScreenWithoutLabelsShowsAMessage() {
		LabelActivity activity = Robolectric.buildActivity(LabelActivity.class).setup().get();
		// Without labels, the screen's content is a single message view instead of the list.
		TextView message = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(activity.getString(R.string.label_not_added), message.getText().toString());
	}
}
