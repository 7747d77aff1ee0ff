package com.mivorio.dev331365.app406915;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

// Plays a screen's playlist through PlayerController. The screens bind it to hand it their playlist and read its
// state, start it with the play / pause / stop / previous / next actions, and hear of each change by broadcast.
// It binds the audio cache: a downloaded track plays from its file there, and the index keeps each track's position.
public final class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, ServiceConnection {
	/**
	 * Every action, extra and broadcast name here starts with this prefix, so screens must build
	 * the same strings to reach the service.
	 */
	private static final String PREFIX = "com.mivorio.dev331365.app406915.";
	private PlayerController controller;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * A new service starts Stopped, so isActive is false until a track has been loaded.
	 */
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	/**
	 * Sent with every STATE_CHANGED broadcast; a bind or play intent without the extra keeps the
	 * last value.
	 */
	private int playerType;
	// With auto-resume on, a track goes on from the position the cache index keeps for it.
	private boolean autoResume;

	@Override
	public void onCreate() {
		super.onCreate();
		controller = new PlayerController();
		controller.onPreparedListener = this;
		controller.onCompletionListener = this;
		controller.onErrorListener = this;
		// BIND_AUTO_CREATE creates the cache service if needed, but cacheService stays null until
		// onServiceConnected, so each use checks for null.
		bindService(new Intent("com.mivorio.dev331365.app406915.AudioCache.action.START", null, this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		controller.release();
		// Undoes the binding made in onCreate; each bind needs exactly one unbind.
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// The outgoing track's position is saved before any action can replace it; getPosition
		// gives -1 unless playing or paused, and savePosition ignores -1.
		savePosition(getPosition());
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0));
		} else if (getPauseAction().equals(action) && state == PlayerState.Playing) {
			controller.pause();
			setState(PlayerState.Paused);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) && playlist != null && playlist.moveToNext(TrackAdvanceMode.MANUAL)) {
			load();
		} else if (getPreviousAction().equals(action) && playlist != null && playlist.moveToPrevious()) {
			load();
		}
		// If the process is killed, the system does not restart the service with a null intent.
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	// The current track goes on where it is (resumed if paused); another one is loaded.
	private void play(int index) {
		if (index == -1) {
			index = 0; // nothing chosen yet: the first track
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The same track already preparing, playing or paused is not reloaded; only a paused one
		// is resumed.
		if (state != PlayerState.Stopped && playlist.getItem(index).isSameItem(currentItem)) {
			if (state == PlayerState.Paused) {
				start();
			}
			return;
		}
		playlist.setCurrentIndex(index);
		load();
	}

	// Prepares the playlist's current track: an asset from the playlist's folder, any other from the cache or its URL.
	private void load() {
		final AudioItem item = playlist.getCurrentItem();
		currentItem = item;
		// The title is shown, or the URI when the title is null or empty.
		nowPlayingText = item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
		// Each track gets a new player, and onPrepared ignores calls from an older one.
		controller.recreate();
		try {
			if (item.isAsset()) {
				final String folder = playlist.getFolder();
				// Asset path is folder plus URI, or the bare URI for an empty folder: folder
				// "songs" and URI "a.mp3" give "songs/a.mp3".
				final AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
				try {
					controller.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer allows the descriptor to be closed once setDataSource returns.
					fd.close();
				}
				controller.dataSourceType = DataSourceType.FILE_DESCRIPTOR;
				controller.setState(PlayerState.INITIALIZED);
			} else {
				// With the cache bound, its URL for the item is used; unbound, the item's URI
				// plays as it is.
				controller.setDataSource(cacheService != null ? cacheService.getItemUrl(item.getUri()) : item.getUri());
			}
			// Preparation is asynchronous, and playback starts in onPrepared.
			controller.player.prepareAsync();
			controller.setState(PlayerState.PREPARING);
		} catch (Exception e) {
			// Any failure while opening or setting the source stops the service and broadcasts an
			// error naming the track.
			fail();
			return;
		}
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		setState(PlayerState.Preparing);
	}

	private void start() {
		controller.player.start();
		controller.setState(PlayerState.STARTED);
		if (controller.streaming) {
			controller.playStartTime = System.currentTimeMillis();
		}
		setState(PlayerState.Playing);
	}

	private void stop() {
		controller.recreate();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void fail() {
		final String message = getString(R.string.unable_to_play, nowPlayingText);
		stop();
		// The error goes out after stop, so listeners hear Stopped first.
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != controller.player) {
			return; // a player left while preparing, released on its own thread
		}
		// A resume position comes from the cache index only with auto-resume on and the cache
		// bound; otherwise the track starts at 0.
		final int position = autoResume && cacheService != null ? cacheService.getCacheItem(currentItem.getUri()).position : 0;
		if (position > 0) {
			controller.seekTo(position);
		}
		start();
	}

	// At the end of a track the playlist chooses the next one by its repeat and shuffle modes, or playback stops.
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished track's saved position goes back to 0, so it starts from the beginning next
		// time.
		savePosition(0);
		if (playlist != null && playlist.moveToNext(TrackAdvanceMode.AUTOMATIC)) {
			load();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void savePosition(int position) {
		// Nothing is saved without a cache or track, for -1, or for a live stream, which has no
		// position to return to.
		if (cacheService != null && currentItem != null && position != -1 && !currentItem.getTrackType().isLiveStream()) {
			cacheService.savePosition(currentItem.getUri(), position);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast relies on the cache service returning a ServiceBinder from its onBind.
		cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheService = null;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	Playlist getPlaylist() {
		return playlist;
	}

	// A screen may hand over its own copy of the playlist that plays: the track that plays stays current in it.
	void setPlaylist(Playlist playlist) {
		// Applies only while active, for the same playlist, and when the current item is found in
		// the new copy.
		if (isActive() && playlist != null && playlist.isSameAs(this.playlist) && playlist.indexOf(currentItem) != -1) {
			playlist.setCurrentIndex(playlist.indexOf(currentItem));
		}
		this.playlist = playlist;
	}

	PlaylistMode getPlaylistMode() {
		// Without a playlist the mode reads as SEQUENTIAL.
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	void setPlayerType(int type) {
		playerType = type;
	}

	void setAutoResume(boolean on) {
		autoResume = on;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	PlayerState getPlayerState() {
		return state;
	}

	// Milliseconds into the track, or -1 while nothing is playing or paused.
	int getPosition() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? controller.getCurrentPosition() : -1;
	}

	// Length of the track in milliseconds, or -1 while nothing is playing or paused.
	int getDuration() {
		return state == PlayerState.Playing || state == PlayerState.Paused ? controller.player.getDuration() : -1;
	}

	void seekTo(int position) {
		// Seeks only where the controller allows it in its current state; listeners hear only of
		// seeks that happened.
		if (controller.isCommandAllowed(PlayerCommand.SEEK_TO)) {
			controller.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	boolean isActive() {
		return state != PlayerState.Stopped;
	}

	boolean isIdle() {
		// Idle means nothing loaded since the service started; stop keeps currentItem, so a
		// stopped service is not idle.
		return currentItem == null;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	// Whether the current track comes over the network rather than from a file on the device.
	boolean isStreaming() {
		return controller.isStreamingSource();
	}
}
