/*
 * Drives the service end to end as a client would: it starts and binds through AndroidHost,
 * switches to the named cache file, starts one ACTION_DOWNLOAD per song, and waits until no song
 * is QUEUED or DOWNLOADING. It then asks for ACTION_SAVE_CACHE and waits for SAVED before
 * printing. Every wait has AndroidHost's ten-second limit, so slow downloads fail the run.
 */
package com.elrizo.ArijitSinghSongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Runs AudioCacheService as an app would, with Robolectric as its host (not one of the tests):
 * mvn -B test -Dtest=AudioCacheExample -Dcache=songs.cache -Dsongs=URL,URL...
 * It switches to the cache file named by -Dcache, asks for each song of -Dsongs, waits for them,
 * saves, then prints every AudioCache.broadcast.* heard and each song's item.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run(){
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.start();
        String cacheFilename = System.getProperty("cache", "songs.cache");
        // With no -Dsongs the list holds one empty string, so one download of an empty URI is
        // asked for.
        String[] songs = System.getProperty("songs", "").split(",");
        service.switchCache(cacheFilename, true);
        for(String song : songs){
            host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DOWNLOAD)
                    .putExtra(AudioCacheService.EXTRA_URI, song));
        }
        // Any status but QUEUED or DOWNLOADING counts as finished, ERROR and CANCELLED included.
        host.waitUntil(() -> {
            for(String song : songs){
                CacheItem.Status status = service.getItem(song).status;
                if((status == CacheItem.Status.QUEUED)||(status == CacheItem.Status.DOWNLOADING)) { return false; }
            }
            return true;
        });
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, cacheFilename));
        // The save is awaited so that the printed broadcasts include its SAVED.
        host.await("SAVED");
        System.out.print(AndroidHost.describe(host.heard));
        for(String song : songs){
            CacheItem item = service.getItem(song);
            System.out.println(song + ": status=" + item.status + " cached=" + item.cached + " path=" + item.path
                    + " bytes on disk=" + new File(item.path).length());
        }
        host.stop();
    }
}
