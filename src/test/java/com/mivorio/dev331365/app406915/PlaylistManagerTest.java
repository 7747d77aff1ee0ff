/*
 * Runs the same intent scenarios against each playlist manager service and checks the first
 * broadcast each run ends with. A manager is described by its screen name, which builds its action
 * and broadcast names, by its service class, and by a pair of static accessors for the playlist it
 * holds. One manager's accessors are setLoadedPlaylist and getLoadedPlaylist. run clears the
 * recorded broadcasts, starts the service with the given extras and runs the host until a
 * broadcast appears, so each run's result is read on its own. Files are written to and read from
 * app storage through PlaylistFile.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;
import java.util.function.Supplier;

// The five playlist managers load, expand, save and cancel through their intents and report by broadcast.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus the bare name passed to run, such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.mivorio.dev331365.app406915.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    /**
     * One row of the table that lets each test loop over all managers with a single body.
     */
    private static final class Manager {
        final String screen;
        final Class<? extends Service> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(String screen, Class<? extends Service> type, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.screen = screen;
            this.type = type;
            this.set = set;
            this.get = get;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager("Radio77560", Radio77560_PlaylistManager.class, Radio77560_PlaylistManager::setCurrentPlaylist, Radio77560_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio50365", Audio50365_PlaylistManager.class, Audio50365_PlaylistManager::setCurrentPlaylist, Audio50365_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio50366", Audio50366_PlaylistManager.class, Audio50366_PlaylistManager::setCurrentPlaylist, Audio50366_PlaylistManager::getCurrentPlaylist),
        new Manager("Audio50367", Audio50367_PlaylistManager.class, Audio50367_PlaylistManager::setLoadedPlaylist, Audio50367_PlaylistManager::getLoadedPlaylist),
        new Manager("Audio50368", Audio50368_PlaylistManager.class, Audio50368_PlaylistManager::setCurrentPlaylist, Audio50368_PlaylistManager::getCurrentPlaylist),
    };

    /**
     * A one-item live stream playlist, built anew on each call so the save test can compare
     * against a separate copy.
     */
    private static Playlist stations() {
        Playlist p = new Playlist("Radio77560/stations", "stations");
        p.items.add(new AudioItem("http://localhost:8931/station", "Stand-in Station", "live", TrackType.STREAM));
        return p;
    }

    /** Starts the manager with ACTION and the extras, and returns the broadcast it ends with. */
    private Intent run(Manager m, String action, Object... extras) {
        shadowOf(app).clearBroadcastIntents();
        Intent intent = new Intent("com.mivorio.dev331365.app406915." + m.screen + ".PlaylistManager.action." + action, null, app, m.type);
        // extras alternate key and value, so they must come in pairs; the value's class picks the
        // putExtra overload, with Long for MAX_AGE_MILLISECS, Integer for resource ids, Boolean
        // for SAVE_AFTER_EXPANDING and String for the rest.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        app.startService(intent);
        host.runUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        // Only the first broadcast is returned; later ones, such as PLAYLIST_SAVED after an
        // expand, stay recorded for the caller to read.
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    private static void assertBroadcast(Manager m, String what, String status, Intent broadcast) {
        assertEquals("com.mivorio.dev331365.app406915." + m.screen + ".PlaylistManager.broadcast." + what, broadcast.getAction());
        // A null status passes only when the broadcast has no STATUS extra.
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadGivesAFreshSavedPlaylistAndReportsAStaleMissingOrBrokenOne() throws Exception {
        for (Manager m : MANAGERS) {
            new PlaylistFile(stations()).save(app, m.screen + ".json");
            // Clearing the held playlist first means the item checked below can only have come
            // from the file just saved.
            m.set.accept(null);
            assertBroadcast(m, "PLAYLIST_LOADED", null, run(m, "LOAD", "FILENAME", m.screen + ".json"));
            assertEquals("http://localhost:8931/station", m.get.get().getItem(0).getUri());

            // The sleep makes the file at least five milliseconds old, so a maximum age of one
            // millisecond reports it STALE.
            Thread.sleep(5);
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "STALE", run(m, "LOAD", "FILENAME", m.screen + ".json", "MAX_AGE_MILLISECS", 1L));
            // none.json is never written, so the load reports NOT_FOUND.
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "NOT_FOUND", run(m, "LOAD", "FILENAME", "none.json"));
            // A file that holds no playlist fails the load, and the manager is no longer loading.
            try (java.io.OutputStream out = app.openFileOutput("broken.json", 0)) { out.write("not json".getBytes()); }
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(m, "LOAD", "FILENAME", "broken.json"));
        }
    }

    @Test
    public void expandFetchesTheStationPlaylistAndSavesTheResult() throws Exception {
        AndroidHost.startStation();
        for (Manager m : MANAGERS) {
            // The manager is given a playlist built from the Radio77560 base name; the expand run
            // reports that name back as PLAYLIST_ID.
            m.set.accept(new PlaylistExpander(app).setBaseName("Radio77560/radio_playlist_406915_331365_77560")
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC).setRepeatMode(RepeatMode.OFF).build());
            // Resource ids of four parallel arrays for files, titles, descriptions and types go in
            // as Integer extras; SAVE_AFTER_EXPANDING asks for expanded.json to be written as
            // well.
            Intent expanded = run(m, "EXPAND", "FILES_RES_ID", R.array.Radio77560_track_files, "TITLES_RES_ID", R.array.Radio77560_track_titles,
                    "DESCRIPTIONS_RES_ID", R.array.Radio77560_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Radio77560_track_types,
                    "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true);
            assertBroadcast(m, "PLAYLIST_EXPANDED", null, expanded);
            assertEquals("Radio77560/radio_playlist_406915_331365_77560", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist p = m.get.get();
            assertEquals("Radio77560", p.getFolder());
            assertEquals(2, p.size());
            // The .pls entry became the stream it names, under the station's title.
            assertEquals("http://localhost:8931/station", p.getItem(0).getUri());
            assertEquals("Stand-in Station", p.getItem(0).getTitle());
            assertTrue(p.getItem(1).getTrackType().isLiveStream());
            // The save broadcast follows the expand broadcast, so the test waits for a second one.
            host.runUntil(() -> shadowOf(app).getBroadcastIntents().size() > 1);
            assertBroadcast(m, "PLAYLIST_SAVED", null, shadowOf(app).getBroadcastIntents().get(1));
            PlaylistFile file = new PlaylistFile();
            file.load(app, "expanded.json");
            // Reading the file back gives the same two items, showing the expanded playlist is
            // what was saved.
            assertEquals(2, file.readPlaylist(app).size());
        }
    }

    @Test
    public void saveWritesTheManagersPlaylistOrReportsThatThereIsNone() throws Exception {
        for (Manager m : MANAGERS) {
            m.set.accept(stations());
            assertBroadcast(m, "PLAYLIST_SAVED", null, run(m, "SAVE", "FILENAME", "saved.json"));
            PlaylistFile file = new PlaylistFile();
            file.load(app, "saved.json");
            // isSameAs compares against a freshly built stations playlist rather than the object
            // that was saved.
            assertTrue(file.readPlaylist(app).isSameAs(stations()));

            m.set.accept(null);
            // With no playlist held, save ends in an ERROR broadcast with status ERROR_SAVING.
            assertBroadcast(m, "ERROR", "ERROR_SAVING", run(m, "SAVE", "FILENAME", "saved.json"));
        }
    }

    @Test
    public void cancelStopsTheLoadThatFollows() throws Exception {
        for (Manager m : MANAGERS) {
            new PlaylistFile(stations()).save(app, "cancelled.json");
            m.set.accept(null);
            // CANCEL is started on its own without waiting; the LOAD that follows then ends
            // cancelled and leaves the held playlist null.
            app.startService(new Intent("com.mivorio.dev331365.app406915." + m.screen + ".PlaylistManager.action.CANCEL", null, app, m.type));
            Intent broadcast = run(m, "LOAD", "FILENAME", "cancelled.json");
            assertBroadcast(m, "ERROR", "CANCELLED_LOADING", broadcast);
            assertNull(m.get.get());
        }
    }
}
