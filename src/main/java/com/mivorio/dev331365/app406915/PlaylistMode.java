package com.mivorio.dev331365.app406915;

// How a playlist picks its next track.
enum PlaylistMode {
	/**
	 * Constants are stored by name in JSON, so renaming one breaks reading saved playlists.
	 */
	SEQUENTIAL,
	SHUFFLE
}
