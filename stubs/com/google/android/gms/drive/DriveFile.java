// Part of the Drive replacement that keeps files on the device (see Drive): one stored file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile {
	public static final int MODE_READ_ONLY = 268435456;

	public interface DownloadProgressListener {
		void onProgress(long bytesTransferred, long totalBytes);
	}

	private final File file;

	DriveFile(File file) {
		this.file = file;
	}

	/** Reads the whole file; the result's status fails when it can't be read. */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
		try {
			// The mode is never checked, and progress is reported once, complete, since the whole
			// file is read here rather than downloaded.
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (listener != null) listener.onProgress(bytes.length, bytes.length);
			return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(null), new DriveContents(bytes)));
		} catch (IOException e) {
			return new PendingResult<>(new DriveApi.DriveContentsResult(new Status("Cannot read " + file.getName() + ": " + e), null));
		}
	}
}
