package com.mivorio.dev331365.app406915;

import static com.mivorio.dev331365.app406915.PlayerState.*;

import java.util.EnumSet;

// The MediaPlayer calls PlayerController makes: each is valid in the states where Android's MediaPlayer allows it,
// and all but the polled queries are recorded as the controller's last command.
public enum PlayerCommand {
	NONE(false, EnumSet.noneOf(PlayerState.class)),
	SET_VOLUME(true, EnumSet.of(IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED)),
	SEEK_TO(true, EnumSet.of(PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED)),
	SET_DATA_SOURCE(true, EnumSet.of(IDLE)),
	SET_LOOPING(true, SET_VOLUME.validStates),
	IS_PLAYING(false, SET_VOLUME.validStates),
	PAUSE(true, EnumSet.of(STARTED, PAUSED)),
	RESET(true, EnumSet.range(IDLE, PAUSED)),
	RELEASE(true, EnumSet.range(IDLE, RELEASED)),
	GET_CURRENT_POSITION(false, SET_VOLUME.validStates);

	private final boolean recordable;
	private final EnumSet<PlayerState> validStates;

	PlayerCommand(boolean recordable, EnumSet<PlayerState> validStates) {
		this.recordable = recordable;
		this.validStates = validStates;
	}

	public final boolean isRecordable() {
		return this.recordable;
	}

	public final boolean isValidIn(PlayerState state) {
		return this.validStates.contains(state);
	}
}
