/*
 * Shows a playlist in a list screen and plays it through a bound AudioService, while a bound
 * AudioCacheService downloads or deletes cacheable tracks. The playlist comes from
 * Audio50368_PlaylistManager, which is started as a service to load a saved copy, rebuild it or
 * save it, and the receivers registered in onStart, each handed this activity, carry its
 * broadcasts back here. Transport controls and the seek bar act only when the service's playlist
 * is the same as this screen's (isPlayingThisPlaylist). Shuffle and repeat are read from shared
 * preferences on each use and copied onto the playlist. A Runnable posted on the seek bar
 * refreshes the position every second while playing, and track info is fetched by a task chosen by
 * track kind, with progress dialog 3 shown until info dialog 2 or a toast replaces it.
 */
package com.mivorio.dev331365.app406915;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;

// A list of tracks (assets, files at a URL, and the live streams of a station playlist) played by AudioService,
// with a seek bar, shuffle and repeat, track info, and download into the audio cache.
public class Audio50368 extends SherlockListActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SongInfoListener {
    /**
     * Static, so every instance of this screen shares it; it supplies the ad view put into the
     * action bar in onCreate.
     */
    private static AdHelper adHelper = new AdHelper();
    /**
     * Stays -1 until onCreate reads the display options; onStart applies the same value again each
     * time the screen starts.
     */
    int actionBarMode = -1;
    /**
     * Null until the audio service connects; playTrack and isPlayingThisPlaylist check it before
     * any call.
     */
    AudioService audioService;
    boolean serviceBound = false;
    /**
     * Null until the playlist manager delivers a playlist; play, save on stop and mode changes
     * each check it first.
     */
    Playlist playlist;
    boolean autoPlay;
    /**
     * Null when the cache service is not bound or has been cleared; the context menu offers
     * download or delete only when it is set.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound = false;
    SeekBar seekBar;
    String nowPlayingText;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoStreamDetails;
    String infoDescription;
    /**
     * Set only after info has been gathered, so onPrepareDialog fills dialog 2 from the fields
     * only in that case.
     */
    boolean infoDialogShown;
    /**
     * The fetch started for dialog 3, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info dialog 3 is fetching; set from the context menu and cleared once the
     * info has been handled.
     */
    AudioItem pendingTrackItem;
    /**
     * Inflated when dialog 2 is created and used by showInfo and scrollTrackInfoToTop afterwards.
     */
    private View trackInfoView;
    /**
     * Null until the options menu is created, which can happen after a refresh has already
     * started.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can show it later.
     */
    private boolean progressSpinnerOn;
    private final ServiceConnection audioConnection = new Audio50368AudioServiceConnection(this);
    private final ServiceConnection cacheConnection = new Audio50368CacheServiceConnection(this);
    private Audio50368AudioServiceReceiver audioServiceReceiver;
    private Audio50368SetRingtoneReceiver setRingtoneReceiver;
    private Audio50368PlaylistManagerReceiver playlistManagerReceiver;
    private Audio50368AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Runs on the seek bar's handler; refreshPlaybackState posts it again after each run, so it
     * repeats once a second while this playlist plays.
     */
    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            refreshSeekPosition();
            refreshPlaybackState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The radio control layout is inflated into the stub before any of its buttons or the seek
        // bar are looked up.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        ((TextView)controls.inflate().findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        // Read once here and kept in actionBarMode for onStart.
        actionBarMode = MenuHelper.getDisplayOptions(this);
        ActionBar actionBar = getSupportActionBar();
        MenuHelper.initActionBar(actionBar, false, adHelper.getAdView(this, "list"));
        MenuHelper.applyMode(actionBar, actionBarMode);
        // ARGB colour whose alpha byte 0x7f is about half opaque, so the background shows through
        // a dark grey.
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

