// Part of the Drive replacement that keeps files on the device (see Drive). Drive's own two
// screens are not rebuilt: the IntentSender of each starts an intent that carries what the screen
// would answer, so that whoever plays that screen can hand the answer back to onActivityResult.
// The create-file screen's intent holds the stored file's DriveId under response_drive_id; the
// picker's holds the DriveIds of the stored files of the asked MIME types under drive_ids.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DriveApi {
	public static final String ACTION_CREATE_FILE = "com.google.android.gms.drive.CREATE_FILE";
	public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.OPEN_FILE";
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";
	public static final String EXTRA_DRIVE_IDS = "drive_ids";

	static File root(GoogleApiClient client) {
		return new File(client.getContext().getFilesDir(), "drive");
	}

	static IntentSender intentSender(GoogleApiClient client, Intent intent) {
		return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		// Returns empty contents with nothing to read at once, instead of obtaining them from Play
		// services.
		return new PendingResult<>(new DriveContentsResult(new Status(null), new DriveContents(null)));
	}

	public CreateFileActivityBuilder newCreateFileActivityBuilder() {
		return new CreateFileActivityBuilder();
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}

	public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
		return new DriveFile(new File(root(client), driveId.getResourceId()));
	}

	public static class DriveContentsResult implements Result {
		private final Status status;
		private final DriveContents driveContents;

		DriveContentsResult(Status status, DriveContents driveContents) {
			this.status = status;
			this.driveContents = driveContents;
		}

		@Override public Status getStatus() {
			return status;
		}

		public DriveContents getDriveContents() {
			return driveContents;
		}
	}

	/** Stores the file when built, as Drive's create-file screen would on OK. */
	public static class CreateFileActivityBuilder {
		private MetadataChangeSet metadata;
		private DriveContents contents;

		public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
			this.metadata = metadata;
			return this;
		}

		public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
			this.contents = contents;
			return this;
		}

		public IntentSender build(GoogleApiClient client) {
			File dir = new File(root(client), metadata.getMimeType());
			dir.mkdirs();
			String[] existing = dir.list();
			// Files take a running number from the folder's entry count, so a third file titled
			// Notes becomes "3 Notes" and equal titles never overwrite each other.
			String name = (existing == null ? 1 : existing.length + 1) + " " + metadata.getTitle();
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				out.write(contents.written());
			} catch (IOException e) {
				throw new IllegalStateException("cannot store " + name, e);
			}
			Intent intent = new Intent(ACTION_CREATE_FILE);
			intent.putExtra(EXTRA_RESPONSE_DRIVE_ID, new DriveId(metadata.getMimeType() + "/" + name));
			return intentSender(client, intent);
		}
	}

	/** Lists the stored files of the asked MIME types, for whoever plays Drive's picker. */
	public static class OpenFileActivityBuilder {
		private String[] mimeTypes = new String[0];
		private String title;

		public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
			this.mimeTypes = mimeTypes;
			return this;
		}

		public OpenFileActivityBuilder setActivityTitle(String title) {
			this.title = title;
			return this;
		}

		public IntentSender build(GoogleApiClient client) {
			ArrayList<DriveId> ids = new ArrayList<>();
			for (String mimeType : mimeTypes) {
				// Lists only files already stored under each MIME type's folder; a type with no
				// folder adds nothing.
				String[] names = new File(root(client), mimeType).list();
				if (names == null) continue;
				for (String name : names) {
					ids.add(new DriveId(mimeType + "/" + name));
				}
			}
			Intent intent = new Intent(ACTION_OPEN_FILE);
			intent.putExtra(Intent.EXTRA_TITLE, title);
			intent.putParcelableArrayListExtra(EXTRA_DRIVE_IDS, ids);
			return intentSender(client, intent);
		}
	}
}
