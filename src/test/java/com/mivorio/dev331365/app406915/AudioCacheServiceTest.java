/*
 * Exercises AudioCacheService directly through start intents, checking the status it keeps for
 * each URI, the files it writes and the broadcasts it sends. Actions and extras are built as P +
 * "AudioCache.action." + name and P + "extra." + name, and sent gathers a named extra from every
 * recorded broadcast with a given action, in send order, so a test can assert a whole sequence.
 * Each test starts the station and mounts external storage before the host creates the service.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix shared by every action, broadcast and extra name.
     */
    private static final String P = "com.mivorio.dev331365.app406915.";
    private static final String TUNE = "http://localhost:8931/files/morning-tune.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startStation();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.service(AudioCacheService.class);
    }

    private void start(String action, String extra, String value) {
        // startService is used instead of a direct call, so each command goes through the
        // service's start path.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    private void download(String uri, CacheState end) {
        start("DOWNLOAD", "FROM_URI", uri);
        // This waits for the final status, not for a broadcast, so the later checks see the
        // finished state.
        host.runUntil(() -> service.getStatus(uri) == end);
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // A broadcast without the extra adds "null", because the missing value goes through
            // String.valueOf.
            if ((P + action).equals(i.getAction())) values.add(String.valueOf(i.getExtras().get(P + "extra." + extra)));
        }
        return values;
    }

    @Test
    public void downloadsATrackWithProgressThenFindsItCached() throws Exception {
        download(TUNE, CacheState.DOWNLOADED);
        String path = service.getLocalPath(TUNE);
        assertTrue(service.isDownloaded(TUNE));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/morning-tune.wav")), Files.readAllBytes(Paths.get(path)));
        List<String> percents = sent("FileDownloader.broadcast.DOWNLOADING", "PERCENT");
        // More than two progress broadcasts means the percent was reported along the way, not only
        // at the end.
        assertTrue(percents.size() > 2);
        assertEquals("100", percents.get(percents.size() - 1));
        assertEquals(100, service.getCacheItem(TUNE).percent);
        assertEquals(Arrays.asList(path), sent("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));

        start("DOWNLOAD", "FROM_URI", TUNE);
        // A second request for a cached URI ends in READY, with no new download.
        host.runUntil(() -> service.getStatus(TUNE) == CacheState.READY);
        assertEquals(Arrays.asList(path), sent("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        // The status broadcasts over both requests must come in exactly this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), sent("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void cancelsADownloadUnderWay() throws Exception {
        String station = "http://localhost:8931/station";
        start("DOWNLOAD", "FROM_URI", station);
        // The live stream never ends, so FileDownloader's thread stays busy: run only the main thread meanwhile.
        for (int i = 0; service.getStatus(station) != CacheState.DOWNLOADING; i++) {
            assertTrue("not downloading: " + service.getStatus(station), i < 6000);
            host.deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Cancelling mid-stream must end in CANCELLED and leave no file at the local path.
        service.cancelDownload(station);
        host.runUntil(() -> service.getStatus(station) == CacheState.CANCELLED);
        assertFalse(service.isDownloaded(station));
        assertFalse(new File(service.getLocalPath(station)).exists());
    }

    @Test
    public void anHttpErrorOrARefusedMimeTypeEndsAsError() {
        String missing = "http://localhost:8931/files/missing.wav";
        String page = "http://localhost:8931/7.html";
        start("DOWNLOAD", "FROM_URI", missing);
        start("DOWNLOAD", "FROM_URI", page);
        // Both downloads run, and the test waits until each URI has reached ERROR.
        host.runUntil(() -> service.getStatus(missing) == CacheState.ERROR && service.getStatus(page) == CacheState.ERROR);
        List<String> errors = sent("AudioCache.broadcast.ERROR", "FILE");
        // The error for the missing file is expected first and names the HTTP 404.
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        // The HTML page is refused by its MIME type.
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getLocalPath(page)).exists());
    }

    @Test
    public void deletesACachedTrack() {
        download(TUNE, CacheState.DOWNLOADED);
        String path = service.getLocalPath(TUNE);
        start("DELETE", "FROM_URI", TUNE);
        // After a delete, the status goes back to READY, not to a separate deleted state.
        host.runUntil(() -> service.getStatus(TUNE) == CacheState.READY);
        assertFalse(service.isDownloaded(TUNE));
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList(path), sent("AudioCache.broadcast.DELETED", "TO_PATH"));
    }

    @Test
    public void savesTheIndexAndLoadsItBackInANewService() {
        String name = "Audio50366_cache.dat";
        start("LOAD_CACHE", "FILENAME", name); // no such file yet: an empty index, kept under that name
        // The load is done once the service keeps that name as its cacheFileName.
        host.runUntil(() -> name.equals(service.cacheFileName));
        download(TUNE, CacheState.DOWNLOADED);
        String path = service.getLocalPath(TUNE);
        service.onDestroy(); // saves the index under its name
        // Saving is complete once a SAVED broadcast has been recorded.
        host.runUntil(() -> !sent("AudioCacheSaver.broadcast.SAVED", "FILENAME").isEmpty());

        AndroidHost next = new AndroidHost();
        // A new host gives a new service instance that knows nothing of TUNE until it loads the
        // index.
        AudioCacheService fresh = next.service(AudioCacheService.class);
        assertFalse(fresh.isDownloaded(TUNE));
        start("LOAD_CACHE", "FILENAME", name);
        next.runUntil(() -> fresh.isDownloaded(TUNE));
        // The loaded entry keeps the same local path and the DOWNLOADED status.
        assertEquals(path, fresh.getLocalPath(TUNE));
        assertEquals(CacheState.DOWNLOADED, fresh.getStatus(TUNE));
    }

    @Test
    public void anUnreadableIndexEndsAsErrorAndKeepsTheCache() throws Exception {
        // The file holds plain text, which cannot be read as an index.
        Files.write(app.getFileStreamPath("broken.dat").toPath(), "not an index".getBytes());
        start("LOAD_CACHE", "FILENAME", "broken.dat");
        host.runUntil(() -> !service.loading);
        // A failed load sends exactly one ERROR broadcast and clears the index name.
        assertEquals(1, sent("AudioCache.broadcast.ERROR", "FILE").size());
        assertEquals("", service.cacheFileName);
        // The cache still downloads after the failed load.
        download(TUNE, CacheState.DOWNLOADED);
    }
}
