/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through broadcasts that carry the filename or playlist id.
 * onHandleIntent dispatches on the action. Loading reads a PlaylistFile and checks its age,
 * expansion builds a new Playlist from resource string arrays through PlaylistExpander, and saving
 * writes the held playlist through PlaylistFile. The result is kept in a static field that
 * receivers read after a LOADED or EXPANDED broadcast. Each stage is persisted to shared
 * preferences so other components can query progress, while cancel requests arrive on the main
 * thread and reach the worker through volatile fields.
 */
package com.mivorio.dev331365.app406915;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio50365_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_LOADED = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_EXPANDED = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_SAVED = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_STATUS = "com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev331365.app406915.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev331365.app406915.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev331365.app406915.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev331365.app406915.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev331365.app406915.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev331365.app406915.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by all instances and threads; it is replaced here after a successful load or
	 * expansion, and it is also writable through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String PREF_FILE = "com.mivorio.dev331365.app406915.Audio50365.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent, which creates the tasks, runs on the worker thread.
	 */
	private volatile PlaylistFile store;

	private volatile PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Holds the last value passed to setStatus. broadcastError reads it for the STATUS extra, and
	 * onDestroy uses it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio50365_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio50365_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Reads the persisted status rather than the instance field, so any component can call it even
	 * when no service instance exists; it returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String status = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}

		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;

				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whichever task is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store task is marked cancelled only when the status is not SAVING, so a save that is
		// underway is not interrupted by destruction.
		if ((status != PlaylistStatus.SAVING) && (store != null)
				&& (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;

		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, so a load, an expansion and a save never
	 * overlap within this service. Each branch sets the status first so that getStatus reflects
	 * the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAge;
				Playlist playlist;

				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. Zero or a negative value turns off
				// the staleness check in loadPlaylist.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A null filename is reported as ERROR_LOADING with no FILENAME extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);

					// Any of three signals suppresses the result: the flag set in onStartCommand,
					// a cancelled store task or a cancelled expander.
					if (!cancelled
							&& ((store == null) || !store.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast;

								broadcast = new Intent();
								broadcast.setAction(BROADCAST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast is sent, so a
								// receiver that calls getCurrentPlaylist on LOADED sees the new
								// playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Couldn't load the playlist - notify the Activity.

							Intent broadcast;

							broadcast = new Intent();
							broadcast.setAction(BROADCAST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so the receiver can tell why no playlist came
							// back.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Loading or expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = Audio50365_PlaylistManager
						.getCurrentPlaylist();

				if (currentPlaylist != null) {
					// Collect the Intent extras and keep a copy of the current
					// playlist ID for use later.

					String currentPlaylistId = currentPlaylist.getId();

					// Callers must supply all four array ids; the default of 0 is not a valid
					// resource id, and getStringArray would throw for it.
					int filesArrayResID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayResID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this check,
					// but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;

					// A cancel that arrived before expansion started skips building the playlist
					// altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else if (currentPlaylist != null) {
						Resources resources;
						resources = getResources();
						if (null != resources) {

							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while it is building.
							this.expander = new PlaylistExpander(
									currentPlaylist.getId(), currentPlaylist.getTitle());
							if (expander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								files = resources
										.getStringArray(filesArrayResID);
								titles = resources
										.getStringArray(titlesArrayResID);
								descriptions = resources
										.getStringArray(descriptionsArrayResID);
								trackTypes = resources
										.getStringArray(trackTypesArrayResID);

								// The expanded playlist keeps the description, repeat mode,
								// playlist mode and current index of the existing one, and it
								// gains the tracks from the four arrays.
								expanded = expander
										.setDescription(currentPlaylist.getDescription())
										.setRepeatMode(currentPlaylist.getRepeatMode())
										.setPlaylistMode(currentPlaylist.getPlaylistMode())
										.setCurrentIndex(currentPlaylist.getCurrentIndex())
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Check for cancellation
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancellation is checked before the result is used, so a playlist that
						// finished building just as the cancel arrived is thrown away.
						broadcastError(null, currentPlaylistId);
					} else if (expanded != null) {
						// Save to disk if requested.

						setStatus(PlaylistStatus.EXPANDED);

						if (currentPlaylist != null) {
							Intent broadcast;
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The local currentPlaylist shadows the static field, hence the
							// qualified name. The field is replaced before broadcasting so that
							// receivers read the expanded version.
							Audio50365_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expanded.getId());
							sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// The save runs within the same intent, so the SAVED or error
							// broadcast follows the EXPANDED one, and the status moves on from
							// EXPANDED.
							this.savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no playlist to expand there is no filename or id to send.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is currently held in the static field; a null playlist
				// or a missing filename ends in ERROR_SAVING.
				this.savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * The status becomes SAVED and a SAVED broadcast goes out only when store.save returns
	 * normally. The early return keeps that path apart, and every other path, including invalid
	 * input or an IOException, falls through to the ERROR_SAVING report.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy can see this save and leave it running.
			store = new PlaylistFile(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcast;
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException ioe) {
					// Not much that we can do - fall through to update status
					// and broadcast to the Activity.
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is within maxAge;
	 * the status records which of these cases happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		store = new PlaylistFile();
		if (store != null) {
			try {
				// The current time is taken before the load, so the time spent reading does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					// For example, with maxAge at one day (86,400,000 ms) and a timestamp
					// 90,000,000 ms before now, the age exceeds maxAge and the file is STALE. A
					// timestamp later than now gives a negative age, which is treated as stale
					// too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Takes the STATUS extra from the instance field, so setStatus must run first, as it does at
	 * every call site. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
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
	 * Updates the field and persists the status name. commit writes synchronously on the worker
	 * thread, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;

		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}

}
