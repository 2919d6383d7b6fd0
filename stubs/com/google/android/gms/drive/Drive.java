// Small working replacement for Google Drive (Google's servers can't be reached here): files are
// kept on the device, in the app's own storage under files/drive/<MIME type>/. The entry point.
package com.google.android.gms.drive;

public class Drive {
	public static final DriveApi DriveApi = new DriveApi();
}
