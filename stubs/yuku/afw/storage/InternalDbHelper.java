// Working replacement, written for this project, for the InternalDbHelper class of the maker's
// yuku.afw library (not served by any registry): an SQLiteOpenHelper whose first creation makes the
// tables then the indexes. The database version is the app's version code, so onUpgrade runs when
// the app's version rises.
package yuku.afw.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import yuku.afw.App;

public abstract class InternalDbHelper extends SQLiteOpenHelper {
	public InternalDbHelper(String name) {
		super(App.context, name, null, App.getVersionCode());
	}

	@Override public void onCreate(SQLiteDatabase db) {
		createTables(db);
		createIndexes(db);
	}

	public abstract void createTables(SQLiteDatabase db);

	public abstract void createIndexes(SQLiteDatabase db);
}
