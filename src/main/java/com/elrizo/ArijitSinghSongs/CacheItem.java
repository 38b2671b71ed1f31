/*
 * Mutable holder of one URI's state; AudioCacheMap changes its fields in place, and only path,
 * cached and status are saved.
 */
package com.elrizo.ArijitSinghSongs;

/**
 * State of one cached URI: its local path, whether its file is cached, its status and its
 * download progress in percent.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached = false;
    public Status status = Status.READY;
    /**
     * Kept in memory only, so an item read back from a cache file has 0.
     */
    public int progress = 0;

    /**
     * An item with no path, not cached, READY.
     */
    public static CacheItem empty(){
        return new CacheItem();
    }
}
