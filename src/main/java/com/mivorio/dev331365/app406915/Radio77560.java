/*
 * Shows a radio playlist as a list and drives playback by sending action intents to an
 * AudioService, whose reference arrives through a service connection. The playlist comes from one
 * of two sources. Either it is built at once from the track array resources, or a
 * Radio77560_PlaylistManager service is asked to load, expand or save it, and the result comes
 * back as broadcasts to a receiver that onStart registers. State shared across the class includes
 * playlist, audioService, listOffset and the track-info fields, which onSaveInstanceState stores
 * and onCreate reads back. onStart binds the service and registers three receivers, and onStop
 * saves an expandable playlist, unbinds and unregisters them.
 */
package com.mivorio.dev331365.app406915;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener, so the single onClick method below handles the play, pause and
 * stop buttons wired in onCreate, plus any prev, next, shuffle and repeat views that route their
 * clicks here.
 */
public class Radio77560 extends SherlockListActivity implements View.OnClickListener {
    private static boolean sFirstRun = true;
    /**
     * audioService stays null until a connection object sets it, and onDestroy clears it.
     * listOffset is added to every list position to get a playlist index; at its default of 0 the
     * two are equal. actionBarMode and displayRotation start at -1, meaning not yet read, and
     * onCreate fills them. progressSpinnerOn records a spinner request that is waiting for the
     * refresh menu item. The flags ringtoneAllowed, notificationAllowed, alarmAllowed and
     * shareAllowed gate both the context menu entries and their actions. bindRequested prevents a
     * second bindService call before onStop resets it.
     */
    private ServiceConnection cacheConnection = new Radio77560AudioServiceConnection(this); int actionBarMode = -1; private ImageButton pauseButton; private ImageButton playButton; private boolean needRefreshAction; private int listOffset; private Parcelable savedListState; private android.os.AsyncTask playlistLoader; private TextView trackTitleView; private ImageView albumArtView; private static AdHelper adHelper = new AdHelper(); String trackInfoTitle; String trackInfoAlbum; String trackInfoArtist; String trackInfoYear; String trackInfoShoutcast; String trackInfoDescription; int trackInfoScrollY;Runnable positionUpdater = new PositionUpdater(this); private MenuItem refreshMenuItem; private boolean playlistExpandable; private boolean configChanging; private Radio77560PlaylistManagerReceiver playlistManagerReceiver; private ImageButton stopButton;private final Handler mainHandler = new Handler();Playlist playlist;AudioItem pendingTrackItem;boolean showingTrackInfo;TrackInfoTask trackInfoTask;private boolean progressSpinnerOn;boolean audioServiceStarted;boolean pendingListRefresh;private boolean shareAllowed = true;AudioService audioService;private boolean ringtoneAllowed = false;boolean serviceBound = false;private boolean notificationAllowed = false;private ServiceConnection audioConnection = new Radio77560AudioServiceConnection(this);private boolean alarmAllowed = false;private int displayRotation = -1;private boolean bindRequested = false;SeekBar seekBar;private PlayerType sourceType = PlayerType.STREAM;AudioCacheService audioCacheService;ProgressTimer progressTimer = new ProgressTimer(new TimerListener(this));private boolean showTrackInfoMenu = false;private View trackInfoView;private Toast toast = null;PlaylistLoadTask loadTask;

