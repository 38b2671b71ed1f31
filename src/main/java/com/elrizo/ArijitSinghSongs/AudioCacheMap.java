/*
 * Keeps per-URI cache state in an access-ordered LinkedHashMap whose eviction hook enforces the
 * capacity and deletes an evicted item's file, reporting the result to the optional
 * DeleteListener. Every setter goes through item(), which creates the entry on first use, so a set
 * both refreshes the URI's place and may evict the oldest entry. Getters read through getItem,
 * which also refreshes the order but returns a throwaway item for unknown URIs. Public methods
 * lock the map itself, and writeTo and readFrom round-trip the tab-separated text.
 */
package com.elrizo.ArijitSinghSongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's record: each URI's CacheItem, kept in least recently used order. Adding an item
 * past the capacity drops the least recently used one and deletes its file if it was cached.
 * Saved as plain text, one item a line: URI, path, cached flag and status, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Called from inside an eviction while this map's lock is held, with the result of
     * File.delete.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Holds nothing: with no capacity, an item added leaves at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called synchronously from setStatus, under the map's lock; when null, nobody is told.
     */
    public CacheStatusListener.ItemStatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * The true access-order argument makes both get and put move an entry to the youngest end, so
     * the eldest entry is always the least recently used one.
     */
    private final LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener){
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true){
            // Runs after every insertion. With capacity 2, the third distinct URI makes size 3, so
            // the eldest entry is removed and the map is back to two.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest){
                if(size() <= capacity) { return false; }
                CacheItem item = eldest.getValue();
                // Only a cached item has a file of its own to delete; an uncached item leaves
                // without the listener being called.
                if(item.cached){
                    boolean deleted = new File(item.path).delete();
                    // The field is read at eviction time rather than captured, so a listener
                    // assigned after construction is still used.
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if(listener != null) { listener.onDeleteResult(eldest.getKey(), item.path, deleted); }
                }
                return true;
            }
        };
    }

    /**
     * The item of uri, added when the map does not hold it yet.
     */
    private CacheItem item(String uri){
        CacheItem item = items.get(uri);
        // Creating through put may evict another entry, so a setter on a new URI can delete the
        // oldest item's file.
        if(item == null){
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri){
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri){
        CacheItem item = items.get(uri);
        // The empty item is returned but not stored, so changing its fields leaves the map
        // unchanged and adds no entry.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri){
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean flag){
        item(uri).cached = flag;
    }

    public synchronized String getPath(String uri){
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path){
        item(uri).path = path;
    }

    public synchronized String getFileName(String uri){
        return new File(getPath(uri)).getName();
    }

    public synchronized void setStatus(String uri, CacheItem.Status status){
        item(uri).status = status;
        // The listener is told even when the new status equals the old one.
        if(statusListener != null) { statusListener.onStatusChanged(uri, status); }
    }

    public synchronized void setProgress(String uri, int percent){
        item(uri).progress = percent;
    }

    public synchronized void setProgressAndStatus(String uri, int percent, CacheItem.Status status){
        // Progress is set before the status, so a status listener that reads the item already sees
        // the new progress.
        setProgress(uri, percent);
        setStatus(uri, status);
    }

    public String getDirectory(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URI's last path segment. When a file of that
     * name exists, a number is added before the extension until the name is free.
     */
    public String createPath(String uri){
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI with no path segment, such as a bare host, falls back to the name audio.
        if(name == null) { name = "audio"; }
        // Requiring dot > 0 keeps a leading dot in the base: .mp3 has no extension, so its second
        // name is .mp3-1.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // With tune.mp3 taken, the loop tries tune-1.mp3, then tune-2.mp3, and so on. Nothing is
        // created here; the returned name is only checked to be free at this moment.
        for(int n = 1; file.exists(); n++){
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Puts every item of other into this map; for a URI that both hold, the item of other wins.
     */
    public void mergeFrom(AudioCacheMap other){
        Map<String,CacheItem> otherItems;
        // Copying under other's lock and releasing it before taking this lock means the two locks
        // are never held together. The copy is shallow: both maps then hold the same CacheItem
        // objects.
        synchronized(other) { otherItems = new LinkedHashMap<>(other.items); }
        // putAll goes through put, so merging past the capacity evicts the least recently used
        // entries and deletes their cached files.
        synchronized(this) { items.putAll(otherItems); }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        // The writer is flushed but never closed, which leaves the caller's stream open for the
        // caller to close.
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for(Map.Entry<String,CacheItem> entry : items.entrySet()){
            CacheItem item = entry.getValue();
            // Entries are written eldest first, and readFrom inserts them in line order, so the
            // least recently used order survives a save and load. Progress is not written, so an
            // item read back has progress 0.
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }

    public synchronized void readFrom(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for(String line = reader.readLine(); line != null; line = reader.readLine()){
            // The -1 limit keeps trailing empty fields, so a line such as a, an empty path, false
            // and an empty status still splits into four and then fails in valueOf.
            String[] fields = line.split("\t", -1);
            // Lines before a bad one have already been applied to the map when this throws.
            if(fields.length != 4) { throw new IOException("Malformed cache line: " + line); }
            // item() makes a repeated URI update one entry, with the later line winning; reading
            // into a map that already holds items adds to them, and any insertion may evict.
            CacheItem item = item(fields[0]);
            item.path = fields[1];
            // parseBoolean gives false for anything but true, in any case, so this field never
            // rejects a line.
            item.cached = Boolean.parseBoolean(fields[2]);
            try {
                item.status = CacheItem.Status.valueOf(fields[3]);
            } catch(IllegalArgumentException e) {
                throw new IOException("Unknown status in cache line: " + line);
            }
        }
    }
}
