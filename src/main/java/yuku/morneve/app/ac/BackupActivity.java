/*
 * Backs up and restores the user's labels and tags through Google Drive, using the mClient
 * connection held by the base class. Backup serializes every label and tag from LabelDb to
 * pretty-printed JSON, writes it into new Drive contents, and opens the Drive create-file screen;
 * the REQUEST_CODE_CREATOR result only confirms success. Restore opens the Drive file picker
 * filtered to the backup MIME type. The REQUEST_CODE_OPENER result passes the picked DriveId to
 * openBackupFile, which downloads the file on a background task, decodes it as UTF-8, and merges
 * it into the database through restoreFromBackupFileContents.
 */
package yuku.morneve.app.ac;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import yuku.afw.V;
import yuku.morneve.app.App;
import yuku.morneve.app.R;
import yuku.morneve.app.model.Label;
import yuku.morneve.app.model.Tag;
import yuku.morneve.app.storage.LabelDb;

public class BackupActivity extends BaseBackupActivity {
	public static final String TAG = BackupActivity.class.getSimpleName();

	/**
	 * The request codes tell apart the create-file and open-file screens when their results come
	 * back in onActivityResult.
	 */
	private static final int REQUEST_CODE_CREATOR = 1;
	private static final int REQUEST_CODE_OPENER = 2;
	
	public static Intent createIntent() {
		return new Intent(App.context, BackupActivity.class);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_backup);
		
