package com.mivorio.dev331365.app406915;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

// The audio cache index, by track URI. AudioCacheService keeps one and changes it from the main thread and
// from its clients' background tasks. Parcels and the saved index hold its items, serialized.
public final class AudioCacheMap implements AudioCacheIndex, Parcelable {
	/**
	 * Shared by every user, so a write through it reaches all of them.
	 */
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * Guarded by this map's lock: every access is in a synchronized method, and the private item()
	 * is only called from them.
	 */
	private final HashMap<String, CacheItem> items;
	private AudioCacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	// Over the items of a parcel or of a saved index.
	@SuppressWarnings("unchecked")
	AudioCacheMap(Object items) {
		// Unchecked cast: a non-HashMap throws ClassCastException here, but wrong key or value
		// types only surface on use.
		this.items = (HashMap<String, CacheItem>) items;
	}

	synchronized void writeTo(ObjectOutputStream out) throws IOException {
		out.writeObject(items);
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeSerializable(items);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// The entry of the URI, added when missing.
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized CacheState getStatus(String fromUri) {
		return getCacheItem(fromUri).state;
	}

	@Override
	public synchronized CacheItem getCacheItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI reads as CacheItem.empty() and adds no entry.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized String getLocalPath(String fromUri) {
		return getCacheItem(fromUri).localPath;
	}

	// Where the track plays from: its cached file once downloaded, else its URI.
	@Override
	public synchronized String getItemUrl(String fromUri) {
		CacheItem item = getCacheItem(fromUri);
		return item.cached ? Uri.fromFile(new File(item.localPath)).toString() : fromUri;
	}

	@Override
	public synchronized boolean isDownloaded(String fromUri) {
		return getCacheItem(fromUri).cached;
	}

	@Override
	public synchronized void setLocalPath(String fromUri, String toPath) {
		item(fromUri).localPath = toPath;
	}

	@Override
	public synchronized void setStatus(String fromUri, CacheState state) {
		setItemStatusPercent(fromUri, item(fromUri).percent, state);
	}

	@Override
	public synchronized void setItemStatusPercent(String fromUri, int percent, CacheState state) {
		CacheItem item = item(fromUri);
		item.percent = percent;
		// The percent is stored even when the state is unchanged; the listener hears only real
		// state changes.
		if (item.state == state) return;
		item.state = state;
		// Called while this map's lock is held.
		if (listener != null) listener.onStatusChanged(fromUri, state);
	}

	@Override
	public synchronized void setCached(String fromUri, boolean cached) {
		item(fromUri).cached = cached;
	}

	// One file per URI in the cache directory, keeping the URI's file extension.
	@Override
	public String generateLocalPath(String fromUri) {
		// Named by the URI's hash code in hex: a hash of 255 with an mp3 URI gives "ff.mp3". With
		// no extension, the name ends in a dot.
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "."
				+ MimeTypeMap.getFileExtensionFromUrl(fromUri)).getPath();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev331365.app406915/cache").getPath();
	}

	@Override
	public synchronized void setDownloadPercent(String fromUri, int percent) {
		item(fromUri).percent = percent;
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void savePosition(String fromUri, int position) {
		item(fromUri).position = position;
	}
}
