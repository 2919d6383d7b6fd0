/*
 * Singleton helper for the database named "label". It creates the Label and Tag tables inside one
 * transaction, plus unique indexes on Label.title and on Tag(article_num, label_id); LabelDb's
 * ignore-on-conflict inserts depend on these indexes to skip duplicates.
 */
package yuku.morneve.app.storage;

import android.database.sqlite.SQLiteDatabase;

import yuku.afw.storage.InternalDbHelper;

public class LabelDbHelper extends InternalDbHelper {

	private static class INSTANCE {
		static LabelDbHelper instance = new LabelDbHelper();
	}
	
	public static LabelDbHelper getInstance() {
		return INSTANCE.instance;
	}

	private LabelDbHelper() {
		super("label");
	}

	@Override public void createTables(SQLiteDatabase db) {
		db.beginTransaction();
		db.execSQL("CREATE TABLE Label (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
		db.execSQL("CREATE TABLE Tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, article_num TEXT, label_id INTEGER)");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override public void createIndexes(SQLiteDatabase db) {
		db.execSQL("create unique index if not exists index_Label_1 on Label(title)");
		db.execSQL("create unique index if not exists index_Tag_1 on Tag(article_num, label_id)");
	}

	/**
	 * An upgrade only recreates the indexes; "if not exists" makes repeating this harmless.
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createIndexes(db);
	}

}
