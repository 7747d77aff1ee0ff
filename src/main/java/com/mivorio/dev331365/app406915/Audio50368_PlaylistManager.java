package com.mivorio.dev331365.app406915;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, expanding and saving playlists asynchronously.
 */
public class Audio50368_PlaylistManager extends IntentService {

	// Preferences
	private static final String PREFS_FILE = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager";
	private static final String STATUS     = "STATUS";

	// Extras
	private static final String EXTRA_FILENAME                  = "com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS                    = "com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID               = "com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID              = "com.mivorio.dev331365.app406915.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID             = "com.mivorio.dev331365.app406915.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.mivorio.dev331365.app406915.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.mivorio.dev331365.app406915.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.mivorio.dev331365.app406915.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS         = "com.mivorio.dev331365.app406915.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR        = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Actions
	private static final String ACTION_LOAD   = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.action.CANCEL";

	// The current static playlist.
	private static Playlist currentPlaylist = null;

	// The current playlist file handler, used for loading and saving.
	private volatile PlaylistFile store;

	// The current expanding manager.
	private volatile PlaylistExpander expander;

	// Cancellation flag.
	private volatile boolean cancelled;

	// The current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a new service instance.
	 */
	public Audio50368_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio50368_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from the specified file.
	 * @param filename The filename to load.
	 * @param maxAgeMilliSecs The maximum age in milliseconds for the file.
	 * @return The loaded playlist or null if not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;

		store = new PlaylistFile();
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					final long age = now - store.timestamp;
					// A limit of zero or less accepts a file of any age. A timestamp later than
					// now gives a negative age and counts as stale. With the default of one day
					// (86,400,000 ms), a file stamped two hours earlier has an age of 7,200,000 ms
					// and is fresh.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						result = store.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the current status from preferences.
	 * @param parent The parent context.
	 * @return The current status or {@link PlaylistStatus#UNKNOWN} if not set.
	 */
	static PlaylistStatus readStatus(final ContextWrapper parent) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Static checks read the stored status, not the instance field, so they work from any
		// context without a running service.
		final SharedPreferences prefs = parent.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(name);
			}
		}

		return result;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist The playlist to set.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the specified file.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		// A null playlist or an empty filename skips the save and falls through to the error
		// report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			store = new PlaylistFile(playlist);
			if (store == null) {
				return;
			}

			try {
				store.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here. broadcastError then leaves out that extra.
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the current status and stores it in preferences.
	 * @param status The new status.
	 */
	private void updateStatus(final PlaylistStatus status) {
		// broadcastError and the not-loaded broadcast read this field, so the status must be set
		// before either is sent.
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit() writes synchronously, so the static status checks in other components
				// see the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a playlist error with the current status.
	 * @param filename The filename that was being loaded or saved.
	 * @param playlistId The identifier of the playlist that was expanding.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Load the expanding status.
	 * @param parent The parent context.
	 * @return True if expanding the playlist, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper parent) {
		return readStatus(parent) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load the loading or expanding status.
	 * @param parent The parent context.
	 * @return True if loading or expanding the playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper parent) {
		final PlaylistStatus status = readStatus(parent);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load the saving or expanding status.
	 * @param parent The parent context.
	 * @return True if saving or expanding the playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper parent) {
		final PlaylistStatus status = readStatus(parent);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut short; only a load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {
			if (store.isPending() || store.isRunning()) {
				store.state = TaskState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the intents for the service.
	 * @param intent The intent to handle.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, a file older than one day is treated as stale.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation takes priority over whatever status loadPlaylist set, even if a
					// playlist was read.
					if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else  if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist original = currentPlaylist;

				if (original != null) {
					// The id is taken from the original before expanding so the error broadcasts
					// can name the playlist even when no expanded playlist is built.
					String id = original.getId();
					// Each of these four resource ids defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four must
					// be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null rather than "", so saving can still be requested.
					// In that case savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.getId());
						return;
					} else {
						if (original != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(original.getId(), original.getTitle());
								if (expander != null) {
									final String files[] = res.getStringArray(filesResId);
									final String titles[] = res.getStringArray(titlesResId);
									final String descriptions[] = res.getStringArray(descriptionsResId);
									final String trackTypes[] = res.getStringArray(trackTypesResId);
									playlist = expander.setDescription(original.getDescription()).setArtwork(original.getArtwork()).setAuthor(original.getAuthor()).setTracks(original.getTracks())
											.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Runs when no cancellation came before expanding (that one is reported above): a cancelled
					// expander is reported as cancelled, no playlist as an error.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// and before any save.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}

						// Saving runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set to SAVING here and again inside savePlaylist, so the status
				// checks report saving as soon as the intent is handled.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called when the service is started. A cancel action stops any running
	 * load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while onHandleIntent works through its queue on the worker
		// thread, so a cancel takes effect at once through the volatile fields instead of waiting
		// behind the running load or expansion.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here, which is why onHandleIntent needs an empty
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
