/*
 * Reads artist, album, genre and year from a MediaMetadataRetriever once, at construction. The
 * values stay in the getters; the retriever itself is not kept.
 */
package com.mivorio.dev331365.app406915;

import android.media.MediaMetadataRetriever;

/** The tags of a track file. A tag the file lacks is null. */
final class SongInfo {
	private final String artist;
	private final String album;
	private final String genre;
	private final String year;

	/**
	 * The retriever must already have its data source set when it is passed in.
	 */
	SongInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getGenre() {
		return genre;
	}

	String getYear() {
		return year;
	}
}