    /**
     * Items handled here set reuseThisMenu and return true straight away. Any other item goes to
     * MenuHelper.handleOptionsItem first and then to super. The shuffle items leave the flag
     * false, so after the mode changes the item is still passed on. The repeat items claim the
     * event only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean reuseThisMenu = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    // Stop is delivered as an intent built from the service's own action string
                    // and class, not as a direct method call, so the service handles it through
                    // its start-command path.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                reuseThisMenu = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so that refreshList can restore
                // it from the listIndex and listTop preferences once the expanded playlist
                // arrives.
                saveListPosition();
                expandPlaylist();
                reuseThisMenu = true;
                break;
            case R.id.share:
                // The share text is built from whatever the service or the playlist currently
                // reports; buildShareIntent falls back to the app title.
                Intent i = buildShareIntent();
                startActivity(i);
                reuseThisMenu = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    reuseThisMenu = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    reuseThisMenu = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    reuseThisMenu = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast; the menu event is
                // claimed so it does not reach MenuHelper.
                Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
                reuseThisMenu = true;
                break;
        }
        if (reuseThisMenu) return true;
        if (MenuHelper.handleOptionsItem(this, item)) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the refresh item exists, its action view is swapped for the spinner layout at once and
     * the pending flag is cleared. When it does not exist yet, the flag is set instead.
     * onCreateOptionsMenu checks that flag after it finds the item, and onSaveInstanceState stores
     * it as StartProgressWhenActionReady.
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
     * Builds "title (album, artist, year) uri", wrapped in the listening_to string. Example: title
     * "Song", album empty, artist "Band", year "1999" and a shareable uri "u" give "Song (Band,
     * 1999) u".
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String album, artist, year;
                album = item.getAlbum();
                artist = item.getArtist();
                year = item.getYear();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and the comma separators go only between parts that are present.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended only when the item reports a shareable uri; a space
                // separates it from any text already there.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                // An item with no title falls back to its uri, or to an empty string when the uri
                // is null or empty.
                title = item.getUri();
                if (title == null || title.length() <= 0) {
                    title = "";
                }
                else {
                    title = item.getUri();
                }
            }
        }
        // Every path ends in this format call, so even an empty title or a null item still
        // produces the listening_to template.
        return getString(R.string.listening_to, title);
    }

    /**
     * Checks are made in order: external storage is mounted, a playlist exists, the index is valid
     * and the item is non-null, the item is not a live stream, and a ringtone needs telephony.
     * Each failed check shows its own toast. When all pass, the item, the playlist folder and the
     * type go to SetRingtoneService as extras, and the outcome comes back later to the
     * setRingtoneReceiver that onStart registers.
     */
    private void setAsSound(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.getTrackType().isLiveStream()) {
                        // getRingtoneTypeName accepts only the three RingtoneManager types that
                        // the callers here pass; any other type would throw.
                        String roughType = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, roughType);
                        Toast.makeText(Radio77560.this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Do not actually set ringtone on devices without a phone.
                        Toast.makeText(Radio77560.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev331365.app406915.SetRingtoneService.AUDIO_ITEM", track);
                        i.putExtra("com.mivorio.dev331365.app406915.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        i.putExtra("com.mivorio.dev331365.app406915.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast.makeText(Radio77560.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio77560.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String roughType = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, roughType);
            Toast.makeText(Radio77560.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item's id carries the raw list position and its group id selects the action. The
     * playlist index is that position plus listOffset; for example, row 2 with an offset of 0
     * gives index 2. Groups this switch does not handle are marked unprocessed and go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int adjustedIndex;
        boolean processed = false;
        int selectedIndex = item.getItemId();
        // An item id of -1 carries no list position, so the item skips the switch and goes
        // straight to super.
        if (selectedIndex != -1) {
            processed = true;
            adjustedIndex = selectedIndex + listOffset;
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
                case 1:
                    // Each allow flag is checked again here, so an action stays blocked even if
                    // its menu entry were present.
                    if (ringtoneAllowed) {
                        setAsSound(adjustedIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setAsSound(adjustedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setAsSound(adjustedIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(adjustedIndex);
                            if (selectedItem != null) {
                                String shareText = formatNowPlaying(selectedItem);
                                // If the formatted text is empty, the share falls back to the
                                // listening_to string filled with the app title for the current
                                // action bar mode.
                                String text = shareText.length() == 0
                                        ? getString(R.string.listening_to, MenuHelper.getAppTitle(this, this.actionBarMode)) : shareText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply start playback of the selected track.
                case 14:
                    playTrack(adjustedIndex);
                    break;
                case 15:
                    playTrack(adjustedIndex);
                    break;
                // Group 11 downloads the item into the cache with the third argument true, and
                // group 12 below does the same with false. Only cacheable, non-live items qualify.
                // When the cache service is connected it is called directly; otherwise a DOWNLOAD
                // intent carries the uri and the matching AUTOPLAY flag.
                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(adjustedIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.getUri(), false, true);
                                } else {
                                    final Intent i = new Intent("com.mivorio.dev331365.app406915.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev331365.app406915.extra.FROM_URI", selectedItem.getUri());
                                    i.putExtra("com.mivorio.dev331365.app406915.extra.AUTOPLAY", true);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(adjustedIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.getUri(), false, false);
                                } else {
                                    final Intent i = new Intent("com.mivorio.dev331365.app406915.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev331365.app406915.extra.FROM_URI", selectedItem.getUri());
                                    i.putExtra("com.mivorio.dev331365.app406915.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; unlike download and delete, it has
                // no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(adjustedIndex);
                        if (selectedItem != null) audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                    break;
                // Group 18 resets the track's saved position to 0. If the row is the current track
                // of the playlist the service is playing, the service is also sought back to 0.
                // Rows are redrawn only when something was actually changed.
                case 18:
                    boolean itemChanged = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedIndex)) {
                                itemChanged = true;
                                audioService.setPlayerType(3);
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.savePosition(playlist.getTrackKey(adjustedIndex), 0);
                                }
                            } else if (audioCacheService != null) {
                                itemChanged = true;
                                audioCacheService.savePosition(playlist.getTrackKey(adjustedIndex), 0);
                            }
                        }
                    }
                    if (itemChanged) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;
                // Groups 16 (pause) and 17 (stop) act only when the row is the current track of
                // the playlist the service is playing; otherwise nothing happens.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedIndex)) {
                                audioService.setPlayerType(3);
                                audioService.setAutoResume(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedIndex)) {
                                audioService.setPlayerType(3);
                                audioService.setAutoResume(false);
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                // Group 19 deletes the item from the cache, calling the service directly when it
                // is connected and otherwise sending a DELETE intent with the uri.
                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(adjustedIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.getUri());
                            } else {
                                final Intent i = new Intent("com.mivorio.dev331365.app406915.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev331365.app406915.extra.FROM_URI", selectedItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;
                // The item is kept in pendingTrackItem before dialog 3 opens, because
                // onPrepareDialog reads it to start the track-info task.
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(adjustedIndex);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    processed = false;
                    break;
            }
        }
        if (!processed) processed = super.onContextItemSelected(item);
        return processed;
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, accepting a file no older than
     * maxage milliseconds; onCreate passes 0 when track info is being restored. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxage) {
        final Intent i = new Intent("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.action.LOAD", null, this, Radio77560_PlaylistManager.class);
        final String filename = "Radio77560_playlist.json";
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(i);
    }

    /**
     * Builds a playlist shell through PlaylistExpander without array resources, unlike the direct
     * build in onCreate, and hands it to the manager as its current playlist. The manager is then
     * asked to expand it from the four track arrays and save the result, while the refresh spinner
     * shows.
     */
    final void expandPlaylist() {
        final Intent i = new Intent("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77560_PlaylistManager.class);
        PlaylistExpander exp = new PlaylistExpander(this);
        String baseFileName = "Radio77560/radio_playlist_406915_331365_77560";
        PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        Playlist p = exp
                .setBaseName(baseFileName)
                .setLoadMode(loadMode)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();
        // A null result from build means no expansion can start, so the existing playlist is shown
        // again through refreshList.
        if (p != null) {
            Radio77560_PlaylistManager.setCurrentPlaylist(p);
            i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77560_track_files);
            i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77560_track_titles);
            i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77560_track_descriptions);
            i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77560_track_types);
            i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", "Radio77560_playlist.json");
            i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            showProgressAction();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Every key written here must match the one onCreate reads: list scroll, pending track item,
     * dialog state, the track-info strings, the spinner and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);


        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the track-info dialog is showing and
        // its ScrollView can be found.
        if (showingTrackInfo && trackInfoView != null) {
            View w = trackInfoView.findViewById(R.id.scrollview);
            if (w != null) {
                trackInfoScrollY = w.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressSpinnerOn);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets up the controls, buttons, action bar and context menu, then restores saved state, then
     * chooses the playlist source. The restore comes before the source choice because the restored
     * track-info flags set the maximum age of the playlist load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout, so lookups by those ids still work.
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A parse failure is ignored, and the title keeps the color from its
                        // layout.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {}
                }
            }
        }

