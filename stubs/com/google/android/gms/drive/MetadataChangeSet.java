// Part of the Drive replacement that keeps files on the device (see Drive): a new file's title and
// MIME type.
package com.google.android.gms.drive;

public class MetadataChangeSet {
	private final String title;
	private final String mimeType;

	MetadataChangeSet(String title, String mimeType) {
		this.title = title;
		this.mimeType = mimeType;
	}

	public String getTitle() {
		return title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public static class Builder {
		private String title;
		private String mimeType;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(title, mimeType);
		}
	}
}