        // The adapter starts with no playlist; bindPlaylist hands it one once the manager has
        // delivered it.
        setListAdapter(new PlaylistAdapter(this, null, R.layout.audio_list_row_audio50368));
        // Indicators show the stored modes before any playlist exists.
        refreshPlaylistInfo();
        // A saved playlist up to a day old is shown; otherwise the playlist is built again (PLAYLIST_NOT_LOADED).
        final Intent i = new Intent("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.action.LOAD", null, this, Audio50368_PlaylistManager.class);
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", "Audio50368_playlist.json");
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(i);
        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        ActivityHelper.setup(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        MenuHelper.updateActionBar(getSupportActionBar(), actionBarMode);
        // Bound on every start and unbound in onStop; BIND_AUTO_CREATE creates the service if it
        // is not running.
        bindService(new Intent("com.mivorio.dev331365.app406915.audio.action.START", null, this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        bindService(new Intent("com.mivorio.dev331365.app406915.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Registered here and unregistered in onStop, so these broadcasts reach the screen only
        // while it is started.
        IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app406915.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev331365.app406915.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev331365.app406915.broadcast.POSITION_CHANGED");
        filter.addAction("com.mivorio.dev331365.app406915.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev331365.app406915.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(audioServiceReceiver = new Audio50368AudioServiceReceiver(this), filter);

        filter = new IntentFilter("com.mivorio.dev331365.app406915.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev331365.app406915.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(setRingtoneReceiver = new Audio50368SetRingtoneReceiver(this), filter);

        filter = new IntentFilter("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistManagerReceiver = new Audio50368PlaylistManagerReceiver(this), filter);

        filter = new IntentFilter("com.mivorio.dev331365.app406915.AudioCache.broadcast.LOADED");
        filter.addAction("com.mivorio.dev331365.app406915.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev331365.app406915.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.mivorio.dev331365.app406915.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This receiver gets its owner by a field set before registration, not through a
        // constructor.
        audioCacheServiceReceiver = new Audio50368AudioCacheServiceReceiver();
        audioCacheServiceReceiver.owner = this;
        registerReceiver(audioCacheServiceReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled and dropped when the screen is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since an expand
        // started here saves by itself (SAVE_AFTER_EXPANDING).
        if (playlist != null && !Audio50368_PlaylistManager.isSavingOrExpanding(this)) {
            final Intent i = new Intent("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.action.SAVE", null, this, Audio50368_PlaylistManager.class);
            i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", "Audio50368_playlist.json");
            // The playlist is handed over through a static setter before the service is started,
            // as the intent carries only the file name.
            Audio50368_PlaylistManager.setCurrentPlaylist(playlist);
            startService(i);
        }
        unbindService(audioConnection);
        unbindService(cacheConnection);
        // Both flags drop together, as both services are unbound just above.
        serviceBound = cacheServiceBound = false;
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(setRingtoneReceiver);
        unregisterReceiver(playlistManagerReceiver);
        unregisterReceiver(audioCacheServiceReceiver);
        // Stops the once-a-second loop so it does not run while the screen is stopped.
        seekBar.removeCallbacks(positionUpdater);
        // Clears any refresh spinner and the pending request for one.
        onExpandFinished();
        LifecycleTracker.stopAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The radio list menu is used without its share and current track items, then the default
        // menu is added after it.
        getSupportMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A refresh started before the menu existed gets its spinner now.
        if (progressSpinnerOn) {
            showProgressAction();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh rebuilds the playlist whatever the age of the saved copy.
                onPlaylistNotLoaded();
                return true;
            case R.id.stop:
                // Goes through onClick, so the stop is sent only when the service plays this
                // playlist.
                onClick(findViewById(R.id.stop));
                return true;
            case R.id.shuffle_mode_on:
                // Shuffle menu items keep the current repeat mode, and the repeat items keep the
                // current shuffle mode.
                setModes(PlaylistMode.SHUFFLE, getRepeatMode());
                return true;
            case R.id.shuffle_mode_off:
                setModes(PlaylistMode.SEQUENTIAL, getRepeatMode());
                return true;
            case R.id.repeat_mode_off:
                setModes(getPlaylistMode(), RepeatMode.OFF);
                return true;
            case R.id.repeat_mode_single:
                setModes(getPlaylistMode(), RepeatMode.ONE_TRACK);
                return true;
            case R.id.repeat_mode_all:
                setModes(getPlaylistMode(), RepeatMode.ALL_TRACKS);
                return true;
        }
        if (MenuHelper.handleOptionsItem(this, item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row position becomes the item id of each entry, so onContextItemSelected can find
        // the track again; the group id (6, 12 or 19) picks the action.
        final int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        final AudioItem selectedItem = playlist.getItem(position);
        menu.setHeaderTitle(selectedItem.getTitle());
        menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
        // Download or delete is offered only for cacheable tracks while the cache service is
        // bound, and only one of them, according to whether the track is already downloaded.
        if (selectedItem.isCacheable() && cacheService != null) {
            if (cacheService.isDownloaded(selectedItem.getUri())) {
                menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete);
            } else {
                menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the row position set in onCreateContextMenu.
        final AudioItem selectedItem = playlist.getItem(item.getItemId());
        switch (item.getGroupId()) {
            case 6:
                // The track is kept for onPrepareDialog, which starts the fetch when dialog 3 is
                // shown.
                pendingTrackItem = selectedItem;
                showDialog(3);
                return true;
            case 12:
                cacheService.startDownload(selectedItem.getUri(), false, false);
                return true;
            case 19:
                cacheService.deleteItem(selectedItem.getUri());
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return AboutDialogFactory.createAboutDialog(this);
            case 2:
                // Kept in a field because onPrepareDialog and showInfo fill this view each time
                // dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // An indeterminate spinner only; onTrackInfoLoaded removes it with removeDialog(3).
            case 3:
                final ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                return d;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only once info has been gathered into the fields.
        if (id == 2 && infoDialogShown) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            showInfo(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfo(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfo(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            // For asset and remote tracks infoStreamDetails is set to the empty string, so this
            // row stays hidden.
            showInfo(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoStreamDetails);
            showInfo(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        } else if (id == 3) {
            // Read once, so the branches below all use the same track.
            final AudioItem selectedItem = pendingTrackItem;
            if (selectedItem == null) {
                // Restored with no track waiting: the progress dialog is taken down once it is up.
                seekBar.post(new Runnable() {
                    public void run() {
                        onTrackInfoLoaded(null);
                    }
                });
            } else if (selectedItem.getTrackType().isLiveStream()) {
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audio50368StreamInfoCallback(this, selectedItem));
                trackInfoTask = streamTask;
                streamTask.execute(selectedItem.getUri());
            } else if (selectedItem.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(this);
                trackInfoTask = assetTask;
                try {
                    assetTask.execute(getAssets().openFd(playlist.getFolder() + "/" + selectedItem.getUri()));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The progress dialog is being shown: it is taken down once it is up.
                    seekBar.post(new Runnable() {
                        public void run() {
                            onTrackInfoLoaded(null);
                        }
                    });
                }
            } else {
                // Any other track is read from its URI.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(this);
                trackInfoTask = remoteTask;
                remoteTask.execute(selectedItem.getUri());
            }
        }
    }

    /**
     * Heading, divider line and text share one visibility: shown for non-empty text, gone for null
     * or "", e.g. a null artist hides all three artist views.
     */
    private void showInfo(int headingId, int lineId, int textId, String text) {
        final int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        ((TextView)trackInfoView.findViewById(textId)).setText(text);
        trackInfoView.findViewById(textId).setVisibility(visibility);
    }

    // The tags of an asset or remote track: shown in dialog 2, or "unable to get track info" when unreadable.
    public void onTrackInfoLoaded(SongInfo songInfo) {
        // The progress dialog is removed first, whether or not info was found.
        removeDialog(3);
        if (songInfo != null) {
            // Title and description come from the playlist item; only artist, album and year come
            // from the tags.
            infoTitle = pendingTrackItem.getTitle();
            infoArtist = songInfo.getArtist();
            infoAlbum = songInfo.getAlbum();
            infoYear = songInfo.getYear();
            infoStreamDetails = "";
            infoDescription = pendingTrackItem.getDescription();
            // Reset before showing, so a dialog reused from an earlier track does not open
            // scrolled down.
            scrollTrackInfoToTop();
            infoDialogShown = true;
            showDialog(2);
        } else {
            Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        // Both clears run after success and after failure, so a later fetch starts from an empty
        // state.
        clearPendingItem();
        clearTrackInfoTask();
    }

    void clearPendingItem() {
        pendingTrackItem = null;
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // New info is shown from its top.
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        // A row click plays that row's track, if the audio service is bound.
        playTrack(position);
        super.onListItemClick(list, v, position, id);
    }

    /**
     * Hands this screen's playlist to the service before asking it to play, so the index below
     * refers to this playlist; does nothing while the service is not bound.
     */
    private void playTrack(int track) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setAutoResume(isAutoResume());
            Intent i = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            i.putExtra("com.mivorio.dev331365.app406915.extra.TRACK_INDEX", track);
            startService(i);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                // A negative current index starts from the first track, e.g. -1 becomes 0.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.indicator_shuffle_box) {
            setModes(getPlaylistMode() == PlaylistMode.SHUFFLE ? PlaylistMode.SEQUENTIAL : PlaylistMode.SHUFFLE, getRepeatMode());
        } else if (id == R.id.indicator_repeat_box) {
            // Steps to the next repeat mode in declaration order and wraps to the first, e.g.
            // ordinal 2 of 3 modes gives (2+1)%3 = 0.
            setModes(getPlaylistMode(), RepeatMode.values()[(getRepeatMode().ordinal() + 1) % RepeatMode.values().length]);
        } else if (isPlayingThisPlaylist()) {
            // Any id that is not pause, stop or prev falls through to the next action.
            String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only drags by the user seek; the progress uses the same units as the service's position,
        // since the maximum is its duration.
        if (fromUser && isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
            setElapsedTimeText(TimeFormat.format(progress));
        }
    }

    public void onStartTrackingTouch(SeekBar bar) {
    }

    public void onStopTrackingTouch(SeekBar bar) {
    }

    // Shuffle and repeat are kept for every audio screen, and set on this playlist (which the service plays).
    private void setModes(PlaylistMode playlistMode, RepeatMode repeat) {
        // commit writes the preferences before returning, so the getters below read the new modes
        // at once.
        getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", playlistMode.name()).putString("REPEAT_MODE", repeat.name()).commit();
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            playlist.setRepeatMode(repeat);
        }
        refreshPlaylistInfo();
    }

    RepeatMode getRepeatMode() {
        // Falls back to OFF when nothing has been stored.
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    PlaylistMode getPlaylistMode() {
        // Falls back to SEQUENTIAL when nothing has been stored.
        return PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    // The indicators show the shuffle and repeat modes.
    void refreshPlaylistInfo() {
        ((TextView)findViewById(R.id.indicator_shuffle_box)).setText(getPlaylistMode() == PlaylistMode.SHUFFLE ? R.string.menu_shuffle_on : R.string.menu_shuffle_off);
        ((TextView)findViewById(R.id.indicator_repeat_box)).setText(new int[] {R.string.menu_repeat_off, R.string.menu_repeat_single, R.string.menu_repeat_all}[getRepeatMode().ordinal()]);
    }

    /**
     * The adapter holds the playlist the list rows show.
     */
    void bindPlaylist(Playlist p) {
        ((PlaylistAdapter)getListAdapter()).setPlaylist(p);
    }

    /**
     * Long-pressing a row then opens the context menu built in onCreateContextMenu.
     */
    void setupListView(ListView l) {
        registerForContextMenu(l);
    }

    // A saved playlist comes back with its current track in view.
    void onPlaylistLoaded() {
        // A negative current index selects the first row.
        getListView().setSelection(Math.max(playlist.getCurrentIndex(), 0));
    }

    // Builds the playlist again from the track arrays (fetching the station playlist), then saves it.
    void onPlaylistNotLoaded() {
        // Built on the application context, not on this activity.
        final Intent i = new Intent("com.mivorio.dev331365.app406915.Audio50368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio50368_PlaylistManager.class);
        // The expander's playlist is handed over through the static setter before the service
        // starts, as with saving.
        Audio50368_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(this)
                .setBaseName("Audio50368/audio_playlist_406915_331365_50368")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setOwner(getClass().getName()).build());
        // Parallel arrays, read by resource id: files, titles, descriptions and track types.
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILES_RES_ID", R.array.Audio50368_track_files);
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50368_track_titles);
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50368_track_descriptions);
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50368_track_types);
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", "Audio50368_playlist.json");
        // Saving after expanding is why onStop skips its own save while an expand runs.
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner stays until onExpandFinished clears it.
        showProgressAction();
    }

    /**
     * When the menu item exists the spinner is shown and no request is left pending; otherwise the
     * flag asks onCreateOptionsMenu to show it.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressSpinnerOn = false;
        } else {
            progressSpinnerOn = true;
        }
    }

    /**
     * Removes the spinner if shown and drops any pending request for one.
     */
    void onExpandFinished() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressSpinnerOn = false;
    }

    // The rows show which tracks the audio cache holds.
    void updateCacheState() {
        final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        // The adapter reads the cache service from its field, so it is set before the rows are
        // redrawn.
        adapter.cacheService = cacheService;
        adapter.notifyDataSetChanged();
    }

    void clearCacheService() {
        cacheService = null;
    }

    final boolean isPlayingThisPlaylist() {
        // False while either side is missing, so callers can use audioService after a true result.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Shows what the service plays of this playlist: its text, play or pause, and the position it follows.
    void updateCurrentTrack() {
        // While the service plays another playlist, the controls are left as they are.
        if (isPlayingThisPlaylist()) {
            setNowPlayingText(audioService.getNowPlayingText());
            setPlayingState(audioService.isPlaying());
            updateControls();
            refreshSeekPosition();
            refreshPlaybackState();
        }
    }

    // While this playlist plays, the seek bar and elapsed time follow the position each second.
    void refreshPlaybackState() {
        // Removing first keeps at most one update pending, however often this is called.
        seekBar.removeCallbacks(positionUpdater);
        if (isPlayingThisPlaylist() && audioService.isPlaying()) {
            // Reposts only while this playlist is playing, so the loop ends on pause, stop or
            // another playlist.
            seekBar.postDelayed(positionUpdater, 1000L);
        }
    }

    void refreshSeekPosition() {
        // Negative positions and positions of other playlists show as 0.
        final int position = isPlayingThisPlaylist() ? Math.max(audioService.getPosition(), 0) : 0;
        seekBar.setProgress(position);
        setElapsedTimeText(TimeFormat.format(position));
    }

    // The seek bar spans the track this playlist plays, and can be dragged unless it is a live stream.
    void updateControls() {
        // A position of -1 means no usable track: the maximum becomes 0 and the bar is disabled.
        final boolean active = isPlayingThisPlaylist() && audioService.getPosition() != -1;
        seekBar.setMax(active ? audioService.getDuration() : 0);
        // Live streams keep the bar visible but disabled, since they cannot be sought.
        seekBar.setEnabled(active && !audioService.getCurrentItem().getTrackType().isLiveStream());
    }

    void resetProgress() {
        seekBar.setProgress(0);
        // A fixed "0:00" text, without calling TimeFormat.
        setElapsedTimeText("0:00");
    }

    // Paused: the seek bar stays where the track paused.
    void onPlaybackPaused() {
        // The loop stops, and the bar is set once to the paused position.
        seekBar.removeCallbacks(positionUpdater);
        refreshSeekPosition();
    }

    // The list marks the track that now plays.
    void refreshNowPlaying() {
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }

    void setPlayingState(boolean playing) {
        // Pause shows only while this playlist plays; in every other case the play button shows.
        final boolean show = playing && isPlayingThisPlaylist();
        findViewById(R.id.play).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void setNowPlayingText(String text) {
        // The text is kept in a field as well as shown in the title view.
        nowPlayingText = text;
        ((TextView)findViewById(R.id.track_title)).setText(text);
    }

    void setElapsedTimeText(String elapsed) {
        ((TextView)findViewById(R.id.time_current)).setText(elapsed);
    }

    // Plays the first track once the service is bound, unless it plays this playlist or another one.
    void playIfNoSongPlayingCheck() {
        // An idle service plays the first track, and so does one stopped on another or no
        // playlist; a service stopped on this playlist stays stopped.
        if (audioService.isIdle() || (audioService.isStopped() && !isPlayingThisPlaylist())) {
            playTrack(0);
        }
    }

    void clearPendingAutoPlay() {
        // Clears the request to start playing once the service is bound.
        autoPlay = false;
    }

    // Tracks of this screen go on from where they were left (AudioService.setAutoResume).
    static boolean isAutoResume() {
        // Always true, so setAutoResume is always given true for this screen.
        return true;
    }

    static void logDebug() {
        // Logged under the "Audio50368" tag.
        Log.d("Audio50368", "bound to the audio service");
    }
}
