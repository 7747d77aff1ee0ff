/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. The last result
 * is kept in a static field that other components share, and each phase is written as a status
 * name to private SharedPreferences. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions
 * and reports each outcome as a broadcast. EXPAND rebuilds the current playlist from string-array
 * resources and can chain into savePlaylist. CANCEL is caught in onStartCommand, which runs on the
 * main thread, so it can flag the task that onHandleIntent is still running; onDestroy cancels
 * unfinished work as well.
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

public class Audio50366_PlaylistManager extends IntentService {

    /**
     * Both readStatus and persistStatus use this preference file, so other components can query
     * the status through the static helpers without binding to the service.
     */
    private static final String PREF_NAME = "com.mivorio.dev331365.app406915.Audio50366.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance. It is replaced on a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and it is the playlist that SAVE writes and EXPAND rebuilds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The next four fields are volatile because onStartCommand and onDestroy touch them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistFile playlistFile = null;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last persisted status. broadcastError reads it for the STATUS extra, and
     * onDestroy checks it so that a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio50366_PlaylistManager() {
        super("Audio50366_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns a playlist only if the file loaded without being cancelled or failing and its age
     * passes the max-age check. Otherwise it returns null and leaves STALE, ERROR_LOADING or
     * NOT_FOUND as the status, or the caller's LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {

        Playlist playlist = null;
        // The field is assigned before load() so that a CANCEL arriving during the load can mark
        // this file cancelled.
        this.playlistFile = new PlaylistFile();

        if (this.playlistFile != null) {
            try {

                // The time is taken before the load, so the time the load itself takes does not
                // add to the cache age.
                long currentDateTime = System.currentTimeMillis();

                this.playlistFile.load(this, filePath);

                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {

                    long cacheAge = currentDateTime - this.playlistFile.timestamp;

                    // check that cache is actually newer than max age requested
                    if(maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
                        persistStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistFile.readPlaylist(this);
                        persistStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.playlistFile.isFailed()) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that matches no constant
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, or a null or empty path, ends in ERROR_SAVING and an error broadcast
     * carrying the path. Otherwise the status goes SAVING, then SAVED, and a PLAYLIST_SAVED
     * broadcast names the file.
     */
    private void savePlaylist(Playlist playlist, String filePath) {

        if(playlist != null && filePath != null && !"".equals(filePath)) {

            // SAVING is recorded before the write so that onDestroy sees it and does not cancel
            // the file mid-save.
            persistStatus(PlaylistStatus.SAVING);

            this.playlistFile = new PlaylistFile(playlist);

            if(this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filePath);

                    persistStatus(PlaylistStatus.SAVED);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filePath);

                    this.sendBroadcast(localIntent);

                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    // The status is persisted first because broadcastError takes its STATUS extra
                    // from this.status.
                    persistStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null);
                }
            }
        } else {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in any component sees the
     * new value.
     */
    private void persistStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers must persist the failure
     * status first. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS", status.name());
        if(filePath != null) localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filePath);
        if(playlistId != null) localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(localIntent);

    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is counted as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is also counted as saving, since an EXPAND request can end in savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A running or pending load is marked cancelled directly through its state field. This is
        // skipped while SAVING so that a write in progress can finish.
        if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending()))
            this.playlistFile.state = TaskState.CANCELLED;

        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.action.LOAD".equals(action)) {
                persistStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE extra, a cached file older than one day counts as stale.
                long maxAge = intent.getLongExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filePath != null && !"".equals(filePath)) {

                    Playlist newPlaylist = loadPlaylist(filePath, maxAge);

                    // A cancel from any source (the service flag, the file or an expander left
                    // from an earlier EXPAND) turns the load into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {

                        if (newPlaylist != null) {

                            if (newPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static is set before sending the broadcast, so a receiver
                                // that calls getCurrentPlaylist already sees the new playlist.
                                Audio50366_PlaylistManager.currentPlaylist = newPlaylist;
                                localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filePath);

                                this.sendBroadcast(localIntent);
                            }

                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or FRESH if readPlaylist returned null.
                            localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.STATUS", this.status.name());
                            localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filePath);

                            this.sendBroadcast(localIntent);
                        }
                    } else {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                } else {
                    // A missing or empty FILENAME extra fails before any file is opened.
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.action.EXPAND".equals(action)) {

                persistStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on a snapshot of the shared playlist taken when the intent is
                // handled.
                Playlist playlist = currentPlaylist;

                if(playlist != null) {

                    // The id is captured before playlist is reassigned, so error broadcasts can
                    // still name it after a failed build.
                    String playlistId = (playlist != null ? playlist.getId() : null);
                    // All four resource ids are required. getStringArray throws
                    // Resources.NotFoundException for an id that names no array, including the
                    // default 0.
                    int rawResFilesId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILES_RES_ID", 0);
                    int rawResTitlesId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int rawResDescriptionsId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int rawResTrackTypesId = intent.getIntExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources resources = null;

                    if (this.cancelled) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (playlist != null ? playlist.getId() : null));
                        playlist = null;
                        return;

                    } else if(playlist != null && (resources = getResources()) != null) {

                        // The expander is stored in the field before the arrays are read, so a
                        // CANCEL or onDestroy can reach it while it builds.
                        this.expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

                        if(this.expander != null) {

                            String[] fileData = resources.getStringArray(rawResFilesId);
                            String[] titlesData = resources.getStringArray(rawResTitlesId);
                            String[] descriptionsData = resources.getStringArray(rawResDescriptionsId);
                            String[] trackTypesData = resources.getStringArray(rawResTrackTypesId);

                            // Copies the description, options, settings and artwork of the old
                            // playlist onto the new one and adds tracks from the four parallel
                            // arrays.
                            playlist = this.expander
                                    .setDescription(playlist.getDescription())
                                    .setOptions(playlist.getOptions())
                                    .setSettings(playlist.getSettings())
                                    .setArtwork(playlist.getArtwork())
                                    .addTracks(fileData, titlesData, descriptionsData, trackTypesData)
                                    .build();

                        } else { playlist = null; }
                    } else { playlist = null; }

                    // A cancel during the build discards the built playlist, and the shared one
                    // stays unchanged.
                    if(this.expander != null && this.expander.isCancelled()) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if(playlist != null) {

                        persistStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            this.sendBroadcast(localIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // names neither a file nor a playlist.
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.action.SAVE".equals(action)) {
                persistStatus(PlaylistStatus.SAVING);
                String filePath = intent.getStringExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is shared at this moment; a null one ends in
                // ERROR_SAVING.
                savePlaylist(Audio50366_PlaylistManager.currentPlaylist, filePath);

            } else if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * For IntentService this runs on the main thread as each intent arrives, before the intent is
     * queued, so CANCEL takes effect while earlier work is still running. The CANCEL intent is
     * still queued by super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev331365.app406915.Audio50366.PlaylistManager.action.CANCEL".equals(action)) {

                this.cancelled = true;

                if(this.playlistFile != null) this.playlistFile.state = TaskState.CANCELLED;
                if(this.expander != null) this.expander.cancel();

                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
