/*
 * Exercises AudioCacheMap alone, without the service: each test builds its own small map and
 * checks one rule through the public setters and getters. Robolectric supplies the android.net.Uri
 * and Environment that createPath and getDirectory use.
 */
package com.elrizo.ArijitSinghSongs;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules that the cache's record rests on: least recently used order, merging, fresh paths and
 * the save format.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemLeavesAndItsFileIsDeleted() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Each eviction is recorded as URI, path and result, so the last assertion checks all
        // three at once.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + toPath + " " + success));
        File song = File.createTempFile("song", ".mp3");
        map.setPath("a", song.getPath());
        map.setCached("a", true);
        // With capacity 2, a and b now fill the map.
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a moves it to the young end, leaving b as the least recently used.
        map.getItem("a");
        // A third entry makes b leave; b was never cached, so the listener is not called.
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // d evicts a, which is now the eldest; a was cached, so its temporary file is deleted and
        // reported with true.
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.contains("a"));
        assertFalse(song.exists());
        assertEquals("[a " + song.getPath() + " true]", deleted.toString());
    }

    @Test
    public void mergeKeepsBothSidesAndTheMergedItemWins(){
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("shared", "/old");
        map.setPath("mine", "/mine");
        AudioCacheMap live = new AudioCacheMap(10, null);
        live.setPath("shared", "/live");
        live.setPath("theirs", "/theirs");
        // shared is in both maps, so live's /live replaces /old, while the keys only one side
        // holds are all kept.
        map.mergeFrom(live);
        assertEquals("/live", map.getPath("shared"));
        assertEquals("/mine", map.getPath("mine"));
        assertEquals("/theirs", map.getPath("theirs"));
    }

    @Test
    public void createPathNamesTheFileAfterTheUriAndNeverTakesAnExistingFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query is left out of the last path segment, so the file is tune.mp3 in the Music
        // folder.
        File first = new File(map.createPath("http://host/songs/tune.mp3?x=1"));
        assertEquals(new File(map.getDirectory(), "tune.mp3"), first);
        first.getParentFile().mkdirs();
        // With tune.mp3 now on disk, the next path for the same name must be a different, free
        // file in the same folder.
        first.createNewFile();
        File second = new File(map.createPath("http://host/songs/tune.mp3"));
        assertEquals(map.getDirectory(), second.getParent());
        assertFalse(second.exists());
    }

    @Test
    public void saveFormatReadsBackAsWrittenAndRefusesALineItCannotRead() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // a covers a cached, downloaded item with a path; b, made only through setStatus, keeps an
        // empty path and cached false.
        map.setPath("http://host/a.mp3", "/music/a.mp3");
        map.setCached("http://host/a.mp3", true);
        map.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        map.setStatus("http://host/b.mp3", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        // Read into a fresh map, so every value checked below came from the written text.
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("/music/a.mp3", read.getPath("http://host/a.mp3"));
        assertTrue(read.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("http://host/a.mp3").status);
        assertFalse(read.isCached("http://host/b.mp3"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("http://host/b.mp3").status);
        try {
            // One field instead of four must make readFrom throw rather than skip the line.
            read.readFrom(new ByteArrayInputStream("no tabs here\n".getBytes(StandardCharsets.UTF_8)));
            fail("a malformed line was read");
        } catch(IOException e) {
            // the loader reports it as ERROR
        }
    }
}
