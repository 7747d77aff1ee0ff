package com.mivorio.dev331365.app406915;

// What a playlist manager last did; its name is kept in the manager's preferences and sent with its broadcasts.
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
