/*
 * Runs a playlist screen that binds to a playback service and a cache service while started,
 * listens to their broadcasts, and shows the playlist in a list with transport controls. On create
 * it asks a playlist manager service to load the saved playlist file unless a load is already
 * running. On stop it hands the current playlist back for saving, unbinds both services and
 * unregisters the four receivers. Playback works by setting the playlist and index on the bound
 * service, then starting it with an action string the service supplies. Helper connections,
 * receivers, runnables and callbacks call back into the package-visible fields and methods to
 * update the seek bar, labels, blinking time, cache rows and track info dialog.
 */
package com.mivorio.dev331365.app406915;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

// A list of local and remote tracks played by AudioService, with seek bar, track info and the audio cache.
public class Audio50367 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Shared prefix for actions, extras and the preferences name. For example, the track extra
     * becomes P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev331365.app406915.";
    /**
     * Prefix for the playlist manager's actions and broadcasts, as in MANAGER + "action.LOAD".
     */
    private static final String MANAGER = P + "Audio50367.PlaylistManager.";
    /**
     * The same file name goes with the load, save and expand requests, so an expanded playlist is
     * saved where the next load reads it.
     */
    private static final String PLAYLIST_FILE = "Audio50367_playlist.json";
    /**
     * Set through audioConnection. onStop unbinds only while serviceBound is true, then clears the
     * flag so a second stop does not unbind again.
     */
    AudioService audioService;
    boolean serviceBound;
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    /**
     * Stays null until the manager delivers a playlist, so each method that uses it checks for
     * null first.
     */
    Playlist playlist;
    boolean autoPlay;
    SeekBar seekBar;
    /**
     * Posted on the seek bar. refreshSeekBar removes any pending run before running it, and onStop
     * and resetPlaybackDisplay remove it.
     */
    Runnable progressUpdater = new Audio50367ProgressUpdateRunnable(this);
    String nowPlayingText;
    /**
     * The track whose info was asked for from the context menu, read when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled and cleared in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The info fields are filled by the fetch callbacks and shown in dialog 2 only while
     * infoDialogShown is true.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoStreamDetails;
    String infoDescription;
    boolean infoDialogShown;
    int scrollPosition;
    /**
     * Non-null only while the time is blinking, so showPausedState starts one blink chain at most.
     */
    View blinkView;
    boolean blinkVisible;
    private final Runnable blinkToggle = new VisibilityToggleRunnable(this);
    // The elapsed time blinks while paused.
    private final Runnable blinker = new Runnable() {
        public void run() {
            blinkToggle.run();
            // Reposts itself every 500 ms for as long as blinkView is set. updatePlaybackControls
            // removes it and clears blinkView, which ends the chain.
            if (blinkView != null) blinkView.postDelayed(this, 500L);
        }
    };
    private final ServiceConnection audioConnection = new Audio50367AudioServiceConnection(this);
    private final ServiceConnection cacheConnection = new Audio50367CacheServiceConnection(this);
    /**
     * Created while the activity is constructed, so its posts run on that thread. onPrepareDialog
     * uses it to defer toasts and the fallback info display.
     */
    private final Handler mainHandler = new Handler();
    private Audio50367AudioServiceReceiver audioServiceReceiver;
    private Audio50367SetRingtoneReceiver setRingtoneReceiver;
    private Audio50367PlaylistManagerReceiver playlistManagerReceiver;
    private Audio50367AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls are findable only after the stub is inflated, so inflation must come before
        // the findViewById calls that follow.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.inflate();
        trackTitleView = (TextView) findViewById(R.id.track_title);
        trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        // A long press builds the menu in onCreateContextMenu.
        registerForContextMenu(getListView());
        // Skips a second load while one is already running.
        if (!Audio50367_PlaylistManager.isLoading(this)) {
            startService(new Intent(MANAGER + "action.LOAD", null, this, Audio50367_PlaylistManager.class)
                    .putExtra(P + "PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        }
        // The hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts each service if it is not running. Both bindings made here are
        // undone in onStop.
        bindService(new Intent(P + "audio.action.START", null, this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        bindService(new Intent(P + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        audioServiceReceiver = new Audio50367AudioServiceReceiver(this);
        // Each action is the prefix plus a name, as in P + "broadcast.STATE_CHANGED".
        registerReceiver(audioServiceReceiver, filter(P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
        setRingtoneReceiver = new Audio50367SetRingtoneReceiver(this);
        registerReceiver(setRingtoneReceiver, filter(P + "SetRingtoneService.", "RINGTONE_SET", "ERROR"));
        playlistManagerReceiver = new Audio50367PlaylistManagerReceiver(this);
        registerReceiver(playlistManagerReceiver, filter(MANAGER + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"));
        cacheReceiver = new Audio50367AudioCacheServiceReceiver();
        // This receiver takes no constructor argument, so it gets the activity through its field
        // before it is registered.
        cacheReceiver.audioService = this;
        registerReceiver(cacheReceiver, filter(P + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"));
    }

    /**
     * Builds one filter from the prefix and each name. For example, filter("a.", "X", "Y") matches
     * "a.X" and "a.Y". With no names it holds only the category.
     */
    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // Every category an intent carries must be in the filter, so broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when a playlist exists and no save is running. The playlist is set as the
        // manager's loaded one before SAVE starts, so that object is what gets written.
        if (playlist != null && !Audio50367_PlaylistManager.isSaving(this)) {
            Audio50367_PlaylistManager.setLoadedPlaylist(playlist);
            startService(new Intent(MANAGER + "action.SAVE", null, this, Audio50367_PlaylistManager.class)
                    .putExtra(P + "PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Each receiver registered in onStart is unregistered here, and a new one is created on
        // the next start.
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(setRingtoneReceiver);
        unregisterReceiver(playlistManagerReceiver);
        unregisterReceiver(cacheReceiver);
        // The sync is cancelled but the field keeps the task. updateCacheState cancels it again
        // before starting a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // Stops the progress updates while the screen is hidden.
        seekBar.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The info task outlives onStop, so it is cancelled only here, and the item and service
        // references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item from the first menu is removed before the default menu is added.
        menu.removeItem(R.id.share);
        inflater.inflate(R.menu.default_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // If an expansion started before this menu existed, the refresh item shows progress until
        // onExpandFinished clears it.
        if (Audio50367_PlaylistManager.isExpanding(this)) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                onClick(findViewById(R.id.stop));
                return true;
            case R.id.refresh:
                // Refresh rebuilds the playlist from the bundled resources.
                onPlaylistNotLoaded();
                return true;
            case R.id.shuffle_mode_on:
                // The shuffle items keep the current repeat mode, and the repeat items keep the
                // current shuffle mode.
                setPlaylistMode(getRepeatMode(), PlaylistMode.SHUFFLE);
                return true;
            case R.id.shuffle_mode_off:
                setPlaylistMode(getRepeatMode(), PlaylistMode.SEQUENTIAL);
                return true;
            case R.id.repeat_mode_off:
                setPlaylistMode(RepeatMode.OFF, getPlaylistMode());
                return true;
            case R.id.repeat_mode_single:
                setPlaylistMode(RepeatMode.ONE_TRACK, getPlaylistMode());
                return true;
            case R.id.repeat_mode_all:
                setPlaylistMode(RepeatMode.ALL_TRACKS, getPlaylistMode());
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    refreshPlaylistView();
                }
                return true;
        }
        // Any other item goes to MenuHelper first and reaches the superclass only if MenuHelper
        // does not handle it.
        return MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row position becomes the item id of each added entry, so onContextItemSelected can
        // find the track again. The group id (6 info, 12 download, 19 delete) chooses the action.
        final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            // A remote track offers to go into the cache, or out of it once there.
            if (item.isCacheable() && cacheService != null) {
                if (cacheService.isDownloaded(item.getUri())) {
                    menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete);
                } else {
                    menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // getItemId returns the row position stored when the menu was built.
        final AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null) {
            switch (menuItem.getGroupId()) {
                case 6:
                    pendingItem = item;
                    // Dialog 3 is the progress dialog, and preparing it starts the fetch.
                    showDialog(3);
                    return true;
                case 12:
                    cacheService.startDownload(item.getUri(), false, false);
                    return true;
                case 19:
                    cacheService.deleteItem(item.getUri());
                    return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return AboutDialogFactory.createAboutDialog(this);
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissFlagOnClickListener(this))
                        .setOnCancelListener(new DismissFlagOnCancelListener(this))
                        .create();
            case 3:
                final ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new Audio50367CancelTaskOnCancel(this));
                return d;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A null or empty title shows the no-title string instead.
        if (id == 2 && infoDialogShown) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0
                    ? infoTitle : getString(R.string.track_has_no_title));
            showInfo(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfo(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfo(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showInfo(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoStreamDetails);
            // The scroll is posted only when the description row is visible, so it runs after the
            // dialog has laid out.
            if (showInfo(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription)) {
                final ScrollView sView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                sView.post(new Audio50367ScrollToPositionRunnable(this, sView));
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no pending item, a toast is posted instead of starting a fetch.
                mainHandler.post(new Audio50367UnableToGetTrackInfoToast(this));
            } else if (item.getTrackType().isLiveStream()) {
                final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio50367StreamInfoCallback(this, item));
                trackInfoTask = streamTask;
                streamTask.execute(item.getUri());
            } else if (item.isAsset()) {
                final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new SongInfoCallback(this, item));
                trackInfoTask = assetTask;
                try {
                    // The asset path is the playlist folder, a slash and the item URI, for example
                    // "f" and "a.mp3" giving "f/a.mp3".
                    assetTask.execute(getAssets().openFd(playlist.getFolder() + "/" + item.getUri()));
                } catch (IOException e) {
                    trackInfoTask = null;
                    pendingItem = null;
                    mainHandler.post(new Audio50367ShowTrackInfoRunnable(this, item));
                }
            } else {
                final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new SongInfoCallback(this, item));
                trackInfoTask = remoteTask;
                remoteTask.execute(item.getUri());
            }
        }
    }

    // One row of the track info dialog: shown with its heading when it has a value.
    private boolean showInfo(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, line and text and returns false. For example,
        // infoYear "" gives GONE for all three.
        final int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
        return visibility == View.VISIBLE;
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        playTrack(position);
        super.onListItemClick(list, v, position, id);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // A negative current index, such as -1 when no track is chosen, plays track 0.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.indicator_shuffle_box) {
            setPlaylistMode(getRepeatMode(), getPlaylistMode() == PlaylistMode.SHUFFLE
                    ? PlaylistMode.SEQUENTIAL : PlaylistMode.SHUFFLE);
        } else if (id == R.id.indicator_repeat_box) {
            // Repeat steps through the enum order, and the last value wraps to the first through
            // the modulo.
            setPlaylistMode(RepeatMode.values()[(getRepeatMode().ordinal() + 1) % RepeatMode.values().length], getPlaylistMode());
        } else if (audioService != null) {
            String action = null;
            if (id == R.id.pause) {
                action = audioService.getPauseAction();
            } else if (id == R.id.stop) {
                action = audioService.getStopAction();
            } else if (isPlayingThisPlaylist()) {
                // Any id other than prev here is treated as next.
                action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            }
            if (action != null) {
                startService(new Intent(action, null, this, AudioService.class));
            }
        }
    }

    /**
     * Order matters: the index is set on the playlist, the playlist and auto-resume go to the
     * service, and then the play action carries the same index. This does nothing while the
     * service is unbound or no playlist is loaded.
     */
    private void playTrack(int track) {
        if (audioService != null && playlist != null) {
            playlist.setCurrentIndex(track);
            audioService.setPlaylist(playlist);
            audioService.setAutoResume(isAutoResume());
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(P + "extra.TRACK_INDEX", track));
        }
    }

    // Whether the service plays this screen's playlist.
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    final boolean isSeekable() {
        // Seeking needs this playlist, an active service and a current track that is not a live
        // stream.
        return isPlayingThisPlaylist() && audioService.isActive() && !audioService.getCurrentItem().getTrackType().isLiveStream();
    }

    boolean isCached(String key) {
        // A track counts as cached when a file exists at the cache service's local path for it. A
        // null or empty key, or no cache service, gives false.
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getLocalPath(key)).exists();
    }

    void setNowPlayingText(String text) {
        nowPlayingText = text;
        trackTitleView.setText(text);
    }

    void setElapsedTime(String elapsed) {
        timeCurrentView.setText(elapsed);
    }

    void setPauseButtonImage(boolean playing) {
        // The pause button shows only while this playlist is playing. Otherwise the play button
        // shows.
        final boolean show = playing && isPlayingThisPlaylist();
        playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // The now-playing text follows the service while it plays this playlist...
    void refreshNowPlaying() {
        if (isPlayingThisPlaylist() && audioService.isActive()) {
            setNowPlayingText(audioService.getNowPlayingText());
        }
    }

    // ...and says there is no track while it does not.
    void updateTrackLabels() {
        if (!isPlayingThisPlaylist() || !audioService.isActive()) {
            setNowPlayingText(getString(R.string.no_track));
        }
    }

    // The seek bar spans the track and follows its position each second while it plays; it is live only for a track that can seek.
    void refreshSeekBar() {
        seekBar.setEnabled(isSeekable());
        if (isPlayingThisPlaylist()) {
            // A negative duration is clamped to 0 for the bar's maximum.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            // Removing the pending run first keeps a single update chain going.
            seekBar.removeCallbacks(progressUpdater);
            progressUpdater.run();
        }
    }

    void refreshTrackViews() {
        refreshSeekBar();
        setPauseButtonImage(audioService != null && audioService.isPlaying());
    }

    void resetPlaybackDisplay() {
        seekBar.removeCallbacks(progressUpdater);
        seekBar.setProgress(0);
        // The elapsed time goes back to "0:00" with the bar at 0.
        setElapsedTime("0:00");
    }

    void showPausedState() {
        // A repeated pause does not post a second blinker.
        if (blinkView == null) {
            blinkView = timeCurrentView;
            blinkView.post(blinker);
        }
    }

    // The seek bar is live only for a track that can seek; the elapsed time stops blinking once not paused.
    void updatePlaybackControls() {
        seekBar.setEnabled(isSeekable());
        // Blinking stops unless this playlist is paused. Visibility is restored because a toggle
        // may have left the time hidden.
        if (blinkView != null && !(isPlayingThisPlaylist() && audioService.isPaused())) {
            blinkView.removeCallbacks(blinker);
            blinkView.setVisibility(View.VISIBLE);
            blinkView = null;
            blinkVisible = false;
        }
    }

    // The cache-state hook: the rows show which tracks the cache holds; the cache index is brought in line with the files and the player.
    void updateCacheState() {
        // The adapter receives the current cache service, which may be null, and redraws its rows.
        if (getListAdapter() != null) {
            ((PlaylistAdapter) getListAdapter()).cacheService = cacheService;
            ((PlaylistAdapter) getListAdapter()).notifyDataSetChanged();
        }
        // Only the latest sync runs, since any earlier one is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    void playIfNoSongPlayingCheck() {
        // Starts track 0 when the service is idle, or when it is stopped on another playlist.
        if (audioService.isIdle() || (audioService.isStopped() && !isPlayingThisPlaylist())) {
            playTrack(0);
        }
    }

    RepeatMode getRepeatMode() {
        // The stored name is turned back into the enum, and OFF is the default when nothing has
        // been saved. PLAYLIST_MODE below works the same way with SEQUENTIAL.
        return RepeatMode.valueOf(getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    PlaylistMode getPlaylistMode() {
        return PlaylistMode.valueOf(getSharedPreferences(P + "AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    // Repeat and shuffle apply to this playlist and the one playing, and are kept for the next start.
    private void setPlaylistMode(RepeatMode repeatMode, PlaylistMode playlistMode) {
        // The second entry is the service's playlist only while it plays this one, and null
        // entries are skipped.
        for (Playlist p : new Playlist[] { playlist, isPlayingThisPlaylist() ? audioService.getPlaylist() : null }) {
            if (p != null) {
                p.setRepeatMode(repeatMode);
                p.setPlaylistMode(playlistMode);
            }
        }
        // commit writes the preferences before returning.
        getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", repeatMode.name())
                .putString("PLAYLIST_MODE", playlistMode.name()).commit();
    }

    // A playlist loaded anew keeps the track and state of the one the service plays.
    void setPlaylist(Playlist p) {
        // Only a playlist that matches the one playing takes the service's index and player state.
        if (isPlayingThisPlaylist()) {
            p.setCurrentIndex(audioService.getPlaylist().getCurrentIndex());
            p.setPlayerState(audioService.getPlayerState());
        }
    }

    void bindListView(ListView list) {
        if (list.getAdapter() == null) {
            // The first bind creates the adapter, and later binds hand the new playlist to the
            // existing one.
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio50368));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
    }

    // Shows the current track in the list.
    void refreshPlaylistView() {
        // A negative index selects row 0.
        getListView().setSelection(Math.max(playlist.getCurrentIndex(), 0));
    }

    void onPlaylistNotLoaded() {
        // Builds a default playlist from the base name and sets it as loaded. The manager then
        // expands it from the four resource arrays and saves it to the playlist file.
        Audio50367_PlaylistManager.setLoadedPlaylist(new PlaylistExpander(this).setBaseName("Audio50367/audio_playlist_406915_331365_50367").build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio50367_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio50367_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50367_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50367_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50367_track_types)
                .putExtra(P + "PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        // The refresh item shows progress until onExpandFinished clears it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    void onExpandFinished() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // New info is shown from its top.
    void scrollTrackInfoToTop() {
        scrollPosition = 0;
    }

    void clearCacheService() {
        cacheService = null;
    }

    void clearPendingAutoPlay() {
        autoPlay = false;
    }

    // Tracks of this screen go on from where they were left (AudioService.setAutoResume).
    static boolean isAutoResume() {
        // Always true, so every play request asks the service to resume.
        return true;
    }

    static void logDebug() {
        // Index 1 of the new stack trace is the method that called logDebug, which gets logged
        // under this tag.
        Log.d("Audio50367", "at " + new Throwable().getStackTrace()[1]);
    }
}