		V.get(this, R.id.bBackup).setOnClickListener(bBackup_click);
		V.get(this, R.id.bRestore).setOnClickListener(bRestore_click);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CREATOR:
			if (resultCode == RESULT_OK) {
				// Both Drive screens return the chosen file's DriveId in the "response_drive_id"
				// extra.
				DriveId driveId = data.getParcelableExtra("response_drive_id");
				Log.d(TAG, "@@onActivityResult driveId=" + driveId);
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage("Backup successful.")
				.setPositiveButton(R.string.ok, null)
				.show();
			}
			break;
		case REQUEST_CODE_OPENER:
			if (resultCode == RESULT_OK) {
				DriveId driveId = data.getParcelableExtra("response_drive_id");
				openBackupFile(driveId);
			}
			break;
		default:
			// Any other request code goes to the base class, which can use it for its own
			// connection handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows a non-cancelable progress dialog, opens the file read-only on a background thread,
	 * then reports the outcome in a dialog.
	 */
	private void openBackupFile(final DriveId driveId) {
		final ProgressDialog pd = ProgressDialog.show(this, null, "Loading…", true, false);
		
		// Progress values are pairs of (bytes transferred, total bytes), so the message reads, for
		// example, "Loading 2048/8192…".
		new AsyncTask<DriveId, Long, DriveApi.DriveContentsResult>() {
			@Override
			protected void onProgressUpdate(final Long... values) {
				pd.setMessage("Loading " + values[0] + "/" + values[1] + "…");
			}
			
			@Override
			protected DriveApi.DriveContentsResult doInBackground(final DriveId... params) {
				// await() blocks until the download finishes, which is why this runs in
				// doInBackground rather than on the UI thread.
				return Drive.DriveApi.getFile(mClient, params[0])
						.open(mClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
							@Override
							public void onProgress(final long bytesTransferred, final long totalBytes) {
								publishProgress(bytesTransferred, totalBytes);
							}
						})
						.await();
			}
			
			@Override
			protected void onPostExecute(final DriveApi.DriveContentsResult contentsResult) {
				// The dialog is dismissed before any result dialog is shown, whatever the status.
				pd.dismiss();
				if (contentsResult.getStatus().isSuccess()) {
					try {
						final String s = inputStreamUtf8ToString(contentsResult.getDriveContents().getInputStream());
						if (TextUtils.isEmpty(s)) {
							new android.support.v7.app.AlertDialog.Builder(BackupActivity.this)
							.setMessage("Empty file")
							.setPositiveButton(R.string.ok, null)
							.show();
						} else {
							// A false result here means Gson produced no object from the text.
							if (restoreFromBackupFileContents(s)) {
								new android.support.v7.app.AlertDialog.Builder(BackupActivity.this)
								.setMessage("Restore successful!")
								.setPositiveButton(R.string.ok, null)
								.show();
							} else {
								new android.support.v7.app.AlertDialog.Builder(BackupActivity.this)
								.setMessage("Cannot restore, file not recognized")
								.setPositiveButton(R.string.ok, null)
								.show();
							}
						}
					} catch (IOException e) {
						Log.d(TAG, "Reading drive file", e);
						new android.support.v7.app.AlertDialog.Builder(BackupActivity.this)
						.setMessage("Error reading file: " + e.getMessage())
						.setPositiveButton(R.string.ok, null)
						.show();
					} finally {
						// The downloaded contents are discarded whether parsing succeeded or
						// threw, so they are released after being read once.
						contentsResult.getDriveContents().discard(mClient);
					}
				} else {
					Log.d(TAG, "Opening drive file status: " + contentsResult.getStatus().getStatusMessage());
					new android.support.v7.app.AlertDialog.Builder(BackupActivity.this)
					.setMessage("Error opening file: " + contentsResult.getStatus().getStatusMessage())
					.setPositiveButton(R.string.ok, null)
					.show();
				}
			}
		}.execute(driveId);
	}

	/**
	 * The backup flow only starts while the Drive client is connected; otherwise the click does
	 * nothing. If creating the contents fails, the callback returns without a message.
	 */
	View.OnClickListener bBackup_click = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (mClient.isConnected()) {
				Drive.DriveApi.newDriveContents(mClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
					@Override
					public void onResult(final DriveApi.DriveContentsResult result) {
						if (!result.getStatus().isSuccess()) return;
						MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
							.setTitle("Morning & Evening Backup")
							.setMimeType("vnd.yuku.morneve/backup")
							.build();
						
						DriveContents contents = result.getDriveContents();
						OutputStream os = contents.getOutputStream();
						try {
							// The JSON is encoded as UTF-8, matching the decoding used on restore.
							// The stream is closed before the contents are handed to the
							// create-file screen.
							os.write(getBackupFileContents().getBytes("utf-8"));
							os.close();
							
							IntentSender intentSender = Drive.DriveApi.newCreateFileActivityBuilder()
								.setInitialMetadata(metadataChangeSet)
								.setInitialDriveContents(contents)
								.build(mClient);
							// The user chooses the folder and name in the Drive screen, and the
							// outcome returns through REQUEST_CODE_CREATOR.
							startIntentSenderForResult(intentSender, REQUEST_CODE_CREATOR, null, 0, 0, 0);
						} catch (IOException | IntentSender.SendIntentException e) {
							Log.w(TAG, "Unable to send intent", e);
						}
					}
				});
			}
		}
	};
	
	View.OnClickListener bRestore_click = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (mClient.isConnected()) {
				// The picker is filtered to the same MIME type set when the backup was created, so
				// only backup files can be chosen.
				IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
					.setMimeType(new String[] {"vnd.yuku.morneve/backup"})
					.setActivityTitle("Open existing backup")
					.build(mClient);
				
				try {
					startIntentSenderForResult(intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					Log.w(TAG, "Unable to send intent", e);
				}
			}
		}
	};

	/**
	 * Gson maps this shape to and from a JSON object with a "labels" array and a "tags" array.
	 */
	static class BackupFileContents {
		public List<Label> labels;
		public List<Tag> tags;
	}
	
	String getBackupFileContents() {
		final BackupFileContents res = new BackupFileContents();
		LabelDb db = LabelDb.getInstance();
		res.labels = db.listAllLabels();
		res.tags = db.listAllTags();
		return new GsonBuilder().setPrettyPrinting().create().toJson(res);
	}
	
	/** Restores labels and tags from the contents of a backup file. */
	boolean restoreFromBackupFileContents(final String s) {
		// Gson returns null for text such as the JSON literal null, and that case is reported as
		// an unrecognized file.
		BackupFileContents contents = new Gson().fromJson(s, BackupFileContents.class);
		if (contents == null) return false;
		
		final LabelDb db = LabelDb.getInstance();
		
		// populate labels
		
		LongSparseArray<Long> fileToDbLabelId = new LongSparseArray<>(); {
			for (Label fileLabel : contents.labels) {
				long dbLabelId = db.getLabelId(fileLabel.title);
				if (dbLabelId != -1) {
					// the label exists locally
					fileToDbLabelId.put(fileLabel._id, dbLabelId);
					Log.d(TAG, "fileToDbLabelId: " + fileLabel._id + " -> " + dbLabelId);
				} else {
					Label dbLabel = db.addLabel(fileLabel.title);
					fileToDbLabelId.put(fileLabel._id, dbLabel._id);
					Log.d(TAG, "fileToDbLabelId: " + fileLabel._id + " -> " + dbLabel._id);
				}
			}
		}
		
		// populate tags
		
		for (Tag fileTag : contents.tags) {
			// Each tag is stored under the local label id looked up through the map. A file tag
			// with label_id 5 is saved against label 12 in the example above.
			db.addTag(fileTag.article_num, fileToDbLabelId.get(fileTag.label_id));
			Log.d(TAG, "addTag: " + fileTag.article_num + " -> " + fileTag.label_id);
		}
		
		return true;
	}


	public static String inputStreamUtf8ToString(final InputStream input) throws IOException {
		return inputStreamToString(input, "utf-8");
	}
	
	/**
	 * Bytes are collected in 1024-byte chunks until read returns a negative count, which marks the
	 * end of the stream. They are decoded only once at the end, so a multibyte character split
	 * across two chunks still decodes correctly.
	 */
	public static String inputStreamToString(final InputStream input, final String encoding) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (true) {
			int bytes_read = input.read(buf);
			if (bytes_read < 0) {
				break;
			}
			baos.write(buf, 0, bytes_read);
		}
		return new String(baos.toByteArray(), encoding);
	}
}
