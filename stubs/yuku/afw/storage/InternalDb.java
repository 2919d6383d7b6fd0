// Working replacement, written for this project, for the InternalDb class of the maker's yuku.afw
// library (not served by any registry): holds the helper through which a database is opened.
package yuku.afw.storage;

public class InternalDb {
	protected final InternalDbHelper helper;

	public InternalDb(InternalDbHelper helper) {
		this.helper = helper;
	}
}
