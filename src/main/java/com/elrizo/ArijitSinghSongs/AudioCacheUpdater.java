/*
 * Records one finished download in a cache file that need not be the current one, so a download
 * can still be written into the file it was asked for. It prefers the map
 * AudioCacheService.getCache returns for that name, so a registered map and its file stay in step;
 * otherwise it reads the private file into a throwaway map, a missing file counting as empty. The
 * item is updated through the map's setters and the whole map is written back, in the foreground
 * like AudioCacheSaver, ending with one local broadcast that copies the request's extras.
 */
package com.elrizo.ArijitSinghSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY cached at PATH, DOWNLOADED) in the cache file
 * AUDIO_CACHE_FILENAME when that is no longer the live one: in the map registered under that name,
 * else in the map read from that private file, else in a new map; then writes the file. Reports
 * AudioCacheUpdater.broadcast.SAVED, ERROR or CANCELLED with the extras of its request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.elrizo.ArijitSinghSongs.extra.";
    private static final int NOTIFICATION_ID = 3;
    private volatile boolean destroyed = false;

    public AudioCacheUpdater(){
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID).setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent){
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // Any IOException, whether from reading a malformed file or from writing, turns SAVED into
        // ERROR; when the read fails, nothing is written.
        String event = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if(cacheMap == null){
                // A map read here has no DeleteListener, so evictions caused by the setters below
                // delete files without anyone being told.
                cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try(InputStream in = openFileInput(filename)){
                    cacheMap.readFrom(in);
                } catch(FileNotFoundException e) {
                    // no such file yet: the new map starts it
                }
            }
            // setPath may create the item and, past the capacity, evict the least recently used
            // one; after the three setters KEY is the youngest entry.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setCached(key, true);
            // On a registered map this also calls its statusListener, on this worker thread.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            try(OutputStream out = openFileOutput(filename, MODE_PRIVATE)){
                cacheMap.writeTo(out);
            }
        } catch(IOException e) {
            event = "ERROR";
        }
        // A destroy overrides both outcomes, even after the file was written.
        if(destroyed) { event = "CANCELLED"; }
        Intent result = new Intent("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtras(intent));
    }

    @Override
    public void onDestroy(){
        destroyed = true;
        super.onDestroy();
    }
}
