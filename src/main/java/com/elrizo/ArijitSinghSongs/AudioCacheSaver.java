/*
 * Writes the map that AudioCacheService.getCache returns for FILENAME into the app's private file
 * of the same name, on the IntentService worker thread. The service holds the foreground with a
 * bare sync-icon notification while it exists. Each request ends in one local broadcast carrying
 * only FILENAME, and a name with no registered map, a failed write and a destroy during the write
 * each produce their own event.
 */
package com.elrizo.ArijitSinghSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to the app's private
 * file of that name, then reports AudioCacheSaver.broadcast.SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.elrizo.ArijitSinghSongs.extra.FILENAME";
    /**
     * AudioCacheUpdater uses 3, so each of these services has its own foreground notification id.
     */
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean destroyed = false;

    public AudioCacheSaver(){
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // Starting from ERROR covers a name with no map registered under it, for which nothing is
        // written.
        String event = "ERROR";
        if(cacheMap != null){
            // MODE_PRIVATE replaces the file's old contents rather than appending to them.
            try(OutputStream out = openFileOutput(filename, MODE_PRIVATE)){
                cacheMap.writeTo(out);
                event = "SAVED";
            } catch(IOException e) {
                // reported as ERROR
            }
        }
        if(destroyed) { event = "CANCELLED"; }
        Intent result = new Intent("com.elrizo.ArijitSinghSongs.AudioCacheSaver.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only FILENAME is copied into the reply, not all the
        // request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtra(EXTRA_FILENAME, filename));
    }

    @Override
    public void onDestroy(){
        destroyed = true;
        super.onDestroy();
    }
}
