/*
 * Singleton data access over the label database, where Label holds titles and Tag links article
 * numbers to label ids. Most public methods first turn a title into an id through getLabelId,
 * which returns -1 when the title is absent, and then read or change Tag rows. Inserts use
 * CONFLICT_IGNORE, so the unique indexes created by LabelDbHelper turn duplicate titles or
 * duplicate article/label pairs into no-ops.
 */
package yuku.morneve.app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import yuku.afw.storage.InternalDb;
import yuku.morneve.app.dialog.LabelDialog;
import yuku.morneve.app.model.Label;
import yuku.morneve.app.model.Tag;

public class LabelDb extends InternalDb {
	/**
	 * Holder class: the JVM initializes it, and so builds the single LabelDb, only on the first
	 * call to getInstance.
	 */
	private static class INSTANCE {
		static LabelDb instance = new LabelDb(LabelDbHelper.getInstance());
	}

	public static LabelDb getInstance() {
		return INSTANCE.instance;
	}

	private LabelDb(final LabelDbHelper helper) {
		super(helper);
	}

	/**
	 * Makes sure the label exists, then links it to the article. getLabelId is queried again after
	 * the insert so that the new id is used. For example, an unknown title gets -1, is inserted,
	 * and the re-query returns its new id (say 3). If getTagId(articleNum, 3) is then -1, the link
	 * is added. Because getLabelId returns an int, the private int overload of addTag is the one
	 * called.
	 */
	public void addLabel(String articleNum, String title) {
		//add labels to Label table
		if (getLabelId(title) == -1) {
			addLabel(title);
		}

		//add label id & article id
		if (getTagId(articleNum, getLabelId(title)) == -1) {
			addTag(articleNum, getLabelId(title));

		}
	}

	public ArrayList<String> getLabels() {
		ArrayList<String> label = new ArrayList<>();
		// Returns only the titles, sorted by title.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT title FROM Label order by title", null);
		while (c.moveToNext()) {
			label.add(c.getString(0));
		}
		c.close();
		return label;
	}

	public Label addLabel(String title) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		// When the title already exists, the insert is ignored. In that case getLabel returns null
		// if no row has the returned id.
		long _id = db.insertWithOnConflict("Label", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		return getLabel(_id);
	}

	/**
	 * Returns the label with the given id, or null when none matches; the cursor is closed in
	 * finally on both paths.
	 */
	private Label getLabel(long _id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM Label where _id=?", new String[]{String.valueOf(_id)});
		int col__id = c.getColumnIndexOrThrow("_id");
		int col_title = c.getColumnIndexOrThrow("title");

		try {
			if (c.moveToNext()) {
				Label label = new Label();
				label._id = c.getLong(col__id);
				label.title = c.getString(col_title);
				return label;
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Int-id overload, used by addLabel(String, String). A pair that is already linked is silently
	 * skipped because of the unique index on (article_num, label_id).
	 */
	private void addTag(String articleNum, int labelId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("article_num", articleNum);
		cv.put("label_id", labelId);
		db.insertWithOnConflict("Tag", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Long-id overload with the same insert; it is the one chosen when the caller holds a long id
	 * such as Label._id.
	 */
	public void addTag(String article_num, long label_id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("article_num", article_num);
		cv.put("label_id", label_id);
		db.insertWithOnConflict("Tag", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Deletes only the one link between this article and this label; nothing happens if that link
	 * does not exist.
	 */
	public void removeTag(String articleNum, int labelId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		db.delete("Tag", "article_num=? and label_id=?", new String[]{articleNum, Integer.toString(labelId)});
	}

	/**
	 * Links are deleted before the label row so no Tag rows are left pointing at it. For an
	 * unknown title the id is -1, which matches no autoincrement id, so both deletes remove
	 * nothing.
	 */
	public void removeLabel(String title) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int labelId = getLabelId(title);
		db.delete("Tag", "label_id=?", new String[]{Integer.toString(labelId)});
		db.delete("Label", "_id=?", new String[]{Integer.toString(labelId)});
	}

	/**
	 * The unique index on title means at most one row matches. The result is -1 when none does.
	 */
	public int getLabelId(String title) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int label_id = -1;
		String sql = "SELECT _id FROM Label WHERE title=?";
		Cursor c = db.rawQuery(sql, new String[]{title});
		if (c.moveToNext()) {
			label_id = c.getInt(0);
		}
		c.close();
		return label_id;
	}

	/**
	 * Returns -1 when the article and label are not linked.
	 */
	public int getTagId(String articleNum, int labelId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int tag_id = -1;
		String sql = "SELECT _id FROM Tag WHERE article_num=? AND label_id=?";
		Cursor c = db.rawQuery(sql, new String[]{articleNum, "" + labelId});
		if (c.moveToNext()) {
			tag_id = c.getInt(0);
		}
		c.close();
		return tag_id;
	}

	public List<LabelDialog.Item> getItems(String articleNum) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// The LEFT JOIN keeps every label and pairs it with this article's tag row, or with NULLs
		// when the article lacks that label. For example, with labels A (id 1) and B (id 2) and
		// the article tagged only with B, A comes back unchecked and B checked.
		String sql = "SELECT Label._id AS label_id, Label.title, A._id AS tag_id FROM Label LEFT JOIN (SELECT * FROM Tag WHERE Tag.article_num = ?) AS A ON A.label_id=Label._id";
		Cursor c = db.rawQuery(sql, new String[]{articleNum});
		List<LabelDialog.Item> items = new ArrayList<>();
		while (c.moveToNext()) {
			LabelDialog.Item item = new LabelDialog.Item();
			item._id = c.getLong(0);
			item.label = c.getString(1);
			item.checked = !c.isNull(2);
			items.add(item);
		}
		c.close();
		return items;
	}

	/**
	 * An unknown title resolves to -1, so the query matches nothing and the list is empty.
	 */
	public List<String> getAllArticles(String title) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int labelId = getLabelId(title);

		String sql = "SELECT article_num FROM Tag WHERE label_id=?";
		List<String> articles = new ArrayList<>();
		Cursor c = db.rawQuery(sql, new String[]{"" + labelId});
		while (c.moveToNext()) {
			articles.add(c.getString(0));
		}
		c.close();
		return articles;
	}

	/**
	 * Full dump of the Label table as Label objects, ordered by title.
	 */
	public List<Label> listAllLabels() {
		List<Label> res = new ArrayList<>();
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM Label order by title", null);
		int col__id = c.getColumnIndexOrThrow("_id");
		int col_title = c.getColumnIndexOrThrow("title");

		while (c.moveToNext()) {
			Label label = new Label();
			label._id = c.getLong(col__id);
			label.title = c.getString(col_title);
			res.add(label);
		}
		c.close();
		return res;
	}

	/**
	 * Full dump of the Tag table as Tag objects, ordered by id.
	 */
	public List<Tag> listAllTags() {
		List<Tag> res = new ArrayList<>();
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM Tag order by _id", null);
		int col__id = c.getColumnIndexOrThrow("_id");
		int col_article_num = c.getColumnIndexOrThrow("article_num");
		int col_label_id = c.getColumnIndexOrThrow("label_id");

		while (c.moveToNext()) {
			Tag tag = new Tag();
			tag._id = c.getLong(col__id);
			tag.article_num = c.getString(col_article_num);
			tag.label_id = c.getLong(col_label_id);
			res.add(tag);
		}
		c.close();
		return res;
	}
}
