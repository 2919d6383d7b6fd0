// Part of the Drive replacement that keeps files on the device (see Drive): the bytes of a file,
// read from it when opened, or written for a new one.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
	private final byte[] read;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();

	DriveContents(byte[] read) {
		this.read = read;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(read);
	}

	/**
	 * Kept in memory until CreateFileActivityBuilder.build stores it, not written to a file as in
	 * Drive.
	 */
	public OutputStream getOutputStream() {
		return written;
	}

	/** The bytes are held in memory, so closing the contents releases nothing more. */
	public void discard(GoogleApiClient client) {
	}

	byte[] written() {
		return written.toByteArray();
	}
}
