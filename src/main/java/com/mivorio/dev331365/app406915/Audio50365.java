/*
 * Shows a playlist screen whose tracks come from a playlist manager service. onCreate asks the
 * manager to load a saved file; a not-loaded reply makes the screen ask it to build the list from
 * resource arrays and save it, and any other manager reply hands over the manager's current
 * playlist. Taps send play, pause, stop, previous or next actions to AudioService, and the context
 * menu asks AudioCacheService to download or delete a track. Both services are bound in onStart
 * and unbound in onStop, where the playlist is also handed back to the manager to be saved. Track
 * info takes two dialogs: a progress dialog starts a background task, and the info dialog shows
 * the info fields.
 */
package com.mivorio.dev331365.app406915;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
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

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// The first audio screen: its tracks (two of its own, two on the web host, the station's playlist) loaded, expanded
// and saved by its playlist manager, played by AudioService and saved to the cache by AudioCacheService. One
// receiver hears both services and the manager.
public class Audio50365 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Prefix of every action and extra name built here, so it must match what the services send
     * and expect.
     */
    private static final String P = "com.mivorio.dev331365.app406915.";
    /**
     * onCreate, onStop and expandPlaylist all pass this name, so loading, saving and expanding
     * stay on the same file.
     */
    private static final String PLAYLIST_FILE = "Audio50365_playlist.json";
    /**
     * Null until the manager replies; until then every button only shows an error toast.
     */
    Playlist playlist;
    /**
     * Set by Connection when bound and cleared on disconnect; callers test them, directly or
     * through isPlayingThisPlaylist, before use.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * Kept so onDestroy can cancel a task still running; clearTrackInfoTask drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is up; only then does onSaveInstanceState keep the info fields.
     */
    boolean trackInfoShowing;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoStats;
    String infoImageUrl;
    /**
     * The info dialog's scroll offset, saved with the screen so the dialog can come back at the
     * same place.
     */
    int infoScrollY;
    /**
     * The track picked in the context menu, read when the progress dialog is prepared.
     */
    private AudioItem pendingTrackItem;
    private Bitmap albumArt;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Toasts and info runnables are posted here, so they run after onPrepareDialog has returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Runs updatePosition, which posts this again one second later while the track plays, giving a
     * once-a-second tick.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    private final ServiceConnection audioConnection = new Connection();
    private final ServiceConnection cacheConnection = new Connection();

    /**
     * One receiver for the manager, the player and the cache; the action alone picks what to
     * redraw.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Tested before the prefix branch, so a not-loaded reply always leads to expansion.
            if (Audio50365_PlaylistManager.BROADCAST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (action.startsWith(P + "Audio50365.PlaylistManager.")) {
                // Any other manager reply means its current playlist is ready to show.
                setPlaylist(Audio50365_PlaylistManager.getCurrentPlaylist());
            } else if (action.equals(P + "broadcast.ERROR")) {
                // The error shows in the title line only when this screen's playlist is the one
                // playing.
                if (isPlayingThisPlaylist()) {
                    ((TextView)findViewById(R.id.track_title)).setText(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            } else {
                // State, position, now-playing text and cache changes all redraw the player and
                // the rows.
                updatePlaybackUi();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls are inflated into the stub first, since the lookups below need their views.
        final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
        MenuHelper.applyMode(getSupportActionBar(), MenuHelper.getDisplayOptions(this));
        registerForContextMenu(getListView());
        // The adapter starts with no playlist; setPlaylist fills it when the manager replies.
        setListAdapter(new PlaylistAdapter(this, null, R.layout.audio_list_row_audio50368));

        // The array is saved only while the info dialog was up, so null means no dialog to
        // restore; its indices follow onSaveInstanceState: title, artist, album, genre, image URL.
        final String[] info = savedInstanceState != null ? savedInstanceState.getStringArray("TrackInfo") : null;
        if (info != null) {
            trackInfoShowing = true;
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoGenre = info[3];
            infoImageUrl = info[4];
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            // The picture itself is not saved, so it is fetched again from the URL.
            loadAlbumArt();
        }
        // The manager's answer arrives as a broadcast to the receiver registered in onStart.
        startService(new Intent(Audio50365_PlaylistManager.ACTION_LOAD, null, this, Audio50365_PlaylistManager.class)
                .putExtra(Audio50365_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(P + "audio.action.START", null, this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        bindService(new Intent(P + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Every action the receiver handles must be listed here, or it never arrives.
        final IntentFilter filter = new IntentFilter(Audio50365_PlaylistManager.BROADCAST_LOADED);
        filter.addAction(Audio50365_PlaylistManager.BROADCAST_NOT_LOADED);
        filter.addAction(Audio50365_PlaylistManager.BROADCAST_EXPANDED);
        filter.addAction(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The manager is given this screen's copy, so its mode and current track are what get
        // saved.
        if (playlist != null) {
            Audio50365_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(Audio50365_PlaylistManager.ACTION_SAVE, null, this, Audio50365_PlaylistManager.class)
                    .putExtra(Audio50365_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        }
        unbindService(audioConnection);
        unbindService(cacheConnection);
        unregisterReceiver(receiver);
        // Stops the once-a-second tick while the screen is not visible.
        seekBar.removeCallbacks(positionUpdater);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // Cancelled so its result does not reach a destroyed screen.
            trackInfoTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoShowing) {
            // Read from the view now, since the field holds only the offset restored at creation.
            infoScrollY = trackInfoView.getScrollY();
            outState.putInt("TrackInfoScrollY", infoScrollY);
            outState.putStringArray("TrackInfo", new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoImageUrl});
        }
    }

    // The playlist's tracks come from the arrays; the manager fetches the station's entries and saves the result.
    final void expandPlaylist() {
        // The manager starts from the expander's playlist and adds the tracks named by the arrays
        // below.
        Audio50365_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(this)
                .setBaseName("Audio50365/audio_playlist_406915_331365_50365").build());
        startService(new Intent(Audio50365_PlaylistManager.ACTION_EXPAND, null, this, Audio50365_PlaylistManager.class)
                .putExtra(Audio50365_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio50365_track_files)
                .putExtra(Audio50365_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio50365_track_titles)
                .putExtra(Audio50365_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio50365_track_descriptions)
                .putExtra(Audio50365_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio50365_track_types)
                .putExtra(Audio50365_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio50365_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    // Shows the playlist; while the service plays the same one, the service's copy (its current track) is the one shown.
    private void setPlaylist(Playlist p) {
        // Showing the service's own object means its current index and modes are the ones the rows
        // reflect.
        if (audioService != null && p != null && p.isSameAs(audioService.getPlaylist())) {
            p = audioService.getPlaylist();
        }
        playlist = p;
        ((PlaylistAdapter)getListAdapter()).setPlaylist(p);
        updatePlaybackUi();
    }

    final boolean isPlayingThisPlaylist() {
        // Compares by isSameAs, since the screen and the service may hold different objects for
        // the same list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    final void updatePlaybackUi() {
        // Active needs both this playlist in the player and a track loaded; playing also needs it
        // not paused, so play and pause swap.
        final boolean active = isPlayingThisPlaylist() && audioService.isActive();
        final boolean playing = active && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView)findViewById(R.id.track_title)).setText(active ? audioService.getNowPlayingText() : "");
        updatePosition();
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        // Runs on every redraw, so the rows' cache marks follow downloads and deletions.
        refreshCacheState();
    }

    private void updatePosition() {
        // Dropped first so at most one tick is ever pending.
        seekBar.removeCallbacks(positionUpdater);
        // -1 stands for nothing of this playlist playing; then the bar's maximum is 0.
        final int position = isPlayingThisPlaylist() ? audioService.getPosition() : -1;
        seekBar.setMax(position != -1 ? audioService.getDuration() : 0);
        // Turns -1 into 0, so an idle bar shows the start and the text shows zero time.
        seekBar.setProgress(Math.max(position, 0));
        setPositionText(TimeFormat.format(Math.max(position, 0)));
        // A paused or stopped track gets no further tick; the next broadcast restarts it.
        if (position != -1 && audioService.isPlaying()) {
            seekBar.postDelayed(positionUpdater, 1000L);
        }
    }

    void setPositionText(String text) {
        ((TextView)findViewById(R.id.time_current)).setText(text);
    }

    // A live stream has no position to go to.
    boolean canSeek() {
        return isPlayingThisPlaylist() && audioService.isActive() && !audioService.getCurrentItem().getTrackType().isLiveStream();
    }

    boolean cacheFileExists(String uri) {
        // Read once into a local, so the null test and the call use the same service even if the
        // field is cleared meanwhile.
        final AudioCacheService cache = cacheService;
        return cache != null && new File(cache.getLocalPath(uri)).exists();
    }

    private void refreshCacheState() {
        // A new task each time, since an AsyncTask instance can run only once.
        final CacheStatusUpdateTask task = new CacheStatusUpdateTask();
        task.activity = this;
        task.execute();
    }

    private void playTrack(int index) {
        if (audioService != null && playlist != null) {
            // The player takes this screen's playlist before the play action, so the index refers
            // to these rows.
            audioService.setPlaylist(playlist);
            audioService.setAutoResume(false);
            // The index is the row position; onClick passes the current index instead.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        }
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        playTrack(position);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle_box) {
            // The new mode is the opposite of the current one: shuffle on from any other mode,
            // sequential from shuffle.
            final boolean shuffle = playlist.getPlaylistMode() != PlaylistMode.SHUFFLE;
            playlist.setPlaylistMode(shuffle ? PlaylistMode.SHUFFLE : PlaylistMode.SEQUENTIAL);
            Toast.makeText(this, shuffle ? "Shuffle is on." : "Shuffle is off.", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat_box) {
            // Steps through the first three repeat modes: ordinal 2 becomes (2 + 1) % 3 = 0, back
            // to the first.
            final RepeatMode mode = RepeatMode.values()[(playlist.getRepeatMode().ordinal() + 1) % 3];
            playlist.setRepeatMode(mode);
            // The string is picked by the same ordinal, so the three strings must stay in the
            // enum's order.
            Toast.makeText(this, new int[] {R.string.repeat_is_off, R.string.repeating_current_song, R.string.repeating_all_songs}[mode.ordinal()], Toast.LENGTH_SHORT).show();
        } else if (id == R.id.play) {
            // A current index of -1, before anything played, starts the first track.
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        } else if (isPlayingThisPlaylist()) {
            // Any id other than pause, stop or prev sends the next action; these run only while
            // this playlist is in the player.
            final String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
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

    // Track info for every track; a track on the web can be saved to the cache, or deleted from it once there.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        final AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item.getTitle());
        // The group id marks the action (6 info, 12 download, 19 delete) and the item id carries
        // the row position for onContextItemSelected.
        menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
        if (item.isCacheable() && cacheService != null) {
            // A cached track offers deletion only, an uncached one download only.
            if (cacheService.isDownloaded(item.getUri())) {
                menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete);
            } else {
                menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id is the row position set in onCreateContextMenu.
        final AudioItem item = playlist.getItem(menuItem.getItemId());
        switch (menuItem.getGroupId()) {
            case 6:
                pendingTrackItem = item;
                // Showing the progress dialog starts the task, in onPrepareDialog.
                showDialog(3);
                return true;
            case 12:
                cacheService.startDownload(item.getUri(), false, false);
                return true;
            case 19:
                cacheService.deleteItem(item.getUri());
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return AboutDialogFactory.createAboutDialog(this);
            case 2:
                // Kept in a field because onPrepareDialog, showAlbumArt and onSaveInstanceState
                // all read it.
                trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info_audio50366, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio50365ClearFlagOnClick(this))
                        .setOnCancelListener(new Audio50365ClearFlagOnCancel(this))
                        .create();
            case 3:
                final ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new Audio50365CancelTaskOnCancel(this));
                return d;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0
                    ? infoTitle : getString(R.string.track_has_no_title));
            // Each line is hidden when its value is empty.
            showInfoLine(R.id.artist_text, R.string.heading_artist, infoArtist);
            showInfoLine(R.id.album_text, R.string.heading_album, infoAlbum);
            showInfoLine(R.id.genre_text, R.string.heading_genre, infoGenre);
            showAlbumArt();
            // Posted rather than run now, so the scroll happens once the dialog's view is in
            // place.
            trackInfoView.post(new Audio50365ScrollToPositionRunnable(this, (ScrollView)trackInfoView));
        } else if (id == 3) {
            // The tags of a file are read in the background; a live stream shows what its item says.
            final AudioItem item = pendingTrackItem;
            // No picked track leaves only an error toast.
            if (item == null) {
                mainHandler.post(new Audio50365UnableToGetTrackInfoToast(this));
            } else if (item.getTrackType().isLiveStream()) {
                mainHandler.post(new Audio50365ShowTrackInfoRunnable(this, item));
            } else if (item.isAsset()) {
                try {
                    final AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio50365TrackInfoLoadedCallback(this, item));
                    // Assets live under the playlist's folder, so the path is that folder, a slash
                    // and the item's URI.
                    task.execute(getAssets().openFd(playlist.getFolder() + "/" + item.getUri()));
                    trackInfoTask = task;
                } catch (IOException e) {
                    mainHandler.post(new Audio50365UnableToGetTrackInfoToast(this));
                }
            } else {
                // A track on the web has its tags read from its URI in the background.
                final RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio50365TrackInfoLoadedCallback(this, item));
                task.execute(item.getUri());
                trackInfoTask = task;
            }
        }
    }

    private void showInfoLine(int viewId, int headingId, String value) {
        final TextView line = (TextView)trackInfoView.findViewById(viewId);
        // The heading is set even for a null value, which then shows "null" but stays hidden by
        // the next line.
        line.setText(getString(headingId) + ": " + value);
        line.setVisibility(value != null && value.length() > 0 ? View.VISIBLE : View.GONE);
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    // The info dialog of the last track goes: the next one is built afresh.
    void dismissTrackInfoDialog() {
        // Removing, not dismissing, makes the next showDialog(2) call onCreateDialog again with a
        // new view.
        removeDialog(2);
    }

    // The picture at the track's image URL, fetched in the background for the info dialog.
    void loadAlbumArt() {
        // Cleared first, so a failed or absent URL never leaves the previous track's picture.
        albumArt = null;
        if (infoImageUrl != null && infoImageUrl.length() > 0) {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... urls) {
                    try {
                        final InputStream in = new URL(urls[0]).openStream();
                        try {
                            return BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        // A failed fetch leaves the picture null, which hides it.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap art) {
                    albumArt = art;
                    // The dialog may not exist yet; its prepare step shows the picture then.
                    if (trackInfoView != null) {
                        showAlbumArt();
                    }
                }
            }.execute(infoImageUrl);
        }
    }

    private void showAlbumArt() {
        // Needs trackInfoView, so it is only called once the info dialog has been created.
        final ImageView art = (ImageView)trackInfoView.findViewById(R.id.album_art);
        art.setImageBitmap(albumArt);
        art.setVisibility(albumArt != null ? View.VISIBLE : View.GONE);
    }

    // Binds one of the two services: the player or the cache.
    private final class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both services return a ServiceBinder; the service's type tells which connection this
            // is.
            final Service service = ((ServiceBinder)binder).getService();
            if (service instanceof AudioService) {
                audioService = (AudioService)service;
                // Re-run so that, now the player is known, its copy of the same playlist replaces
                // this one.
                setPlaylist(playlist);
            } else {
                cacheService = (AudioCacheService)service;
                ((PlaylistAdapter)getListAdapter()).cacheService = cacheService;
                cacheService.setPendingLoad("Audio50365_cache.dat");
                // With the cache known, the rows can show which tracks it holds.
                refreshCacheState();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Told apart by class name, since there is no service object to test here.
            if (name.getClassName().equals(AudioService.class.getName())) {
                audioService = null;
            } else {
                cacheService = null;
            }
        }
    }
}
