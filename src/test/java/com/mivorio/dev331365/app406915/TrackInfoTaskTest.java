/*
 * Checks the three track-info tasks. One reads a live station's status; the other two, for asset
 * and remote tracks, read tags through MediaMetadataRetriever. Each task gets a list's add method
 * as its callback, and await gives the host a non-empty condition on that list before taking its
 * first element. Robolectric's ShadowMediaMetadataRetriever answers for a data source only what
 * tag or addException registered for that same source. So each tag test registers the exact URL or
 * descriptor range that it then passes to the task.
 */
package com.mivorio.dev331365.app406915;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class TrackInfoTaskTest {
	private final AndroidHost host = new AndroidHost();

	/**
	 * Returns the first result delivered; any later one would be ignored.
	 */
	private <T> T await(List<T> results) {
		host.runUntil(() -> !results.isEmpty());
		return results.get(0);
	}

	/**
	 * Registers artist, album, genre and year for one data source, the four fields each tag test
	 * reads back.
	 */
	private static void tag(DataSource source, String artist, String album, String genre, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, genre);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	@Test
	public void liveStationDetailsComeFromItsStatusPage() throws Exception {
		AndroidHost.startStation();
		try (InputStream listening = new URL("http://localhost:8931/station").openStream()) {
			listening.read(); // a listener, past the start of a song
			List<StreamInfo> got = new ArrayList<>();
			// The stream opened above stays open while the task runs, so the status page has at
			// least one current listener to report.
			new StreamTrackInfoTask(got::add).execute("http://localhost:8931/station");
			StreamInfo info = await(got);
			// The expected values come from StationServer's own constants, so this check follows
			// any change made to them.
			assertEquals(1, info.getStatus());
			assertEquals(StationServer.MAX_LISTENERS, info.getMaxListeners());
			assertEquals(StationServer.BITRATE, info.getBitrate());
			assertTrue(info.getCurrentListeners() >= 1 && info.getUniqueListeners() >= 1);
			assertTrue(info.getPeakListeners() >= info.getCurrentListeners());
			// The message argument shows the actual title when it does not end in "-tune".
			assertTrue(info.getSongTitle(), info.getSongTitle().endsWith("-tune"));
		}
	}

	@Test
	public void stationWhoseServerIsDownGivesTheEmptyInfo() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system, and closing the socket at once leaves
		// nothing listening on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<StreamInfo> got = new ArrayList<>();
		new StreamTrackInfoTask(got::add).execute("http://localhost:" + port + "/station");
		// assertSame requires the very instance returned by StreamInfo.empty(), not just an equal
		// one.
		assertSame(StreamInfo.empty(), await(got));
	}

	@Test
	public void assetTrackTagsAreReadAndItsDescriptorClosed() throws Exception {
		File file = new File("stubs/files/morning-tune.wav");
		// The descriptor covers the whole file, from offset 0 for file.length() bytes, the same
		// range registered on the next line.
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		tag(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()), "Ann", "Mornings", "Folk", "2013");
		List<SongInfo> got = new ArrayList<>();
		new AssetTrackInfoTask(got::add).execute(asset);
		SongInfo info = await(got);
		assertEquals("Ann", info.getArtist());
		assertEquals("Mornings", info.getAlbum());
		assertEquals("Folk", info.getGenre());
		assertEquals("2013", info.getYear());
		// An invalid descriptor once the result has arrived shows that the task closed it.
		assertFalse(asset.getFileDescriptor().valid());
	}

	@Test
	public void remoteTrackTagsAreReadFromItsUrlAndAnUnreadableOneGivesNull() throws Exception {
		AndroidHost.startStation();
		String url = "http://localhost:8931/files/evening-tune.wav";
		tag(DataSource.toDataSource(url, new HashMap<>()), "Bob", "Evenings", "Jazz", "2014");
		List<SongInfo> got = new ArrayList<>();
		new RemoteTrackInfoTask(got::add).execute(url);
		SongInfo info = await(got);
		assertEquals("Bob", info.getArtist());
		assertEquals("Evenings", info.getAlbum());
		assertEquals("Jazz", info.getGenre());
		assertEquals("2014", info.getYear());

		String missing = "http://localhost:8931/files/none.wav";
		// Registering an exception for this URL makes the retriever throw when it is set to that
		// source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<>()), new IllegalArgumentException("404"));
		List<SongInfo> none = new ArrayList<>();
		new RemoteTrackInfoTask(none::add).execute(missing);
		// A null result still counts as one element, so the wait ends and assertNull can check it.
		host.runUntil(() -> none.size() == 1);
		assertNull(none.get(0));
	}
}
