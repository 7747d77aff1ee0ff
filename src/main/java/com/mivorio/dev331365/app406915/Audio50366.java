/*
 * Plays a list of audio tracks through AudioService, keeping remote ones in AudioCacheService.
 * onCreate asks the playlist manager for the saved list; when it has none, the manager builds one
 * from the track arrays and saves it, and onStop hands the list back to be saved. onStart binds
 * both services and registers four receivers, which call back into this class; onStop undoes each
 * of these, bound flags making sure a bind that failed is never unbound. Shuffle and repeat are
 * kept in shared preferences and copied onto the playlist. Track info takes two dialogs: a
 * progress dialog starts a task fitting the track kind, and the info dialog shows the info fields.
 */
package com.mivorio.dev331365.app406915;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// A list of audio tracks (in the app, on the web, a live station) played by AudioService; remote tracks can be
// kept in the AudioCacheService. Its helpers are the Audio50366$* receivers and the classes typed to it.
public class Audio50366 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Prefix of every action, extra and preference name built here, so it must match the services
     * and receivers.
     */
    private static final String P = "com.mivorio.dev331365.app406915.";
    /**
     * Passed on load, save and expand, so all three use the same file.
     */
    private static final String PLAYLIST_FILE = "Audio50366_playlist.json";
    // A track played again goes on where it was stopped.
    private static final boolean AUTO_RESUME = true;
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AdHelper adHelper = new AdHelper();
    /**
     * -1 until onCreate reads the display options; onStart applies it to the action bar.
     */
    int actionBarMode = -1;
    AudioService audioService;
    /**
     * True only when bindService succeeded, so onStop unbinds just what was bound and onStart does
     * not bind twice.
     */
    boolean audioServiceBound;
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    Playlist playlist;
    boolean pendingAutoPlay;
    SeekBar seekBar;
    /**
     * Moves the seek bar along with the track; updatePlayerControls runs it once to start.
     */
    Runnable progressUpdater = new Audio50366ProgressUpdateRunnable(this);
    /**
     * Kept so the now-playing line survives a re-created screen.
     */
    String nowPlayingText;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    boolean trackInfoShowing;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoStats;
    String infoImageUrl;
    /**
     * Offset of the info dialog's scroll view; reset to 0 for each new track.
     */
    int scrollPosition;
    View blinkView;
    /**
     * Shared with the blink runnable, which hides and shows the elapsed time.
     */
    boolean blinkVisible;
    private final Runnable blinker = new BlinkVisibilityRunnable(this);
    /**
     * Calls showPausedState again, which re-posts the blink every 500 ms while paused.
     */
    private final Runnable pauseBlinker = new Runnable() {
        public void run() {
            showPausedState();
        }
    };
    private final Handler mainHandler = new Handler();
    private final ServiceConnection playerConnection = new Audio50366AudioServiceConnection(this);
    private final ServiceConnection cacheConnection = new Audio50366CacheServiceConnection(this);
    private Audio50366AudioServiceReceiver audioServiceReceiver;
    private Audio50366PlaylistManagerReceiver playlistManagerReceiver;
    private Audio50366SetRingtoneReceiver setRingtoneReceiver;
    private Audio50366AudioCacheServiceReceiver cacheServiceReceiver;
    private View trackInfoView;
    private Drawable albumArt;
    private Parcelable savedListState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.inflate();
        ((TextView) findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
        blinkView = findViewById(R.id.time_current);
        actionBarMode = MenuHelper.getDisplayOptions(this);
        ActionBar actionBar = getSupportActionBar();
        // The ad helper returns no view, so the bar has no ad.
        MenuHelper.initActionBar(actionBar, false, adHelper.getAdView(this, "list"));
        MenuHelper.applyMode(actionBar, actionBarMode);
        registerForContextMenu(getListView());
        // 0x7f333333 is ARGB: alpha 0x7f, about half opaque, over a dark gray.
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // onSaveInstanceState always stores the six strings, in this order, so the indices
            // match.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoGenre = info[3];
            infoStats = info[4];
            infoImageUrl = info[5];
            // Loaded again from its URI, since the picture is not saved.
            loadAlbumArt();
            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY");
            savedListState = savedInstanceState.getParcelable("listState");
            setNowPlayingText(savedInstanceState.getString("StatusText"));
        }
        // The indicators come from preferences, so they are right before any playlist arrives.
        updateButtons();
        // A saved playlist up to a day old is taken; else the manager builds it from the track arrays.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
        // The volume keys then adjust music rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        ActivityHelper.setup(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so restoreSelection can bring back the list's scroll position.
        outState.putParcelable("listState", getListView().onSaveInstanceState());
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The offset is read only while the dialog exists; otherwise the restored value stays
        // unsaved.
        if (trackInfoShowing && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.getScrollY());
        }
        // Written even when no dialog is showing, so onCreate can always index the array.
        outState.putStringArray("TrackInfo", new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoStats, infoImageUrl });
        outState.putString("StatusText", nowPlayingText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        MenuHelper.updateActionBar(getSupportActionBar(), actionBarMode);
        if (!audioServiceBound) {
            Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
            // Player type 3 is also set by playTrack, so the player is of this kind both when
            // bound and when told to play.
            intent.putExtra(P + "extra.PLAYER_TYPE", 3);
            audioServiceBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(P + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver gets its own filter; every action they handle must be listed, or it never
        // arrives.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new Audio50366AudioServiceReceiver(this);
        registerReceiver(audioServiceReceiver, filter);
        filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new Audio50366SetRingtoneReceiver(this);
        registerReceiver(setRingtoneReceiver, filter);
        filter = new IntentFilter(P + "Audio50366.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(P + "Audio50366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(P + "Audio50366.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction(P + "Audio50366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction(P + "Audio50366.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new Audio50366PlaylistManagerReceiver(this);
        registerReceiver(playlistManagerReceiver, filter);
        // What the cache shows for a track changes with these.
        filter = new IntentFilter(P + "AudioCache.broadcast.LOADED");
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheServiceReceiver = new Audio50366AudioCacheServiceReceiver();
        // This receiver gets its screen by field rather than through its constructor.
        cacheServiceReceiver.activity = this;
        registerReceiver(cacheServiceReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        // The tracker's pauseAll runs before the screen's own pause is reported.
        LifecycleTracker.pauseAll();
        LifecycleTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlist != null) {
            // The manager saves this copy, so mode and current track survive a restart.
            Audio50366_PlaylistManager.setCurrentPlaylist(playlist);
            Intent i = new Intent(P + "Audio50366.PlaylistManager.action.SAVE", null, this, Audio50366_PlaylistManager.class);
            startService(i.putExtra(P + "PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        }
        if (audioServiceBound) {
            unbindService(playerConnection);
            audioServiceBound = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // All four were registered in onStart, so each unregister has its pair.
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(setRingtoneReceiver);
        unregisterReceiver(playlistManagerReceiver);
        unregisterReceiver(cacheServiceReceiver);
        // No seek-bar tick runs while the screen is stopped.
        seekBar.removeCallbacks(progressUpdater);
        // Runs after the services are unbound and the receivers removed.
        LifecycleTracker.stopAll();
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            // Cancelled so its callback does not touch a destroyed screen; cleared so no later
            // call cancels it again.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Late callbacks then see no player and leave the views alone.
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    private void loadPlaylist(long maxage) {
        Intent i = new Intent(P + "Audio50366.PlaylistManager.action.LOAD", null, this, Audio50366_PlaylistManager.class);
        i.putExtra(P + "PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // A saved file older than this many milliseconds is not taken; onCreate passes one day,
        // 86,400,000.
        i.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(i);
    }

    final void expandPlaylist() {
        // The manager starts from the expander's playlist and fills in the tracks from the arrays
        // below.
        Audio50366_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(this)
                .setBaseName("Audio50366/audio_playlist_406915_331365_50366").build());
        Intent i = new Intent(P + "Audio50366.PlaylistManager.action.EXPAND", null, this, Audio50366_PlaylistManager.class);
        i.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio50366_track_files);
        i.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50366_track_titles);
        i.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50366_track_descriptions);
        i.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50366_track_types);
        i.putExtra(P + "PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The expanded list is written to the same file, so the next load finds it.
        i.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
    }

    final void onPlaylistNotLoaded() {
        // Nothing saved, or too old, so the list is built afresh.
        expandPlaylist();
    }

    final void onPlaylistExpandFinished() {
        // Still no playlist after expansion means it failed, and the user is told.
        if (playlist == null) {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Replaces the list's adapter with one for the given playlist.
    static void setListAdapter(Audio50366 activity, Playlist playlist) {
        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        // Created on first use; later calls keep the adapter and only swap its playlist.
        if (adapter == null) {
            activity.setListAdapter(new PlaylistAdapter(activity, playlist, R.layout.audio_list_row_audio50368));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    // Brings the playlist's current track into view.
    static void updateListView(Audio50366 activity, ListView listView) {
        // An index of -1 before anything played is not valid, so the list is left where it is.
        if (activity.playlist.isValidIndex(activity.playlist.getCurrentIndex())) {
            listView.setSelection(activity.playlist.getCurrentIndex());
        }
    }

    final void refreshList() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // The list as it was before the screen was re-created.
    final void restoreSelection() {
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            // Cleared after one use, so later reloads do not jump back to the old position.
            savedListState = null;
        }
    }

    // The rows show which tracks the cache holds; the task brings the cache index in line with the files and the player.
    final void refreshCacheState() {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // Given the current service, which may be null after clearCacheService; the rows then
            // show nothing cached.
            adapter.cacheService = cacheService;
            adapter.notifyDataSetChanged();
        }
        // A new task each call, since an AsyncTask instance can run only once.
        CacheUpdateTask task = new CacheUpdateTask();
        task.audio = this;
        task.execute();
    }

    final void clearCacheService() {
        cacheService = null;
    }

    // Whether the cache holds the track's file.
    final boolean isCached(String uri) {
        // A null or empty URI, or no cache service, counts as not cached.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getLocalPath(uri)).exists();
    }

    static boolean isAutoResume() {
        return AUTO_RESUME;
    }

    static void logDebug() {
        // Frame 0 of the trace is this method, so frame 1 is the caller whose location is logged.
        Log.d("Audio50366", "at " + new Throwable().getStackTrace()[1]);
    }

    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    final boolean isSeekable() {
        // A missing current item or a live stream makes the bar unusable.
        return isPlayingThisPlaylist() && audioService.getCurrentItem() != null && !audioService.getCurrentItem().getTrackType().isLiveStream();
    }

    final void playIfNoSongPlayingCheck() {
        // Needs the player and the playlist set; an idle player starts the current track, or the
        // first when the index is -1.
        if (!audioService.isActive()) {
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    final void clearPendingAutoPlay() {
        pendingAutoPlay = false;
    }

    private void playTrack(int index) {
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            // Type and auto-resume are set before each play, so they hold even if another screen
            // changed them.
            audioService.setPlayerType(3);
            audioService.setAutoResume(AUTO_RESUME);
            // The index refers to this screen's rows, since the player was just given this
            // playlist.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        }
    }

    // The player's views as the service stands, once it is bound.
    final void updatePlayerViews() {
        updateTrackDisplay();
        updateButtons();
        // Play or pause is shown only when this playlist is the one playing.
        setPlayingState(isPlayingThisPlaylist() && audioService.isPlaying());
    }

    final void updateTrackDisplay() {
        // Leaves the text as it is when this playlist is not the active one, such as the text
        // restored in onCreate.
        if (isPlayingThisPlaylist() && audioService.isActive()) {
            setNowPlayingText(audioService.getNowPlayingText());
            // Pause is shown for any state that is not paused.
            setPlayingState(!audioService.isPaused());
        }
    }

    // The shuffle and repeat indicators.
    final void updateButtons() {
        ((TextView) findViewById(R.id.indicator_shuffle_box)).setText(getPlaylistMode() == PlaylistMode.SHUFFLE
                ? R.string.menu_shuffle_on : R.string.menu_shuffle_off);
        // Any mode other than OFF and ONE_TRACK shows as repeat all.
        RepeatMode mode = getRepeatMode();
        ((TextView) findViewById(R.id.indicator_repeat_box)).setText(mode == RepeatMode.OFF ? R.string.menu_repeat_off
                : mode == RepeatMode.ONE_TRACK ? R.string.menu_repeat_single : R.string.menu_repeat_all);
    }

    // The seek bar follows the player: usable on a track that can seek, kept at its position while it plays.
    final void updatePlayerControls() {
        // Dropped first so at most one update is pending.
        seekBar.removeCallbacks(progressUpdater);
        seekBar.setEnabled(isSeekable());
        if (isPlayingThisPlaylist()) {
            // A negative duration gives a maximum of 0.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            // Run at once, so the bar shows the position now instead of after a delay.
            progressUpdater.run();
        }
        // Also starts or stops the blinking to match the new state.
        showPausedState();
    }

    final void setPlayingState(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    final void onPlaybackStopped() {
        // A stopped track shows the start and zero time.
        seekBar.setProgress(0);
        setPositionText("0:00");
    }

    // While paused, the elapsed time blinks.
    final void showPausedState() {
        // Both are removed first, so only one blink cycle is ever pending.
        blinkView.removeCallbacks(blinker);
        blinkView.removeCallbacks(pauseBlinker);
        if (audioService != null && audioService.isPaused()) {
            // The blink runs now and this method again 500 ms later, repeating while the player
            // stays paused.
            blinkView.post(blinker);
            blinkView.postDelayed(pauseBlinker, 500L);
        } else {
            // Made visible here, so a blink that stopped while hidden does not leave the time
            // invisible.
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    final void setNowPlayingText(String text) {
        nowPlayingText = text;
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    final void setPositionText(String text) {
        ((TextView) findViewById(R.id.time_current)).setText(text);
    }

    final PlaylistMode getPlaylistMode() {
        // Shuffle and repeat live in one preference file shared by all three methods; missing
        // values mean sequential and off.
        return PlaylistMode.valueOf(getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL"));
    }

    final RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
    }

    private void setPlayModes(PlaylistMode playlistMode, RepeatMode mode) {
        SharedPreferences.Editor editor = getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).edit();
        // commit writes before returning, so the getters read the new values straight away.
        editor.putString("PLAYLIST_MODE", playlistMode.name()).putString("REPEAT_MODE", mode.name()).commit();
        // With no playlist yet, only the preferences change; the playlist takes its modes
        // elsewhere.
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            playlist.setRepeatMode(mode);
        }
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.indicator_shuffle_box) {
            // The repeat mode stays as is; only shuffle flips.
            setPlayModes(getPlaylistMode() == PlaylistMode.SHUFFLE ? PlaylistMode.SEQUENTIAL
                    : PlaylistMode.SHUFFLE, getRepeatMode());
        } else if (id == R.id.indicator_repeat_box) {
            // Steps through the first three repeat modes, for example ordinal 2 to (2 + 1) % 3 =
            // 0.
            setPlayModes(getPlaylistMode(), RepeatMode.values()[(getRepeatMode().ordinal() + 1) % 3]);
        } else if (id == R.id.play) {
            if (playlist != null) {
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (audioService != null && (id == R.id.pause || id == R.id.stop || isPlayingThisPlaylist())) {
            String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        playTrack(position);
        super.onListItemClick(list, v, position, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    // Track info for every track; a remote track goes into the cache, or out of it once there.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // With no playlist, or no item at that row, no items are added.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            // Group id marks the action (6 info, 12 download, 19 delete); item id carries the row
            // for onContextItemSelected.
            menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            if (item.isCacheable() && cacheService != null) {
                if (isCached(item.getUri())) {
                    menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete);
                } else {
                    menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id is the row set in onCreateContextMenu.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        if (menuItem.getGroupId() == 6) {
            pendingTrackItem = item;
            // A new track's info starts at the top of the dialog.
            scrollPosition = 0;
            showDialog(3);
        } else if (menuItem.getGroupId() == 12 && cacheService != null) {
            cacheService.startDownload(item.getUri(), false, false);
        } else if (menuItem.getGroupId() == 19 && cacheService != null) {
            cacheService.deleteItem(item.getUri());
        }
        // Handled even when no cache service was there to act.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return AboutDialogFactory.createAboutDialog(this);
            case 2:
                // Kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio50366, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio50366ClearFlagOnClick(this))
                        .setOnCancelListener(new Audio50366ClearFlagOnCancel(this))
                        .create();
            case 3:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new Audio50366CancelTaskOnCancel(this));
                return d;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Heading 0 means the text is shown alone, without a label.
            setInfoText(R.id.title_text, 0, infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            setInfoText(R.id.artist_text, R.string.heading_artist, infoArtist);
            setInfoText(R.id.album_text, R.string.heading_album, infoAlbum);
            setInfoText(R.id.genre_text, R.string.heading_genre, infoGenre);
            setInfoText(R.id.stats_text, 0, infoStats);
            ImageView art = (ImageView) trackInfoView.findViewById(R.id.album_art);
            art.setImageDrawable(albumArt);
            // The picture loaded by loadAlbumArt, hidden when there is none.
            art.setVisibility(albumArt != null ? View.VISIBLE : View.GONE);
            // Posted so the scroll happens once the dialog's view is in place.
            trackInfoView.post(new Audio50366ScrollToPositionRunnable(this, (ScrollView) trackInfoView));
        } else if (id == 3) {
            // Re-created with the screen, it has no track to get the info of.
            AudioItem item = playlist != null ? pendingTrackItem : null;
            if (item == null) {
                mainHandler.post(new Audio50366UnableToGetTrackInfoToast(this));
            } else if (item.getTrackType().isLiveStream()) {
                // A live stream has its details read from the stream at its URI.
                StreamTrackInfoTask task = new StreamTrackInfoTask(new StreamMetadataLoadedCallback(this, item));
                // Stored before execute, so onDestroy can cancel it from the start.
                trackInfoTask = task;
                task.execute(item.getUri());
            } else if (item.isAsset()) {
                try {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio50366TrackInfoLoadedCallback(this, item));
                    // Assets live under the playlist's folder: the folder, a slash and the item's
                    // URI.
                    task.execute(getAssets().openFd(playlist.getFolder() + "/" + item.getUri()));
                    trackInfoTask = task;
                } catch (IOException e) {
                    // An asset that cannot be opened leaves only an error toast.
                    mainHandler.post(new Audio50366UnableToGetTrackInfoToast(this));
                }
            } else if (item.isCacheable()) {
                // Remote tracks have their tags read from the web address.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio50366TrackInfoLoadedCallback(this, item));
                trackInfoTask = task;
                task.execute(item.getUri());
            } else {
                // A track with no tags to read shows what the playlist knows of it.
                mainHandler.post(new Audio50366ShowTrackInfoRunnable(this, item));
            }
        }
    }

    private void setInfoText(int id, int headingId, String text) {
        TextView view = (TextView) trackInfoView.findViewById(id);
        // A null text under a heading becomes "Heading: null", but the next line hides it.
        view.setText(headingId != 0 ? getString(headingId) + ": " + text : text);
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    final void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // The info dialog is built again for the next track.
    final void dismissTrackInfoDialog() {
        // Removing, not dismissing, makes the next showDialog(2) build a new view.
        removeDialog(2);
    }

    // The picture at infoImageUrl (a file or content URI) for the track info dialog.
    final void loadAlbumArt() {
        // Cleared first, so a failed load never keeps the previous track's picture.
        albumArt = null;
        if (infoImageUrl != null && infoImageUrl.length() > 0) {
            try {
                // Read on the calling thread through the content resolver.
                InputStream in = getContentResolver().openInputStream(Uri.parse(infoImageUrl));
                albumArt = Drawable.createFromStream(in, infoImageUrl);
                in.close();
            } catch (IOException e) {
                // The failure is logged and the picture stays null, which hides it in the dialog.
                Log.w("Audio50366", e);
            }
        }
    }
}
