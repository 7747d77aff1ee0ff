/*
 * Wraps an Android MediaPlayer with a tracked PlayerState so each call is checked against
 * PlayerCommand's rules before reaching the player. seekTo, pause, setVolume and setLooping throw
 * IllegalStateException when not allowed, while isPlaying and getCurrentPosition return false or 0
 * instead. Three forwarder objects update the state from the player's prepared, completion and
 * error callbacks and then call the client listeners. For http, https or rtsp sources it also
 * keeps a wall-clock position, because the player can report 0 until playback really starts.
 * recreate swaps in a new player with the listeners re-registered, and release nulls the player.
 */
package com.mivorio.dev331365.app406915;

import android.media.MediaPlayer;

import java.io.IOException;

public final class PlayerController {
	private CommandListener commandListener;
	private StateChangeListener stateListener;

	MediaPlayer player;

	/**
	 * volatile so a state or command written on one thread is seen by the others.
	 */
	volatile PlayerState state;
	volatile PlayerCommand command;
	/**
	 * Wall-clock millis when the current timed streaming run began, 0 when no run is being timed;
	 * accumulatedPosition holds the millis played before that run.
	 */
	long playStartTime;
	private long accumulatedPosition;
	DataSourceType dataSourceType;
	String dataSource;
	
	/**
	 * Set by setDataSource and cleared once the player reports a non-zero position, which ends
	 * manual position tracking.
	 */
	boolean streaming;

	MediaPlayer.OnInfoListener onInfoListener;
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
	MediaPlayer.OnErrorListener onErrorListener;
	MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
	MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnPreparedListener preparedForwarder;
	private MediaPlayer.OnCompletionListener completionForwarder;
	private MediaPlayer.OnErrorListener errorForwarder;
	PlayerHandle handle;
	
	/**
	 * The forwarders are built once here and reused by recreate for every new player.
	 */
	PlayerController() {
		this.dataSourceType = DataSourceType.NONE;
		this.dataSource = "";
		this.preparedForwarder = new PreparedForwarder(this);
		this.completionForwarder = new CompletionForwarder(this);
		this.errorForwarder = new ErrorForwarder(this);
		this.player = new MediaPlayer();
		this.state = PlayerState.IDLE;
		this.command = PlayerCommand.NONE;
		this.player.setOnPreparedListener(this.preparedForwarder);
		this.player.setOnCompletionListener(this.completionForwarder);
		this.player.setOnErrorListener(this.errorForwarder);
	}

	private boolean isPreparing() {
		return this.state == PlayerState.PREPARING;
	}

	public final void recreate() {
		// A player that is still preparing is released on a separate thread
		if (isPreparing()) 
			new Thread(new ReleaseTask(this.player)).start();
		else if (this.player != null)
			this.player.release();
		// The old player is not reused; the fresh one needs the forwarders and any optional
		// listeners set again, while the client's prepared, completion and error listeners are
		// reached through the forwarders.
		this.player = new MediaPlayer();
		setState(PlayerState.IDLE);
		this.command = PlayerCommand.NONE;
		this.dataSourceType = DataSourceType.NONE;
		this.dataSource = "";
		this.player.setOnPreparedListener(this.preparedForwarder);
		this.player.setOnCompletionListener(this.completionForwarder);
		this.player.setOnErrorListener(this.errorForwarder);
		if (this.onBufferingUpdateListener != null)
			this.player.setOnBufferingUpdateListener(this.onBufferingUpdateListener);
		if (this.onInfoListener != null)
			this.player.setOnInfoListener(this.onInfoListener);
		if (this.onSeekCompleteListener != null)
			this.player.setOnSeekCompleteListener(this.onSeekCompleteListener);
		if (this.onVideoSizeChangedListener != null)
			this.player.setOnVideoSizeChangedListener(this.onVideoSizeChangedListener);
	}

	public final void setVolume(float left, float right) {
		// The command is recorded before the check, so it is kept even when the call then throws.
		setCommand(PlayerCommand.SET_VOLUME);
		if (isCommandAllowed(PlayerCommand.SET_VOLUME))
			this.player.setVolume(left, right);
		else
			throw new IllegalStateException();
	}

	public final void seekTo(int msec) {
		setCommand(PlayerCommand.SEEK_TO);
		if (isCommandAllowed(PlayerCommand.SEEK_TO)) {
			this.player.seekTo(msec);
			if (this.streaming) {
				// Restarts manual timing at the seek target: seeking to 30000 while STARTED makes
				// a later zero report read as 30000 plus the time elapsed since the seek.
				this.accumulatedPosition = msec;
				this.playStartTime = (this.state == PlayerState.STARTED ? System.currentTimeMillis() : 0);
			}
		} else
			throw new IllegalStateException();
	}

	final void setCommand(PlayerCommand newCommand) {
		// Commands that are not recordable leave the previous command in place.
		if (newCommand.isRecordable())
			this.command = newCommand;
	}

