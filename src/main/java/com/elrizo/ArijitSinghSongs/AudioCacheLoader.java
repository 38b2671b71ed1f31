/*
 * Reads a saved cache file into a fresh map on the IntentService worker thread, one request at a
 * time. The map is registered under its filename only when the whole read succeeded and the
 * service was not destroyed meanwhile. Each request then ends in one local broadcast: its action
 * suffix is the outcome, and its extras are a copy of the request's, so a receiver can match the
 * reply to what it asked.
 */
package com.elrizo.ArijitSinghSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it under that
 * name (AudioCacheService.registerCache), then reports AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with the extras of its request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed = false;

    public AudioCacheLoader(){
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent){
        String filename = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
        // The map has no DeleteListener, so any eviction during the read deletes files without
        // anyone being told.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        String event = "LOADED";
        try(InputStream in = openFileInput(filename)){
            cacheMap.readFrom(in);
        } catch(FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch(IOException e) {
            event = "ERROR";
        }
        // A destroy during the read overrides every other outcome, so a cancelled load is never
        // registered, even when it was read whole.
        if(destroyed) { event = "CANCELLED"; }
        if(event.equals("LOADED")) { AudioCacheService.registerCache(filename, cacheMap); }
        Intent result = new Intent("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtras(intent));
    }

    @Override
    public void onDestroy(){
        destroyed = true;
        super.onDestroy();
    }
}
