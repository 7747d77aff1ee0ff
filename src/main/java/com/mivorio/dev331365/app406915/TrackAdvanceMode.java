package com.mivorio.dev331365.app406915;

// Who moves to the next track: the user (MANUAL) or the end of the current one (AUTOMATIC).
enum TrackAdvanceMode {
	AUTOMATIC,
	MANUAL
}
