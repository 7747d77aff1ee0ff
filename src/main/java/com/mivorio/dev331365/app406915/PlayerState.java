/*
 * States that PlayerController records and checks commands against.
 */
package com.mivorio.dev331365.app406915;

public enum PlayerState {
	IDLE,
	ERROR,
	INITIALIZED,
	PREPARING,
	PREPARED,
	STARTED,
	STOPPED,
	PLAYBACK_COMPLETED,
	PAUSED,
	RELEASING,
	RELEASED,
	Preparing,
	Playing,
	Paused,
	Stopped
}
