/*
 * Holds a screen's tracks and playback position, and moves that position through the list. Its
 * fields are package-visible, so PlaylistExpander fills them in directly while it builds. The
 * whole object travels as one JSON document: toJson writes it and read restores it. The Parcel
 * form and the saved-file form both carry that JSON string, so the key names on the two sides must
 * stay matched.
 */
package com.mivorio.dev331365.app406915;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// The tracks of a screen, with the current one, how the next is chosen, and the player's state on it.
// Its id is the playlist's base name ("Folder/name"): its folder holds the playlist's asset tracks.
public final class Playlist implements Parcelable {
	/**
	 * Android looks up this field by name to rebuild a parcelled playlist.
	 */
	public static final Parcelable.Creator CREATOR = new PlaylistCreator();
	/**
	 * Shared by every playlist, and only shuffle draws from it.
	 */
	private static final Random random = new Random();

	String id;
	String title;
	String description;
	String owner;
	String artwork;
	String author;
	String options;
	String settings;
	/**
	 * toJson does not write this field and read does not restore it, so it is null after a parcel
	 * or file round trip.
	 */
	PlaylistLoadMode loadMode;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * -1 means there is no current track, and move treats any out-of-range index as a fresh start.
	 */
	int currentIndex = -1;
	List<AudioItem> items = new ArrayList<AudioItem>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	Playlist(JSONObject o) throws JSONException {
		read(o);
	}

	Playlist(Parcel in) {
		try {
			// The whole state is the single string that writeToParcel wrote.
			read(new JSONObject(in.readString()));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Text fields fall back to null when absent. A missing mode, state, index or items key throws
	 * JSONException, and an unknown enum name throws IllegalArgumentException from valueOf. Tracks
	 * are appended to items, which starts empty.
	 */
	private void read(JSONObject o) throws JSONException {
		id = o.optString("id", null);
		title = o.optString("title", null);
		description = o.optString("description", null);
		owner = o.optString("owner", null);
		artwork = o.optString("artwork", null);
		author = o.optString("author", null);
		options = o.optString("options", null);
		settings = o.optString("settings", null);
		repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
		// The playlist mode is stored under "selectionListener", and toJson uses the same key.
		playlistMode = PlaylistMode.valueOf(o.getString("selectionListener"));
		playerState = PlayerState.valueOf(o.getString("playerState"));
		currentIndex = o.getInt("currentIndex");
		final JSONArray a = o.getJSONArray("items");
		for (int i = 0; i < a.length(); i++) {
			items.add(new AudioItem(a.getJSONObject(i)));
		}
	}

	JSONObject toJson() throws JSONException {
		final JSONArray a = new JSONArray();
		for (AudioItem item : items) {
			a.put(item.toJson());
		}
		return new JSONObject().put("id", id).put("title", title).put("description", description).put("owner", owner)
				.put("artwork", artwork).put("author", author).put("options", options).put("settings", settings)
				.put("repeatMode", repeatMode.name()).put("selectionListener", playlistMode.name())
				.put("playerState", playerState.name()).put("currentIndex", currentIndex).put("items", a);
	}

	// True when a track of the arrays is a station playlist, whose entries are fetched in the background.
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(trackTypesResId);
		final String[] files = resources.getStringArray(trackFilesResId);
		// The loop walks the files array but reads types at the same index, so types must be at
		// least as long as files.
		for (int i = 0; i < files.length; i++) {
			if ("playlist".equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getOwner() {
		return owner;
	}

	String getArtwork() {
		return artwork;
	}

	String getAuthor() {
		return author;
	}

	String getOptions() {
		return options;
	}

	String getSettings() {
		return settings;
	}

	List<AudioItem> getTracks() {
		return items;
	}

	String getFolder() {
		// Everything before the last slash: "Music/Jazz/set" gives "Music/Jazz", and an id with no
		// slash gives "" because max turns -1 into 0.
		return id == null ? "" : id.substring(0, Math.max(0, id.lastIndexOf('/')));
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getTrackKey(int index) {
		// The track key is the track's URI, the same value that indexOf(String) matches.
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	// Moves to the next track; returns false where the playlist ends (repeat off). A track that ends by itself
	// is played again under ONE_TRACK; the user's "next" still moves on.
	boolean moveToNext(TrackAdvanceMode mode) {
		// Leaves currentIndex unchanged, so the same track plays again.
		if (repeatMode == RepeatMode.ONE_TRACK && mode == TrackAdvanceMode.AUTOMATIC && isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	boolean moveToPrevious() {
		return move(-1);
	}

	private boolean move(int step) {
		final int n = items.size();
		if (n == 0) {
			return false;
		}
		int index;
		// With no current track, a forward move starts at 0 and a backward move at n - 1.
		if (!isValidIndex(currentIndex)) {
			index = step > 0 ? 0 : n - 1;
		} else if (playlistMode == PlaylistMode.SHUFFLE && n > 1) {
			// Adding 1 to an offset in 0..n-2 keeps the current track from being picked again:
			// with n = 5 and current 2, nextInt(4) yields 3, 4, 0 or 1. Shuffle ignores step and
			// repeat mode and never ends the list.
			index = (currentIndex + 1 + random.nextInt(n - 1)) % n;
		} else {
			index = currentIndex + step;
			if (!isValidIndex(index)) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				// Wraps in both directions: with n = 5, index 5 gives 0 and index -1 gives 4.
				index = (index + n) % n;
			}
		}
		currentIndex = index;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			out.writeString(toJson().toString());
		} catch (JSONException e) {
			// writeToParcel cannot throw checked exceptions, so a JSON error is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
