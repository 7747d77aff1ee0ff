/*
 * Checks Playlist navigation, its JSON and Parcel round trips, and PlaylistExpander's failure and
 * cancel paths. Most tests start from three, which builds an asset, a remote file and a stream
 * from four parallel arrays of files, titles, descriptions and type names, with the repeat mode,
 * order and current index passed in. moveToNext takes an advance mode, so automatic and manual
 * moves can differ under one-track repeat. It returns whether it moved to a track. A build that
 * cannot complete returns null.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist three(RepeatMode repeat, PlaylistMode order, int current) {
        return new PlaylistExpander("Radio77560/three", "three").setRepeatMode(repeat).setPlaylistMode(order).setCurrentIndex(current)
                .addTracks(new String[] {"a.wav", "http://localhost:8931/files/b.wav", "http://localhost:8931/station"},
                        new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "remote", "stream"}).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = three(RepeatMode.OFF, PlaylistMode.SEQUENTIAL, -1);
        // From index -1, an automatic next goes to the first track.
        assertTrue(p.moveToNext(TrackAdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        // At index 0 with repeat off there is no previous track.
        assertFalse(p.moveToPrevious());
        p.setCurrentIndex(2);
        // At the last track with repeat off, next fails and the index stays at 2.
        assertFalse(p.moveToNext(TrackAdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        p = three(RepeatMode.ONE_TRACK, PlaylistMode.SEQUENTIAL, 1);
        // One-track repeat keeps index 1 on an automatic advance, but a manual next moves on to 2
        // and then stops at the end as with repeat off.
        assertTrue(p.moveToNext(TrackAdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.moveToNext(TrackAdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(TrackAdvanceMode.MANUAL));

        p = three(RepeatMode.ALL_TRACKS, PlaylistMode.SEQUENTIAL, 2);
        // Repeat all wraps forward from 2 to 0, and back from 0 to 2.
        assertTrue(p.moveToNext(TrackAdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        p = three(RepeatMode.OFF, PlaylistMode.SHUFFLE, 2);
        // Twenty shuffled moves each land on a valid index different from the one before, even
        // with repeat off and a start at the last track.
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.moveToNext(TrackAdvanceMode.AUTOMATIC));
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
    }

    @Test
    public void jsonRoundTripKeepsThePlaylistAndAFileWithoutOneFails() throws Exception {
        Playlist p = three(RepeatMode.ALL_TRACKS, PlaylistMode.SHUFFLE, 1);
        p.setPlayerState(PlayerState.Paused);
        // The JSON is turned into text and parsed again, so the round trip goes through its string
        // form.
        Playlist q = new Playlist(new JSONObject(p.toJson().toString()));
        assertTrue(q.isSameAs(p));
        assertEquals("Radio77560", q.getFolder());
        assertEquals(RepeatMode.ALL_TRACKS, q.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, q.getPlaylistMode());
        assertEquals(PlayerState.Paused, q.getPlayerState());
        // Index 1 was current when saved, so the restored current item is B.
        assertTrue(q.getCurrentItem().isSameItem(p.getItem(1)));
        assertEquals(1, q.indexOf("http://localhost:8931/files/b.wav"));
        assertTrue(q.getItem(0).isAsset());
        assertTrue(q.getItem(1).isCacheable());
        assertTrue(q.getItem(2).getTrackType().isLiveStream());
        // An index past the end gives null, not an exception.
        assertNull(q.getItem(3));

        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        PlaylistFile file = new PlaylistFile();
        file.load(app, "broken.json");
        // A file that is not JSON leaves PlaylistFile failed after load instead of throwing.
        assertTrue(file.isFailed());
    }

    @Test
    public void parcelsCarryAudioItemsAndPlaylists() {
        Playlist p = three(RepeatMode.OFF, PlaylistMode.SEQUENTIAL, 2);
        Parcel parcel = Parcel.obtain();
        // An item and a playlist are written one after the other, then read back in the same order
        // after rewinding to position 0.
        parcel.writeParcelable(p.getItem(2), 0);
        parcel.writeParcelable(p, 0);
        parcel.setDataPosition(0);
        AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        Playlist copy = parcel.readParcelable(Playlist.class.getClassLoader());
        parcel.recycle();
        assertTrue(item.isSameItem(p.getItem(2)));
        assertEquals("c", item.getDescription());
        assertTrue(item.getTrackType().isLiveStream());
        assertTrue(copy.isSameAs(p));
        assertEquals(2, copy.getCurrentIndex());
        // AudioItem.empty() does not match a real item.
        assertFalse(item.isSameItem(AudioItem.empty()));
    }

    private static PlaylistExpander station(String url) {
        // One track of type playlist, which build has to fetch from the URL and expand.
        return new PlaylistExpander("Radio77560/s", "s").addTracks(new String[] {url}, new String[] {"S"}, new String[] {"s"}, new String[] {"playlist"});
    }

    @Test
    public void expandingFailsWhenTheStationIsDownAndStopsWhenCancelled() throws Exception {
        int port;
        // Port 0 yields a free port; closing the socket leaves nothing listening there, so
        // building a station at that port returns null.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertNull(station("http://localhost:" + port + "/station.pls").build());

        AndroidHost.startStation();
        // The live stream never ends: only cancel() stops reading it.
        PlaylistExpander endless = station("http://localhost:8931/station");
        // build runs on another thread so the test can cancel it; waiting for isRunning makes
        // cancel hit a build in progress rather than one not yet started.
        CompletableFuture<Playlist> built = CompletableFuture.supplyAsync(endless::build);
        while (!endless.isRunning()) Thread.sleep(10);
        Thread.sleep(300);
        endless.cancel();
        // The cancelled build returns null within ten seconds, and the expander reports itself
        // cancelled.
        assertNull(built.get(10, TimeUnit.SECONDS));
        assertTrue(endless.isCancelled());
    }
}
