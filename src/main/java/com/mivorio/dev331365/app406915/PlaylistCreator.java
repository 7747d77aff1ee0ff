/*
 * Parcelable creator that rebuilds a Playlist from a Parcel and makes Playlist arrays of the
 * requested size.
 */
package com.mivorio.dev331365.app406915;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel in) {
		return new Playlist(in);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Playlist[size];
	}
	
}
