/*
 * Lets callers change an item's progress and status by URI without reaching the map, while
 * ItemStatusListener carries status changes out of AudioCacheMap.setStatus.
 */
package com.elrizo.ArijitSinghSongs;

/**
 * Sets the state of one cached URI. AudioCacheService implements it over its live cache.
 */
public interface CacheStatusListener {

    void setItemProgress(String fromUri, int percent);

    void setItemStatusProgress(String fromUri, int percent, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    /**
     * Told of every status set on an AudioCacheMap item.
     */
    interface ItemStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
