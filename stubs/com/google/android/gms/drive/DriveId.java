// Part of the Drive replacement that keeps files on the device (see Drive): a file's path under the
// app's files/drive folder, parcelable as an activity result carries it.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
	private final String resourceId;

	public DriveId(String resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Returns the string it was built with, where the Play services DriveId may return null before
	 * upload.
	 */
	public String getResourceId() {
		return resourceId;
	}

	@Override public String toString() {
		return "DriveId:" + resourceId;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(resourceId);
	}

	public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
		@Override public DriveId createFromParcel(Parcel source) {
			return new DriveId(source.readString());
		}

		@Override public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
