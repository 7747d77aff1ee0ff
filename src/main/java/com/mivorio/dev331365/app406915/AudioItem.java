/*
 * Holds one playlist track and moves it through a Parcel and a JSONObject. uri, title, description
 * and type are fixed at construction, while album, artist, year and imageUrl are set only by the
 * two readers. The type decides what may be done with the track: assets are never shared, and only
 * REMOTE tracks may be cached.
 */
package com.mivorio.dev331365.app406915;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

// One track of a playlist: its URI (a URL, or a file name in the playlist's asset folder) and what is known about it.
public final class AudioItem implements Parcelable {
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The read order has to match writeToParcel: uri, title, description, the type's name,
			// then album, artist, year and imageUrl; valueOf throws for a name the enum lacks.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.imageUrl = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.STREAM);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	private String album;
	private String artist;
	private String year;
	private String imageUrl;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	AudioItem(JSONObject o) {
		// A null fallback keeps an absent key null rather than "". A missing type, however, gives
		// optString's "", and valueOf then throws IllegalArgumentException.
		this(o.optString("uri", null), o.optString("title", null), o.optString("description", null), TrackType.valueOf(o.optString("type")));
		album = o.optString("album", null);
		artist = o.optString("artist", null);
		year = o.optString("year", null);
		imageUrl = o.optString("imageUrl", null);
	}

	// The "no item" value: it is the same item as no real one.
	static AudioItem empty() {
		return EMPTY;
	}

	JSONObject toJson() throws JSONException {
		// put with a null value removes the key, so an unset field is left out of the JSON and
		// read back as null by the JSON constructor.
		return new JSONObject().put("uri", uri).put("title", title).put("description", description).put("type", type.name())
				.put("album", album).put("artist", artist).put("year", year).put("imageUrl", imageUrl);
	}

	boolean isSameItem(AudioItem other) {
		// Only uri and title count, and TextUtils.equals takes two nulls as equal, so empty()
		// matches any item whose uri and title are both null.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getAlbum() {
		return album;
	}

	String getArtist() {
		return artist;
	}

	String getYear() {
		return year;
	}

	String getImageUrl() {
		return imageUrl;
	}

	TrackType getTrackType() {
		return type;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	// Only a file at a URL can be downloaded into the audio cache.
	boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	boolean hasShareableUri() {
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(imageUrl);
	}
}
