/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the result in a static playlist that other components read through getLoadedPlaylist.
 * Every step records its PlaylistStatus both in a volatile field and in private shared
 * preferences, so readStatus and the isLoading-style helpers can report progress from another
 * context. Outcomes go out as broadcasts: loaded, not loaded, expanded, saved, or an error that
 * carries the status name. EXPAND and SAVE work on whatever LOAD or EXPAND last stored. A CANCEL
 * intent is acted on early, in onStartCommand, which sets flags the worker checks after each step.
 */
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

public class Audio50367_PlaylistManager extends IntentService {

    public Audio50367_PlaylistManager() {
        super("Audio50367_PlaylistManager");
    }

    /**
     * Set from onStartCommand on the main thread and read by the worker thread, hence volatile;
     * once true, it is never cleared in this class.
     */
    private volatile boolean cancelled;

    /**
     * The file task currently in use; it is replaced on each load or save, and onStartCommand and
     * onDestroy inspect it to cancel it.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * Stays null until the first EXPAND reaches the resource step, and afterward keeps the last
     * instance.
     */
    private volatile PlaylistExpander expander;

    /**
     * Mirror of the last status written by setStatus; broadcastError reads it for its STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by all instances: LOAD and EXPAND write it, EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Returns the parsed playlist only when the file loaded, wasn't cancelled and isn't too old;
     * every other path returns null, and cancellation leaves the status untouched so the caller
     * can set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistFile = new PlaylistFile();

        if (playlistFile != null) {

            try {

                // Taken before load, so time spent loading doesn't count toward the file's age.
                long currentMillis = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // just exit; a file that holds no playlist is an error
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    long fileAgeMillis = currentMillis - playlistFile.timestamp;

                    // With the default maximum of 86,400,000 ms, a file written 25 hours ago has
                    // an age of 90,000,000 and is STALE; a timestamp in the future gives a
                    // negative age and is also STALE; a maximum of zero or less skips the check.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, and the
                // caller forwards that status in PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

        } else {

            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save from reaching the error status below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Persists the status name under STATUS with commit, which writes synchronously, so a reader
     * in another context sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null, so receivers must allow for
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Defaults to UNKNOWN when nothing has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context){

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers checking either one
     * see an expand in progress.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; each branch
     * sets a starting status before it does any work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");

                // Without this extra, files older than one day count as stale.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel markers wins over the load result, even when a
                    // playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        // Reached for STALE, NOT_FOUND and ERROR_LOADING alike; the STATUS extra
                        // tells receivers which one applies.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        } else {

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers calling
                                // getLoadedPlaylist get the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // With nothing stored, this branch skips to ERROR_EXPANDING at its end.
                Playlist unexpanded = loadedPlaylist;

                Playlist expanded = null;

                if (unexpanded != null) {

                    String playlistId = unexpanded.getId();

                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no string array.
                    int filesId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");

                    // An empty filename forces no save; a missing filename still reads the flag,
                    // and savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean shouldSave = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before the resources are read; a cancel that arrives while the
                    // playlist is being built is caught by the expander check below instead.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.getId());
                        return;

                    } else {
                        if (unexpanded != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                expander = new PlaylistExpander(unexpanded.getId(), unexpanded.getTitle());

                                if (expander != null) {
                                    String files[] = resources.getStringArray(filesId);
                                    String titles[] = resources.getStringArray(titlesId);
                                    String descriptions[] = resources.getStringArray(descriptionsId);
                                    String trackTypes[] = resources.getStringArray(trackTypesId);

                                    // Header fields are copied from the loaded playlist, and the
                                    // tracks come from the four string arrays.
                                    expanded = expander
                                            .setDescription(unexpanded.getDescription())
                                            .setRepeatMode(unexpanded.getRepeatMode())
                                            .setPlaylistMode(unexpanded.getPlaylistMode())
                                            .setOptions(unexpanded.getOptions())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        if (expanded == null) {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        } else {

                            setStatus(PlaylistStatus.EXPANDED);

                            if (expanded != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the stored playlist before broadcasting, so a later
                                // SAVE without a new LOAD writes the expanded version.
                                loadedPlaylist = expanded;
                                broadcastIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                                sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after EXPANDED is broadcast, so the status then moves on
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(expanded, filename);
                            }
                        }

                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again and handles a null playlist or filename itself.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev331365.app406915.Audio50367.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service brings on onDestroy below.
                stopSelf();
            }
        }

        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file task is left alone while the status is SAVING; otherwise a running or pending one
        // is marked cancelled, and the expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