	final void setState(PlayerState newState) {
		if (newState != this.state) {
			this.state = newState;
		}
	}

	public final void setDataSource(String urlOrPath) throws IOException {
		setCommand(PlayerCommand.SET_DATA_SOURCE);
		// Only allowed from IDLE; any failure from the player sets ERROR and rethrows the same
		// exception.
		if (this.state == PlayerState.IDLE)
			try {
				this.player.setDataSource(urlOrPath);
				this.dataSourceType = DataSourceType.PATH_OR_URL;
				this.dataSource = urlOrPath;
				setState(PlayerState.INITIALIZED);
				// Must run after the state becomes INITIALIZED, because isStreamingSource requires
				// isPlayable.
				this.streaming = isStreamingSource();
			} catch (IllegalArgumentException ex) {
				setState(PlayerState.ERROR);
				throw ex;
			} catch (IllegalStateException ex) {
				setState(PlayerState.ERROR);
				throw ex;
			} catch (IOException ex) {
				setState(PlayerState.ERROR);
				throw ex;
			}
		else
			throw new IllegalStateException();
	}

	public final void setLooping(boolean looping) {
		setCommand(PlayerCommand.SET_LOOPING);
		if (isCommandAllowed(PlayerCommand.SET_LOOPING))
			this.player.setLooping(looping);
		else
			throw new IllegalStateException();
	}

	public final boolean isPlayable() {
		// STARTED counts only while the player reports playing; IDLE, ERROR, STOPPED, RELEASING
		// and RELEASED are not playable.
		return isPlaying() || isPaused() || this.state == PlayerState.INITIALIZED || this.state == PlayerState.PREPARING || this.state == PlayerState.PREPARED || this.state == PlayerState.PLAYBACK_COMPLETED;
	}

	public final boolean isCommandAllowed(PlayerCommand requestedCommand) {
		return requestedCommand.isValidIn(this.state);
	}
	
	public final boolean isStreamingSource() {
		return isPlayable() && this.dataSourceType == DataSourceType.PATH_OR_URL && NetworkUtils.isStreamingUrl(this.dataSource);
	}

	public final boolean isPlaying() {
		setCommand(PlayerCommand.IS_PLAYING);
		return isCommandAllowed(PlayerCommand.IS_PLAYING) ? this.player.isPlaying() : false;
	}

	public final boolean isPaused() {
		return this.state == PlayerState.PAUSED;
	}

	public final void pause() {
		setCommand(PlayerCommand.PAUSE);
		if (isCommandAllowed(PlayerCommand.PAUSE)) {
			this.player.pause();
			if (this.streaming && this.playStartTime > 0) {
				// Folds the finished run into the total: 5000 accumulated plus 3000 ms since
				// playStartTime gives 8000, and the timer stops.
				this.accumulatedPosition += System.currentTimeMillis() - this.playStartTime;
				this.playStartTime = 0;
			}
			setState(PlayerState.PAUSED);
		} else
			throw new IllegalStateException();
	}

	public final void reset() {
		setCommand(PlayerCommand.RESET);
		// No state check, so reset moves any state back to IDLE; the streaming flag itself is left
		// as it is.
		this.player.reset();
		if (this.streaming) {
			this.playStartTime = 0;
			this.accumulatedPosition = 0;
		}
		setState(PlayerState.IDLE);
	}

	public final synchronized void release() {
		// Read before the state becomes RELEASING, since isPreparing would be false afterwards.
		boolean preparing = isPreparing();
		setCommand(PlayerCommand.RELEASE);
		setState(PlayerState.RELEASING);
		if (preparing) 
			new Thread(new ReleaseTask(this.player)).start();
		else
			this.player.release();
		setState(PlayerState.RELEASED);
		// With the player null, recreate skips releasing and builds a new one.
		this.player = null;
	}

	public final int getCurrentPosition() {
		setCommand(PlayerCommand.GET_CURRENT_POSITION);
		int position = 0;
		if (isCommandAllowed(PlayerCommand.GET_CURRENT_POSITION)) {
			if (this.streaming) {
				// Streams may report 0 until playback really starts, so the elapsed time is tracked manually
				position = this.player.getCurrentPosition();
				if (position == 0) {
					if (this.accumulatedPosition > 0 || this.playStartTime > 0) {
						// Example: 8000 accumulated and a run started 2000 ms ago reports 10000.
						position = (int)this.accumulatedPosition;
						if (this.playStartTime > 0) {
							position += System.currentTimeMillis() - this.playStartTime;
						}
					}
				} else {
					// Once the player gives a real position its own value is trusted from then on,
					// until setDataSource sets streaming again.
					this.accumulatedPosition = 0;
					this.playStartTime = 0;
					this.streaming = false;
				}
			} else
				position = this.player.getCurrentPosition();
		} 
		return position;
	}

}
