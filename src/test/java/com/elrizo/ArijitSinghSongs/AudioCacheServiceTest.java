/*
 * Tests AudioCacheService through its public methods and started intents, with AndroidHost running
 * the services and a local HttpServer serving songs. The server answers every path with SONG's
 * 8192 bytes as audio/mpeg, except that paths starting /page get text/html, /missing gets a 404,
 * and /slow holds back its second half until the release latch opens. Each test gets a fresh host
 * and service from setUp, and tearDown opens the latch before stopping both. Most checks wait on
 * AudioCache broadcasts through host.await, which returns the next one of that event not yet
 * awaited.
 */
package com.elrizo.ArijitSinghSongs;

import static com.elrizo.ArijitSinghSongs.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Each job of AudioCacheService, started as a client starts it, with AndroidHost playing Android
 * and songs served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A shared static array that setUp refills with 7s each time, so every song is 8192 identical
     * bytes.
     */
    private static final byte[] SONG = new byte[8192];
    private HttpServer server;
    private String base;
    /**
     * One latch per test; counting it down once lets every waiting /slow handler finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a /slow handler block while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /page is sent as text/html, which the failure test expects to be refused for its
            // type.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // A /missing request still gets a full body; only its 404 status makes it fail.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            try(OutputStream body = exchange.getResponseBody()){
                // A slow song sends its first half, then the rest once the test releases it.
                body.write(SONG, 0, SONG.length / 2);
                body.flush();
                // The wait is capped at ten seconds, so a test that never opens the latch still
                // lets the handler finish.
                if(path.startsWith("/slow")) { release.await(10, TimeUnit.SECONDS); }
                body.write(SONG, SONG.length / 2, SONG.length / 2);
            } catch(InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        // Songs are requested as base plus a name, so the name's first letters pick the server's
        // behavior.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AndroidHost();
        service = host.start();
    }

    @After
    public void tearDown(){
        // Opened before stopping, so no handler is left waiting on the latch.
        release.countDown();
        host.stop();
        server.stop(0);
    }

    private Intent request(String action){
        return new Intent(host.app, AudioCacheService.class).setAction(action);
    }

    private Intent downloadAndAwait(String uri){
        // The return value is ignored; the DOWNLOADED broadcast is returned so that callers can
        // read its EXTRA_TO_PATH.
        service.requestDownload(uri);
        return host.await("DOWNLOADED");
    }

    private boolean foregroundStopped(){
        // Robolectric's record of whether the service has called stopForeground.
        return shadowOf(service).isForegroundStopped();
    }

    @Test
    public void startMakesTheChannelAndBindingGivesTheService(){
        NotificationManager notificationManager = host.app.getSystemService(NotificationManager.class);
        // The channel with id audio_cache and name Audio cache must exist after the start alone.
        assertEquals("Audio cache", notificationManager.getNotificationChannel("audio_cache").getName().toString());
        // The binder must hand back the very instance the host's controller created.
        assertSame(host.services.get(AudioCacheService.class).get(), service);
    }

    @Test
    public void downloadFetchesTheSongShowsProgressPlaysAndSaves() throws Exception {
        // Makes downloads.cache the file that the save expected after the download must write.
        service.switchCache("downloads.cache", false);
        // The test later checks that this autoplay broadcast was the first one the app sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "slow.mp3";
        host.app.startService(request(ACTION_DOWNLOAD).putExtra(EXTRA_URI, uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        // The main looper has not idled yet, so no downloader report has reached the service and
        // the item must still be QUEUED.
        host.runStartedServices();
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        String path = service.getItemPath(uri);
        assertEquals(service.getCacheDirectory(), new File(path).getParent());

        NotificationManager notificationManager = host.app.getSystemService(NotificationManager.class);
        // The /slow song is held at its first half, so the notification showing the file's name is
        // checked mid-download.
        host.waitUntil(() -> {
            Notification shown = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            return (shown != null) && new File(path).getName().equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // The progress maximum must be the Content-Length, 8192 here.
        assertEquals(SONG.length, shadowOf(notificationManager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // DOWNLOADING has already been heard by now; await returns the first one.
        assertEquals(path, host.await("DOWNLOADING").getStringExtra(EXTRA_TO_PATH));
        // Only now can the server send the second half and the download finish.
        release.countDown();

        Intent downloaded = host.await("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA_URI));
        assertEquals(path, downloaded.getStringExtra(EXTRA_TO_PATH));
        // The file must hold exactly the 8192 bytes, which also shows the part file was renamed
        // into place.
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasItem(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // The autoplay PendingIntent must have fired, recorded by Robolectric as the first
        // broadcast sent.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(foregroundStopped());
        // A save to the current file must follow the download without being asked for.
        assertEquals("downloads.cache", host.await("SAVED").getStringExtra(EXTRA_FILENAME));
        // The saved line must be in AudioCacheMap's format: URI, path, true and DOWNLOADED,
        // separated by tabs.
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("downloads.cache").toPath()), StandardCharsets.UTF_8).contains(uri + "\t" + path + "\ttrue\tDOWNLOADED"));
    }

    @Test
    public void cachedSongIsNotFetchedAgainUnlessOverwrittenAndTheCountStaysRight(){
        service.switchCache("cached.cache", false);
        String uri = base + "song.mp3";
        // The first download's save is awaited, so the SAVED awaited at the end is a new one.
        String path = downloadAndAwait(uri).getStringExtra(EXTRA_TO_PATH);
        host.await("SAVED");

        // A second request for the cached song returns true yet starts no service;
        // ALREADY_IN_CACHE brings back the old path instead, and the status stays READY.
        assertTrue(service.requestDownload(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // after a request that queued nothing, the next download still ends the foreground and saves
        assertTrue(service.download(uri, true, false, null));
        // This call must fetch the song again despite the cached copy; the new path must differ
        // from the old one, whose file still exists.
        String newPath = host.await("DOWNLOADED").getStringExtra(EXTRA_TO_PATH);
        assertNotEquals(path, newPath);
        assertTrue(new File(newPath).exists());
        assertTrue(foregroundStopped());
        host.await("SAVED");
    }

    @Test
    public void failedDownloadsReportTheDownloadersMessageAndLeaveNoFile(){
        // Each pair is a URI and text its error message must contain: the status line for the 404,
        // the content type for /page, and the connection error for port 1, where nothing listens.
        String[][] failures = {
                {base + "missing.mp3", "HTTP 404"},
                {base + "page.mp3", "text/html"},
                {"http://127.0.0.1:1/nothing.mp3", "refused"}};
        for(String[] failure : failures){
            service.requestDownload(failure[0]);
            Intent error = host.await("ERROR");
            // ERROR carries the URI in EXTRA_FILE rather than EXTRA_URI.
            assertEquals(failure[0], error.getStringExtra(EXTRA_FILE));
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE), error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(failure[1]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(failure[0]).status);
            // Nothing may be at the item's path after a failure.
            assertFalse(new File(service.getItemPath(failure[0])).exists());
            // Every failure must end the foreground too.
            assertTrue(foregroundStopped());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile(){
        String uri = base + "slow.mp3";
        // /slow holds back its second half, so the downloader is mid-read when destroyed.
        service.requestDownload(uri);
        host.await("DOWNLOADING");
        // Destroying the downloader sets its destroyed flag while its read is still blocked.
        host.services.get(FileDownloader.class).destroy();
        // Releasing the second half lets the blocked read return, after which the loop sees
        // destroyed and stops.
        release.countDown();
        host.waitUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
        // Neither the target nor its .part file may remain after a cancel.
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
        assertTrue(foregroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = base + "song.mp3";
        String path = downloadAndAwait(uri).getStringExtra(EXTRA_TO_PATH);
        // DELETED must carry the URI as EXTRA_FROM_URI and the path as EXTRA_TO_PATH.
        host.app.startService(request(ACTION_DELETE).putExtra(EXTRA_URI, uri));
        Intent deleted = host.await("DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        // After the delete, hasItem is false and the item reads READY again.
        assertFalse(service.hasItem(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // a file that can't be deleted: a folder that is not empty stands at the song's path
        String other = base + "other.mp3";
        String otherPath = downloadAndAwait(other).getStringExtra(EXTRA_TO_PATH);
        // Putting a non-empty folder where the song file was makes File.delete return false.
        new File(otherPath).delete();
        new File(otherPath, "inside").mkdirs();
        // deleteCachedFile returns true for a delete it starts; the failure arrives later as an
        // ERROR with an Unable to delete message, and the item stays marked cached.
        assertTrue(service.deleteCachedFile(other));
        Intent error = host.await("ERROR");
        assertEquals(other, error.getStringExtra(EXTRA_FILE));
        assertEquals("Unable to delete " + otherPath, error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.hasItem(other));
    }

    @Test
    public void saveWritesTheCacheFileUnlessOnlyIfChangedAndUnchanged() throws Exception {
        // A status change creates item a and must mark the cache as changed.
        service.setItemStatus("http://x/a.mp3", CacheItem.Status.READY);
        host.app.startService(request(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache"));
        // Starts the saver, whose worker thread writes the file while the test polls it below.
        host.runStartedServices();
        File file = host.app.getFileStreamPath("saved.cache");
        // Polls the file itself, for about ten seconds at most, until the saver has written a.mp3,
        // which happens before its SAVED is delivered.
        for(int tries = 0; tries < 2000 && (!file.exists() || !new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("a.mp3")); tries++) { Thread.sleep(5); }
        // a change made after the saver wrote, but before its SAVED arrives, is still unsaved
        Thread.sleep(5);
        // b is added after the write but before SAVED is delivered, so it must still count as
        // unsaved.
        service.setItemStatus("http://x/b.mp3", CacheItem.Status.READY);
        assertEquals("saved.cache", host.await("SAVED").getStringExtra(EXTRA_FILENAME));
        // This save, asked only if changed, must run because of b; reading the file back shows
        // both a and b in it.
        host.app.startService(request(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.await("SAVED");
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(new FileInputStream(file));
        assertTrue(saved.contains("http://x/a.mp3"));
        assertTrue(saved.contains("http://x/b.mp3"));

        // Nothing changed since the last save, so no saver may be left queued.
        host.app.startService(request(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved.cache").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.runStartedServices();
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void switchLoadsTheFileAndKeepsLiveItemsThenSavesAndReloadsUnderItsName() throws Exception {
        // Mode 0 is MODE_PRIVATE; the file holds one line in the save format.
        try(OutputStream out = host.app.openFileOutput("switched.cache", 0)){
            out.write("http://x/saved.mp3\t/music/saved.mp3\ttrue\tDOWNLOADED\n".getBytes(StandardCharsets.UTF_8));
        }
        // The load runs on the loader's thread, so the live item set right after must survive when
        // the loaded file joins the live items.
        service.switchCache("switched.cache", true);
        service.setItemStatus("http://x/live.mp3", CacheItem.Status.QUEUED);
        assertEquals("switched.cache", host.await("LOADED").getStringExtra(EXTRA_FILENAME));
        assertEquals("/music/saved.mp3", service.getItemPath("http://x/saved.mp3"));
        assertTrue(service.hasItem("http://x/saved.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://x/live.mp3").status);

        // With no EXTRA_FILENAME, save and load must use the current cache's name, switched.cache.
        host.app.startService(request(ACTION_SAVE_CACHE));
        assertEquals("switched.cache", host.await("SAVED").getStringExtra(EXTRA_FILENAME));
        host.app.startService(request(ACTION_LOAD_CACHE));
        assertEquals("switched.cache", host.await("LOADED").getStringExtra(EXTRA_FILENAME));
        // The live item must survive a save and a reload from the file.
        assertTrue(service.isItemQueued("http://x/live.mp3"));

        // Switching to a file that does not exist must end in an ERROR broadcast.
        service.switchCache("missing.cache", false);
        assertNotNull(host.await("ERROR"));
    }

    @Test
    public void mergeFoldsAnOldFileIntoTheLiveCacheAndDeletesIt() throws Exception {
        try(OutputStream out = host.app.openFileOutput("old.cache", 0)){
            out.write("http://x/old.mp3\t/music/old.mp3\ttrue\tDOWNLOADED\n".getBytes(StandardCharsets.UTF_8));
        }
        service.setItemStatus("http://x/live.mp3", CacheItem.Status.READY);
        // Starts the loader directly with MERGE_AND_DELETE; the service must fold the loaded items
        // into the live ones, then delete old.cache and mark its name as not found.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "old.cache")
                .putExtra("com.elrizo.ArijitSinghSongs.extra.MERGE_AND_DELETE", true));
        assertEquals("old.cache", host.await("LOADED").getStringExtra(EXTRA_FILENAME));
        assertTrue(service.hasItem("http://x/old.mp3"));
        assertTrue(service.isItemQueued("http://x/live.mp3"));
        // The file's deletion follows LOADED, so it is waited for on its own.
        host.waitUntil(() -> !host.app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFoundMarked(host.app, "old.cache"));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchCache("first.cache", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "song.mp3";
        // The download begins while first.cache is current; the switch right after makes
        // second.cache current before it ends.
        service.download(uri, false, true, autoplay);
        service.switchCache("second.cache", false);
        Intent downloaded = host.await("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA_URI));
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The song must not count as queued in second.cache, the cache now current.
        assertFalse(service.isItemQueued(uri));
        AudioCacheMap fileA = new AudioCacheMap(10, null);
        // The finished download must be in first.cache, cached, with its path and DOWNLOADED, as
        // AudioCacheUpdater records it.
        fileA.readFrom(new FileInputStream(host.app.getFileStreamPath("first.cache")));
        assertTrue(fileA.isCached(uri));
        assertEquals(downloaded.getStringExtra(EXTRA_TO_PATH), fileA.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, fileA.getItem(uri).status);
    }

    @Test
    public void itemSettersChangeTheItemAndReportEachStatus(){
        String uri = "http://x/a.mp3";
        service.setItemStatus(uri, CacheItem.Status.QUEUED);
        // Each status set must broadcast STATUS_CHANGE with the status name, and the URI in
        // EXTRA_FILE.
        Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
        assertEquals(uri, change.getStringExtra(EXTRA_FILE));
        service.setItemProgress(uri, 40);
        assertEquals(40, service.getItem(uri).progress);
        // Both progress and status are set; the next STATUS_CHANGE awaited must be the DOWNLOADING
        // one.
        service.setItemStatusProgress(uri, 90, CacheItem.Status.DOWNLOADING);
        assertEquals(90, service.getItem(uri).progress);
        assertEquals("DOWNLOADING", host.await("STATUS_CHANGE").getStringExtra(EXTRA_STATUS));
        service.setItemFlag(uri, true);
        assertTrue(service.hasItem(uri));
        assertTrue(service.isItemQueued(uri));
        // getCacheDirectory must be the public Music folder that AudioCacheMap.getDirectory
        // returns.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(), service.getCacheDirectory());

        // a status change marks the cache as changed, so a save asked only if changed runs
        service.switchCache("changed.cache", false);
        host.app.startService(request(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        assertEquals("changed.cache", host.await("SAVED").getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheLeastRecentSongAndItsFile(){
        String uri = base + "song.mp3";
        String path = downloadAndAwait(uri).getStringExtra(EXTRA_TO_PATH);
        // The song is cached and oldest; adding getCacheCapacity new URIs makes one entry too
        // many, so the song is evicted.
        for(int n = 0; n < getCacheCapacity(); n++) { service.setItemStatus("http://x/" + n, CacheItem.Status.READY); }
        // Its file was cached, so the eviction deletes it and the service must report DELETED with
        // both extras.
        Intent deleted = host.await("DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemQueued(uri));
    }

    @Test
    public void requestsThatCanQueueNothing(){
        // An empty URI queues nothing and returns false; save and load with an empty filename
        // start nothing either.
        assertFalse(service.requestDownload(""));
        host.app.startService(request(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, ""));
        host.app.startService(request(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, ""));
        host.runStartedServices();
        assertNull(shadowOf(host.app).peekNextStartedService());

        String uri = base + "song.mp3";
        // Two requests for the same uncached URI both return true but start only one service
        // intent.
        assertTrue(service.requestDownload(uri));
        assertTrue(service.requestDownload(uri));
        assertNotNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.app).getNextStartedService());

        // With storage unmounted, a new download and a delete must both refuse at once with false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.requestDownload(base + "other.mp3"));
        service.setItemFlag(uri, true);
        assertFalse(service.deleteCachedFile(uri));
    }
}
