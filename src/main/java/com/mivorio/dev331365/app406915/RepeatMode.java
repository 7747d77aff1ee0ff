/*
 * Three repeat choices: none, the current track, or the whole playlist.
 */
package com.mivorio.dev331365.app406915;

enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