        // Each button field is looked up only when it is still null and then gets this activity as
        // its click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The display options are read once per instance; -1 means they have not been read yet.
        if (actionBarMode == -1) {
            actionBarMode = MenuHelper.getDisplayOptions(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.initActionBar(actionBar, false, adHelper.getAdView(this, "list"));
            MenuHelper.applyMode(actionBar, actionBarMode);
        }

        ListView lv = this.getListView();
        // Registering the list makes a long press on a row open onCreateContextMenu.
        registerForContextMenu(lv);

        View backgroundImage = findViewById(R.id.background_frosting);
        if (backgroundImage != null) {
            // setBackgroundColor reads the value as ARGB, so its top byte 0x7f makes the frosting
            // layer about half opaque.
            backgroundImage.setBackgroundColor(0x7f333333);
        }


        // Records whether a track-info fetch was in progress, which later forces a fresh playlist
        // load with a maximum age of 0.
        boolean pendingTrackItemNonNull = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                pendingTrackItemNonNull = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown at once, before the service reconnects and supplies a
            // new one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }



        pendingListRefresh = false;
        // While the manager is already loading, no second request is sent. On a fresh start the
        // expandable flags are recomputed, and the spinner is restored if an expansion is still
        // running.
        if (!Radio77560_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable is decided from the track types and track files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77560_track_types, R.array.Radio77560_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is accepted unless track info is being restored.
                long maxage = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || pendingTrackItemNonNull) {
                    maxage = 0;
                }
                loadPlaylist(maxage);
            } else {
                // A non-expandable playlist is built at once from the four array resources and
                // shown without any manager round trip.
                playlist = new PlaylistExpander(this)
                    .setBaseName("Radio77560/radio_playlist_406915_331365_77560")
                    .setResources(this, R.array.Radio77560_track_files, R.array.Radio77560_track_titles, R.array.Radio77560_track_descriptions, R.array.Radio77560_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName()).build();
                refreshList(lv);
            }
        } else {
            if (savedInstanceState == null) {
                // With saved state present, both flags were already restored above, so they are
                // recomputed only on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77560_track_types, R.array.Radio77560_track_files);
            }
            if (Radio77560_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }
        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        ActivityHelper.setup(this);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Each entry's item id is the raw list position, not the adjusted one, because
     * onContextItemSelected adds listOffset itself. With the allow flags at their field defaults,
     * only the info and share entries are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, v, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
        final int position = menuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                String title = selectedItem.getTitle();
                menu.setHeaderTitle(title);
                // The track-info entry is added only when the item itself is non-null.
                menu.add(6, menuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs telephony, which matches the check setAsSound
                // makes later.
                if (hasTelephony()) {
                    menu.add(1, menuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, menuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, menuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, menuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Id 2 is the track-info dialog; its inflated layout is kept in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can reach its child views. Id 3 is the progress
     * dialog shown while the info is fetched, and id 0 is the about dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                final View layout = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
               break;
            case 3: {
                    final ProgressDialog d = new ProgressDialog(this);
                    dialog = d;
                    d.setMessage(getString(R.string.getting_track_info));
                    d.setIndeterminate(true);
                    d.setOnCancelListener(new TrackInfoProgressCancelListener(this));
               }
               break;
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item stays only when showTrackInfoMenu is true. Its provider gets an intent built
     * now, so the shared text reflects the track at the moment the menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showTrackInfoMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                Intent i = buildShareIntent();
                shareProvider.setShareIntent(i);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the radio menu, so its items follow the radio items.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Only an expandable playlist gets a refresh item. The item is kept in refreshMenuItem so
        // the spinner can be swapped in and out, and a spinner request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinnerOn) {
                showProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running info task and drops the references to the service and to the album art
     * drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View v, int listPosition, long id) {
        // Adds listOffset to the row position, and a negative result is not played.
        int position = listPosition + listOffset;
        if (position >= 0) {
            playTrack(position);
        }
        super.onListItemClick(list, v, listPosition, id);
    }

    /**
     * Saves the list position to preferences so that refreshList or a later start can restore it.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.pauseAll();
        LifecycleTracker.onPause(this);
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Id 2 fills the info dialog, hiding the heading, divider and text of each empty optional
     * field. Id 3 starts a background fetch whose kind depends on the item: a live stream is
     * fetched by URL, an asset through a file descriptor from the assets, and anything else as a
     * remote URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sView != null) {
                            // The scroll runnable is posted instead of run here, so it executes
                            // later on the UI thread's queue, after this setup has returned.
                            sView.post(new Radio77560ScrollToPositionRunnable(Radio77560.this, sView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Without a pending item there is nothing to fetch, so only the failure toast is
            // posted.
            if (pendingTrackItem != null) {
                final AudioItem selectedItem = pendingTrackItem;
                if (selectedItem.getTrackType().isLiveStream()) {
                    pendingTrackItem = selectedItem;
                    final StreamTrackInfoCallback t = new StreamTrackInfoCallback(this, selectedItem);
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(t);
                    trackInfoTask = streamTask;
                    String url = selectedItem.getUri();
                    streamTask.execute(new String[] { url });
                } else {
                    pendingTrackItem = selectedItem;
                    final TrackInfoCallback t = new TrackInfoCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(t);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = selectedItem.getUri();
                            String folder = playlist.getFolder();
                            // The playlist folder prefixes the asset name; for example, folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio77560UnableToGetTrackInfoToast(this));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(t);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { selectedItem.getUri() });
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Radio77560UnableToGetTrackInfoToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state restored from the bundle is applied once, then dropped so that a later
        // resume does not reapply it.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * When an expandable playlist returns from the stopped state, it is re-expanded or reloaded
     * according to the manager's status. Any other status leaves it unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.restartSession();
            final PlaylistStatus status = Radio77560_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is only kept here and is applied in onResume, once the list is ready.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * While the service is active, its now-playing text is used, except for the no_track
     * placeholder, with a shareable uri appended. Otherwise the current item of the local playlist
     * is formatted. If both give nothing, the text falls back to the app title.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isActive()) {
            final String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + item.getUri();
            }
        } else {
            if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }
            }
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, MenuHelper.getAppTitle(this, this.actionBarMode));
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, shareText);
        return i;
    }

    /**
     * Removes the spinner from the refresh item if the item exists, and clears the pending flag so
     * the next menu build does not start it again.
     */
    final void hideProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressSpinnerOn = false;
    }

    /**
     * True only when the service exists, a playlist exists and the service's playlist is the same
     * as this one.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Acts only when the service is playing this activity's playlist. The title is set only when
     * trackTitleView is null, which playTrack and onStop cause by clearing it. A position of -1
     * shows 0:00.
     */
    final void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedTime(TimeFormat.format(position));
                    } else {
                        setElapsedTime("0:00");
                    }
                    // While playing, positionUpdater is scheduled one second later on the time
                    // view; the view must already have been found.
                    if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(positionUpdater, 1000L);
                } else {
                    setElapsedTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing this playlist, play
     * otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the mode name from the shared AudioActivity preferences, with SEQUENTIAL as the
     * default; setPlaylistMode writes the same key.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * The mode is applied to the local playlist and to the service's playlist, which may be the
     * same object, then persisted. The toast shows only when a description is given.
     */
    private void setPlaylistMode(PlaylistMode mode, String description) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.setPlaylistMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The same pattern as setPlaylistMode: the service, the local playlist, then the REPEAT_MODE
     * preference, with a toast only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first visible row and its top pixel offset, which refreshList passes to
     * setSelectionFromTop. For example, index 5 and top -12 bring row 5 back scrolled up by 12 px.
     * The player state and current track are stored only when a playlist exists.
     */
    private void saveListPosition() {
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // getPreferences uses a file private to this activity, separate from the shared
        // AudioActivity preferences used for the modes.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The manager is given the playlist as its current one before the SAVE intent is sent, so that
     * the service has the playlist to save.
     */
    final void savePlaylist() {
        final Intent i = new Intent("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.action.SAVE", null, this, Radio77560_PlaylistManager.class);
        final String filename = "Radio77560_playlist.json";
        i.putExtra("com.mivorio.dev331365.app406915.PlaylistManager.extra.FILENAME", filename);
        Radio77560_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    void setTrackTitle(String title) {
        // The text is kept in statusText even when no view is found, so onSaveInstanceState can
        // still store it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    void setElapsedTime(String elapsed) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(elapsed);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The track index doubles as the adapter position for the item lookup. Without a service, only
     * the playlist's current index changes. With a service, the playlist and a PLAY intent
     * carrying TRACK_INDEX go to it, using player type 3 as elsewhere in this class.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem selectedItem = (AudioItem)getListAdapter().getItem(track);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(3);
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev331365.app406915.extra.TRACK_INDEX", track);
                startService(i);
                // Clearing the title view makes the next updatePlaybackUi look it up again and set
                // the new title.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind; the UI is updated
                // directly only when a binding already exists.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the current playlist,
     * then restores the saved scroll, with defaults of 0 when nothing is stored.
     */
    void refreshList(ListView l) {
        if (l != null) {
            int listIndex = -1;
            int listTop = -1;
            if (getListAdapter() == null) {
                final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio77560);
                setListAdapter(playlistAdapter);
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // A pending refresh starts track 0 only when the service is idle, or stopped on a
            // different playlist, and then the flag is cleared.
            if (pendingListRefresh && playlist != null && audioService != null) {
                boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isStopped() && !fromPlaylist)) {
                    playTrack(0);
                }
                pendingListRefresh = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(3);
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist, with player type 3 as both a setter call and an extra.
                    i.putExtra("com.mivorio.dev331365.app406915.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev331365.app406915.extra.PLAYER_TYPE", 3);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to it; otherwise
                // only the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(TrackAdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE, according to the stored
                // mode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        MenuHelper.updateActionBar(getSupportActionBar(), actionBarMode);
        sourceType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while one is pending. onStop resets both flags after
        // unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev331365.app406915.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev331365.app406915.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, so a repeated
        // onStart never registers twice; onStop unregisters each one and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app406915.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev331365.app406915.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev331365.app406915.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev331365.app406915.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev331365.app406915.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio77560AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app406915.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev331365.app406915.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio77560SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev331365.app406915.Radio77560.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio77560PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the playback UI from the service state, which does nothing until a service is
        // present.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved on every stop, unless the manager reports that a save
        // is already running.
        if (playlistExpandable && !Radio77560_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistLoader != null) {
            playlistLoader.cancel(true);
            playlistLoader = null;
        }
        // Unbinding resets serviceBound and bindRequested together, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideProgressAction();
        LifecycleTracker.stopAll();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    boolean isCached(String uri) {
        // True only when the cache service is connected, the uri is non-empty and the local file
        // for that uri exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // If the service already holds this activity's playlist object, its index is kept
                // and only the player state is copied.
                if (current != playlist) {
                    // A service playlist that is not the same as the new one is left untouched,
                    // and the method returns without changing anything.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // When the current index does not point at the item the service is playing,
                    // the new playlist is searched first by item and then by uri; -1 results when
                    // nothing matches.
                    if (index == -1 || !current.getItem(index).isSameItem(audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(3);
        }
    }

    void startProgressTimer() {
        // The timer starts only when the time view has already been found, and starting it also
        // makes that view visible.
        if (progressTimer != null && timeCurrentView != null) {
            progressTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void resetPosition() {
        // The seek bar is looked up on first use, then reset to 0 together with the elapsed-time
        // text.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.stop();
        }
    }

    /**
     * statusText holds the last title passed to setTrackTitle, and timeCurrentView is filled on
     * first use by setElapsedTime.
     */
    String statusText;
    TextView timeCurrentView;
    private Radio77560AudioServiceReceiver audioServiceReceiver;
    private Radio77560SetRingtoneReceiver setRingtoneReceiver;
    boolean cacheServiceBound = false;

    RepeatMode getRepeatMode() {
        // Reads the stored repeat mode name, with OFF as the default; setRepeatMode writes the
        // same key.
        return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev331365.app406915.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
    }

    // Spins while a station is being prepared.
    void setLoadingIndicatorVisibility(boolean visible) {
        findViewById(R.id.loading_indicator).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // The music volume, shown while a station plays or is paused.
    void readyVolumePanel() {
        final SeekBar volumeBar = (SeekBar)findViewById(R.id.volume_bar);
        final AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // The bar's range is 0 to the music stream's maximum and it starts at the current volume;
        // the listener gets the AudioManager to apply changes.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new VolumeBarListener(audioManager));
        // The bar shows only while the service exists and reports itself active.
        volumeBar.setVisibility(audioService != null && audioService.isActive() ? View.VISIBLE : View.GONE);
    }

    // Paused: the play button is back beside the volume bar.
    void showVolumePanel() {
        findViewById(R.id.volume_bar).setVisibility(View.VISIBLE);
        // Passing false hides pause and shows play, whatever the service state.
        updatePlayPauseButtons(false);
    }

    void hideVolumePanel() {
        findViewById(R.id.volume_bar).setVisibility(View.GONE);
    }

    void readySeekBar() {
        // Finds the seek bar only once and caches it in the field.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
    }

    // A live station has no position to seek to.
    void hideSeekBar() {
        readySeekBar();
        seekBar.setVisibility(View.GONE);
    }

    // The rows show the playlist as it now is.
    void readyPlaylist() {
        // notifyDataSetChanged makes the list ask the adapter for its rows again.
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
