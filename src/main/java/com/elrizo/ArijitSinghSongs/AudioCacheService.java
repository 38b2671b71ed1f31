/*
 * Keeps an in-memory map of audio items keyed by source URI, and drives downloads, saves, loads
 * and cross-file updates of that map through other services whose local broadcasts it listens for.
 * Requests arrive through onStartCommand or from bound callers. Downloads go to FileDownloader,
 * and its broadcasts update item state, the shared foreground notification, pendingDownloads and
 * activeDownloads. Saves and loads go to AudioCacheSaver and AudioCacheLoader, with savingFileName
 * and loadingFileName holding the request in flight, while AudioCacheUpdater records downloads
 * that were started for a different cache file. Results are re-announced to listeners as
 * AudioCache broadcasts, and a static registry maps cache file names to map instances.
 */
package com.elrizo.ArijitSinghSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Static registry from cache file name to map, shared by every instance and by the static
     * helpers. It stays null until the first registerCache call, and getCache treats null as
     * empty. It is a ConcurrentHashMap, so static callers can read it while this service writes
     * it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download outcome this service still expects. Entries are added by download() and
     * by DOWNLOADING broadcasts; because it is a set, the second add of the same URI changes
     * nothing. Each removal site sets the field back to null once the set is empty, and
     * isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground-notification starts not yet matched by a finishing broadcast.
     * download() increments it, and terminal broadcasts for current or pending items decrement it.
     * When it reaches zero or below it is clamped to 0, unsaved changes are saved and the
     * foreground notification is removed.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose save or load is in flight. startSaver and startLoader refuse a
     * second request for the same name. The saver receiver drops results for any other name, and
     * each finishing broadcast resets the field to "" so the same name can be requested again.
     */
    private String savingFileName, loadingFileName;
    /**
     * File name the live map belongs to. download() stamps it on each request so that later
     * broadcasts can tell whether they refer to this map, and save or load commands that arrive
     * without a name fall back to it.
     */
    String currentFileName = "";
    /**
     * A load deferred until the running save finishes. Every save outcome (SAVED, CANCELLED or
     * ERROR) starts it and then clears it, and startLoader or a LOADED broadcast for the same name
     * also clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * Wall-clock milliseconds. The cache has unsaved changes only while lastChangeTime is strictly
     * later than lastSaveTime. lastChangeTime is stamped on every status change, load and merge;
     * saveStartTime when a save starts. lastSaveTime takes saveStartTime only on a SAVED broadcast.
     */
    private long lastChangeTime = 0, lastSaveTime = 0, saveStartTime = 0;
    /**
     * Optional extra status listener. It is told about a change only after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheStatusListener.ItemStatusListener listener;
    /**
     * Turns delete results reported by a map into either a DELETED broadcast or an ERROR broadcast
     * whose message names the target path. switchCache, the merge branch of the loader receiver
     * and onCreate attach it to the map that becomes live.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if(success) { broadcastDeleted(fromUri,toPath);
            } else{
            broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
            }
    }};
    /**
     * Initial live map. onCreate keeps it and only replaces it when it is null or
     * AudioCacheMap.EMPTY. The status listener is attached there, because statusListener is
     * declared after this field and is still null while this initializer runs.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(),deleteListener);

    /**
     * Attached to every map that becomes live. Stamping lastChangeTime first makes
     * hasUnsavedChanges true, so the next saveIfChanged writes this change to disk.
     */
    private CacheStatusListener.ItemStatusListener statusListener = new CacheStatusListener.ItemStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(fromUri,status);
        if(listener != null){ listener.onStatusChanged(fromUri,status); }
    }};

    /**
     * Capacity passed to every map this service creates, both here and in switchCache.
     */
    static int getCacheCapacity(){
        return 1024;
    }

    /**
     * Delegates to the live map. After onDestroy has set cache to null, calls to this method do
     * nothing.
     */
    public final void setItemProgress(String fromUri, int percent) {
        if(cache != null) { cache.setProgress(fromUri,percent); }
    }

    /**
     * Sets progress and status together in one call to the live map, and does nothing once cache
     * is null.
     */
    public final void setItemStatusProgress(String fromUri, int percent, CacheItem.Status status) {
        if(cache != null) { cache.setProgressAndStatus(fromUri,percent,status); }
    }

    /**
     * Delegates to the live map and does nothing once cache is null.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if(cache != null) { cache.setStatus(fromUri,status); }
    }

    /**
     * Each call adds one to activeDownloads, and every call uses the same notification id. A
     * second download therefore replaces the shown notification instead of adding another, while
     * the counter records how many finishing broadcasts must arrive before stopForeground runs.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry and a non-null map replaces
     * any earlier entry for that name, so the registry holds at most one map per file name.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap){
        if(filename == null || filename.length() <= 0) { return; }
        if(cacheMaps == null){
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps != null){
            if(cacheMap != null){
                cacheMaps.put(filename,cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running. The map
     * is registered under the name before the saver starts, because the saver intent carries only
     * the name. saveStartTime is stamped here so that a later SAVED can move lastSaveTime to it.
     * Example: a change at 100, a save starting at 200, another change at 250, then SAVED:
     * lastSaveTime becomes 200, 250 > 200, so the later change still counts as unsaved.
     */
    private void startSaver(String cacheFilename, AudioCacheMap theCache){
        if(cacheFilename == null || cacheFilename.length() <= 0) { return; }
        if(theCache == null) { return; }
        if(cacheFilename.equals(savingFileName)) { return; }
        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(cacheFilename,theCache);
        serviceIntent.putExtra(EXTRA_FILENAME,cacheFilename);
        savingFileName = cacheFilename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Returns null for an empty name, for a registry that has not been created yet, or for a name
     * that is not registered.
     */
    public static AudioCacheMap getCache(String cacheFilename){
        if(cacheFilename == null || cacheFilename.length() <= 0) { return null; }
        if(cacheMaps == null) { return null; }
        return cacheMaps.get(cacheFilename);
    }

    /**
     * The SharedPreferences file name and the key prefix for not-found markers. The key is the
     * prefix followed by the cache file name.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Writes the marker through apply(), which returns before the value reaches disk. Null or
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String filename){
        if(filename == null || filename.length() <=0) { return; }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if(prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null){
            editor.putBoolean(PREFS_NOTFOUND_PREFIX + filename,true);
            editor.apply();
        }
    }

    /**
     * Returns false for an empty name, for a missing preferences object or for a name that was
     * never marked. Unlike markNotFound, this method has no null check on filename.
     */
    static boolean isNotFoundMarked(Context context, String filename){
        boolean rval = false;
        if(filename.length() > 0){
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
            if(prefs != null){
                rval = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + filename,false);
            }
        }
        return rval;
    }

    /**
     * Saves the live map under whatever name it is given, which need not be currentFileName.
     * startSaver also registers the live map under that name.
     */
    final void saveCache(String cacheFilename){
        startSaver(cacheFilename,cache);
    }

    /**
     * True only while the last change is strictly later than the last completed save. Both values
     * start at 0, so a fresh instance reports no unsaved changes.
     */
    private boolean hasUnsavedChanges(){
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFileName. If that name is still empty, startSaver returns before doing
     * anything.
     */
    private void saveIfChanged(){
        if(hasUnsavedChanges()){
            startSaver(currentFileName,cache);
        }
    }

    /**
     * Makes the map registered under filename the live one. If none is registered, a fresh empty
     * map is created, registered and filled by a loader, and the old live map's items are not
     * carried into it. If one is registered, it gets this service's listeners; when saveOnSwitch
     * is set and it differs from the old live map, the old map's items are merged into it.
     * currentFileName is set last, so both branches leave it naming the map that is now live.
     */
    final void switchCache(String filename, boolean saveOnSwitch){
        AudioCacheMap cacheMap = getCache(filename);
        if(cacheMap == null){
            cache = new AudioCacheMap(getCacheCapacity(),deleteListener);
            cache.statusListener=statusListener;
            registerCache(filename,cache);
            startLoader(filename);
        } else {
            // Use existing registered cache
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener=statusListener;
            if(saveOnSwitch && (cache != null) && (cacheMap != cache)){
                // Migrate items from the old cache into this cache
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for a cache file other
     * than the live one. The counter and the pending set change only when the KEY extra is still
     * pending. A non-pending SAVED only re-announces the download, and a non-pending CANCELLED or
     * ERROR is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // The autoplay intent is fired before any bookkeeping, so playback can start even when
            // the key is no longer pending.
            if("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.KEY");
                if((key == null)||(key.length()<=0)) { return; }
                String cachePath = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.PATH");
                if(intent.getBooleanExtra("com.elrizo.ArijitSinghSongs.extra.AUTOPLAY",false)){
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.ArijitSinghSongs.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null){
                        try{
                            // A CanceledException is swallowed, so a cancelled autoplay intent
                            // does not stop the steps that follow.
                            autoplayIntent.send();
                        }catch(PendingIntent.CanceledException e){}
                    }
                }
                // A key stays pending here when the DOWNLOADED handler skipped it, which happens
                // when the live map no longer held the URI, for example after a switchCache. In
                // that case this broadcast is what finally releases its share of activeDownloads.
                if(isPendingDownload(key)){
                    if(pendingDownloads != null){
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    broadcastDownloaded(key,cachePath);
                    activeDownloads--;
                    if(activeDownloads <= 0){
                        activeDownloads = 0;
                        // no more active downloads, save and close foreground notification
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key,cachePath);
                    return;
                }
            } else if ("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.KEY");
                if((key == null)||(key.length()<=0)) { return; }
                // Only a key this service still tracks may lower activeDownloads; otherwise an
                // unrelated result could stop the foreground notification while downloads are
                // still running.
                if(isPendingDownload(key)){

                    if(pendingDownloads != null){
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0){
                        activeDownloads = 0;
                        // no more active downloads, close foreground notification
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.KEY");
                if((key == null)||(key.length()<=0)) { return; }
                // Same accounting as for CANCELLED. The updater's error is not re-broadcast here.
                if(isPendingDownload(key)){
                    if(pendingDownloads != null){
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0){
                        activeDownloads = 0;
                        // no more active downloads, close foreground notification
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each action is acted on only when the
     * AUDIO_CACHE_FILENAME extra equals currentFileName or the live map already contains the URI,
     * so downloads for other files that the live map does not hold leave it untouched. The action
     * checks are separate ifs rather than else-ifs, but any one intent matches at most one of
     * them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            // A missing filename extra counts as not current, which leaves the map-contains test
            // as the only way in.
            if((cacheFilename != null)&&(cacheFilename.equals(currentFileName))){
                // download belongs to the current cache file
                isCurrentFile = true;
            }
            if("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fileUri = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FROM_URI");
                if((fileUri == null)||(fileUri.length()<=0)) { return; }
                if((isCurrentFile)||(cache.contains(fileUri))){
                    String toPath = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.TO_PATH");
                    cache.setStatus(fileUri,CacheItem.Status.DOWNLOADING);
                    // Downloads started outside download() are also tracked, so their terminal
                    // broadcasts decrement activeDownloads through the pending test.
                    addPendingDownload(fileUri);
                    broadcastDownloading(fileUri,toPath);
                }
            }
            if("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fileUri = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FROM_URI");
                if((fileUri != null)&&(fileUri.length() > 0)){
                    if((isCurrentFile)||(cache.contains(fileUri))){
                        String toPath = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.TO_PATH");
                        // The cached flag is set before the status change, so a status listener
                        // reacting to DOWNLOADED already finds the item marked as cached.
                        cache.setCached(fileUri,true);
                        cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.elrizo.ArijitSinghSongs.extra.AUTOPLAY",false)){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.ArijitSinghSongs.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null){
                                try{
                                    autoplayIntent.send();
                                }catch(PendingIntent.CanceledException e){}
                            }
                        }
                        // Only decrement the active count for the current file or a pending download
                        boolean decrement = true;
                        // Example: a download requested for file A finishes while file B is live,
                        // and B's map holds the same URI without it being pending. isCurrentFile
                        // is false and the URI is not pending, so decrement is false and
                        // activeDownloads stays unchanged.
                        if((!isCurrentFile) && (!isPendingDownload(fileUri)))
                            decrement = false;

                        // The URI is removed from the pending set even when there is no decrement,
                        // so a later updater SAVED for it takes the non-pending branch.
                        if(pendingDownloads != null){
                            pendingDownloads.remove(fileUri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        broadcastDownloaded(fileUri,toPath);

                        if(decrement) {
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                // no more active downloads, save and close foreground notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every non-current download, even when the live map also held the
                    // URI. The original extras are copied and then overwritten with the filename,
                    // KEY and PATH that the updater reads. A download with a missing filename, URI
                    // or path is not forwarded.
                    if(!isCurrentFile){
                        // Have the updater record the download in its own cache file
                        String fromUri = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FROM_URI");
                        String toPath = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.TO_PATH");
                        if((cacheFilename != null)&&(!cacheFilename.isEmpty())
                          &&(fromUri != null)&&(!fromUri.isEmpty())
                          &&(toPath != null)&&(!toPath.isEmpty())){
                            // The explicit component makes this an intent for the
                            // AudioCacheUpdater service itself rather than a broadcast. It is
                            // started as a foreground service, like the saver.
                            Intent serviceIntent = new Intent("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.action.SET_DOWNLOADED",null,AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
                            if(intent != null){
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.elrizo.ArijitSinghSongs.extra.AUDIO_CACHE_FILENAME",cacheFilename);
                            serviceIntent.putExtra("com.elrizo.ArijitSinghSongs.extra.KEY",fromUri);
                            serviceIntent.putExtra("com.elrizo.ArijitSinghSongs.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Progress updates reuse the foreground notification's id, so they rewrite its text
            // and bar in place. The shown name is TO_PATH with everything up to its last '/'
            // removed, or up to its last '\' when there is no '/'. Example: "/x/y/track.mp3"
            // becomes "track.mp3", and a path with neither separator is shown whole.
            if("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fileUri = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FROM_URI");
                if((fileUri == null)||(fileUri.length()<=0)) { return; }
                if((isCurrentFile)||(cache.contains(fileUri))){
                    long progress = intent.getLongExtra("com.elrizo.ArijitSinghSongs.extra.PROGRESS_BYTES",0L);
                    long length = intent.getLongExtra("com.elrizo.ArijitSinghSongs.extra.TOTAL_BYTES",0L);
                    String fileName = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.TO_PATH");
                    if(fileName == null) { fileName = ""; }
                    else {
                        int slashPosition = fileName.lastIndexOf('/');
                        if(slashPosition < 0){
                            slashPosition = fileName.lastIndexOf('\\');
                        }
                        if(slashPosition >= 0){
                            fileName = fileName.substring(slashPosition + 1);
                        }
                    }
                    // The byte counts are cast to int because setProgress takes int values for
                    // both the maximum and the current progress.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)length, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }
            if("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fileUri = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FROM_URI");
                if((fileUri == null)||(fileUri.length()<=0)) { return; }
                if((isCurrentFile)||(cache.contains(fileUri))){
                    // The status is set for any item that matches, but only a current or pending
                    // item lowers activeDownloads below.
                    cache.setStatus(fileUri,CacheItem.Status.CANCELLED);
                    if((isCurrentFile)||(isPendingDownload(fileUri))){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(fileUri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            // no more active downloads, close foreground notification
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.ERROR".equals(action)){
                String fileUri = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FROM_URI");
                if((fileUri == null)||(fileUri.length()<=0)) { return; }
                if((isCurrentFile)||(cache.contains(fileUri))){
                    // The status is set to ERROR before any broadcast, so listeners reading the
                    // item on ERROR already see the error status.
                    cache.setStatus(fileUri,CacheItem.Status.ERROR);
                    // A downloader message is sent as broadcastErrorMessage sends it: the message
                    // under EXTRA_ERROR_MESSAGE and the URI under EXTRA_FILE.
                    String errorMessage = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.ERROR_MESSAGE");
                    if((errorMessage != null)&&(errorMessage.length()> 0)){
                        broadcastErrorMessage(fileUri,errorMessage);
                    } else {
                        broadcastError();
                    }
                    // As with DOWNLOADED, a current-file download decrements the counter even when
                    // the URI is not pending.
                    if((isCurrentFile)||(isPendingDownload(fileUri))){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(fileUri);
                            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            // no more active downloads, close foreground notification
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
    }}

    /**
     * Built once and reused. setContentText changes this shared builder, so download() resets the
     * text to "" and PROGRESS sets the file name. The channel id has to match the channel that
     * onCreate creates on Android O and above.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Id of the low-importance channel created in onCreate and used by the builder.
     */
    final static String AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Creates the set on first use, keeping the rule that null means no pending downloads.
     */
    private void addPendingDownload(String fromUri){
        if(pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * EXTRA_URI and EXTRA_FROM_URI hold the same string, so receivers can read the URI under
     * either constant.
     */
    final void broadcastDownloaded(String fromUri, String toPath){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_URI,fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_URI,fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as its enum name and the URI under EXTRA_FILE rather than FROM_URI, so
     * listeners read it from a different key than in the download broadcasts.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        broadcastIntent.putExtra(EXTRA_FILE,fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null-safe for both the set and the URI. download() relies on this because it checks pending
     * before it rejects a null URI.
     */
    final boolean isPendingDownload(String fromUri){
        if((pendingDownloads == null)||(fromUri == null)) { return false; }
        return pendingDownloads.contains(fromUri);
    }

    /**
     * Sent when download() finds the file already on disk, in place of DOWNLOADING or DOWNLOADED.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI,fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Carries no EXTRA_ERROR_MESSAGE, unlike broadcastErrorMessage, so listeners get only the
     * generic error action.
     */
    final void broadcastError(){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE,"");
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Used for both loader and saver cancellations, so this broadcast alone does not say which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    final void broadcastLoaded(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String message){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE,message);
        broadcastIntent.putExtra(EXTRA_FILE,file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true when the URI is already pending (no new request is sent), when it is already
     * cached and its file exists (READY plus ALREADY_IN_CACHE), or when a new download has been
     * queued. Returns false when there is no map, the URI is empty or storage is not ready. An
     * item that is flagged as cached but whose file is gone falls through and is downloaded again.
     */
    public final boolean download(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        if(isPendingDownload(fromUri)) { return true; }
        if ((cache == null)||(fromUri == null)||(fromUri.length() <= 0)) {
            return false;
        }
        // When overWrite is true the on-disk check is skipped entirely.
        if (!overWrite) {
            if (cache.isCached(fromUri)) {
                String cachedPath = cache.getPath(fromUri);
                File cachedFile = new File(cachedPath);
                if (cachedFile.exists()) {
                    // requested item already present in cache, update its status
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
        }}
        // item to be downloaded, update status in mediaCache
        if(StorageHelper.isStorageReady()){
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        (new File(cache.getDirectory())).mkdirs();
        // The new path is stored in the map first and read back for TO_PATH, so the map and the
        // downloader receive the same path.
        String toPath = cache.createPath(fromUri);
        cache.setPath(fromUri,toPath);
        Intent downloaderService = new Intent(this,FileDownloader.class);
        downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.FROM_URI", fromUri);
        downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.TO_PATH",cache.getPath(fromUri));
        downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.ACCEPT_HEADER", "audio/*");
        downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.AUTOPLAY",autoPlay);
        // Lets FileDownloaderReceiver tell whether a later broadcast still belongs to the live map
        // after a switchCache.
        downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.AUDIO_CACHE_FILENAME",currentFileName);
        downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.TIMESTAMP",System.currentTimeMillis());
        if(autoPlayPendingIntent != null){
            downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.AUTOPLAY_INTENT",autoPlayPendingIntent);
        }
        downloaderService.putExtra("com.elrizo.ArijitSinghSongs.extra.OVERWRITE",false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloaderService.putStringArrayListExtra("com.elrizo.ArijitSinghSongs.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
        // Counted against the foreground notification only now that a download is queued.
        // Starts with empty text; PROGRESS broadcasts fill in the file name later.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The notification is counted and shown before the downloader starts, so every terminal
        // broadcast finds a matching increment to undo.
        startForegroundNotification(notification);
        startService(downloaderService);
            // track pending downloads to coordinate active count for foreground notification
            addPendingDownload(fromUri);
        return true;}
        return false;
    }

    /**
     * Returns "" once cache has been cleared in onDestroy.
     */
    public final String getCacheDirectory(){
        if(cache != null){
            return cache.getDirectory();
        }
        return "";
    }

    public final boolean requestDownload(String fromUri){
        return download(fromUri,false,false,null);
    }

    /**
     * Returns true whenever the item is flagged as cached, including when the file was already
     * missing, because the delete itself runs later in FileDeleteTask. Returns false for an empty
     * URI, an uncached item or storage that is not ready. The result arrives later as DELETED or
     * as an ERROR with a message; a missing file only has its flag cleared and its status reset.
     */
    public final boolean deleteCachedFile(final String fromUri){
        if((cache == null)||(fromUri == null)||(fromUri.length()<=0)) { return false; }
        if(StorageHelper.isStorageReady()){
        if(cache.isCached(fromUri)){
            final String localPath = cache.getPath(fromUri);
            if((localPath != null)&&(localPath.length()>0)){
                File localFile = new File(localPath);
                if(localFile.exists()){
                    (new FileDeleteTask(
                            new FileDeleteTask.Listener(){
                                @Override
                                public void onFinished(boolean result){
                                    // On success the item is reset to READY with its cached flag
                                    // cleared, so a later download() fetches it again.
                                    if(result){
                                        // only clear the cached flag when the file was deleted
                                        cache.setCached(fromUri,false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri,localPath);
                                    } else {
                                        broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,localPath));
                                    }
                                }}
                    )).execute(localPath);
                } else {
                    // local file no longer exists, clear its cached flag
                    cache.setCached(fromUri,false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() instead of null once cache is cleared.
     */
    public final CacheItem getItem(String fromUri){
        if(cache != null){ return cache.getItem(fromUri); }
        return CacheItem.empty();
    }

    /**
     * Reports whether the map contains the URI at all, whatever its status.
     */
    public final boolean isItemQueued(String fromUri){
        if(cache != null){ return cache.contains(fromUri); }
        return false;
    }

    /**
     * Reports the cached flag only, without checking that the file still exists; download() is
     * what performs that check.
     */
    public final boolean hasItem(String fromUri){
        if(cache != null){ return cache.isCached(fromUri); }
        return false;
    }

    /**
     * Returns "" once cache is cleared; otherwise whatever path the map holds for the URI.
     */
    public final String getItemPath(String fromUri){
        if(cache != null){ return cache.getPath(fromUri); }
        return "";
    }

    /**
     * Returns "" once cache is cleared; otherwise the map's file name for the URI.
     */
    public final String getItemFileName(String fromUri){
        if(cache != null){ return cache.getFileName(fromUri); }
        return "";
    }

    /**
     * Sets the cached flag directly on the live map and does nothing once cache is cleared.
     */
    public final void setItemFlag(String fromUri, boolean flag){
        if(cache != null) { cache.setCached(fromUri,flag); }
    }

    /**
     * Same extras as broadcastDownloaded, but with the DELETED action.
     */
    final void broadcastDeleted(String fromUri, String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI,fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheLoader broadcasts. A LOADED with MERGE_AND_DELETE folds another file's map
     * into the live one and removes that file. A plain LOADED is acted on only for
     * currentFileName. CANCELLED, FILE_NOT_FOUND and ERROR are acted on only when they name the
     * load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
                if((filename == null)||(filename.length() <=0)) { return; }
                if(intent.getBooleanExtra("com.elrizo.ArijitSinghSongs.extra.MERGE_AND_DELETE",false)){
                    // Loaded data was a non-current cache, move its data into the current cache
                    boolean merge = false;
                    // A merge of currentFileName into itself is refused. The loaded map must
                    // already be in the registry, or the broadcast changes nothing.
                    if((filename.length() > 0)&&(!filename.equals(currentFileName))){
                        AudioCacheMap cacheMap = getCache(filename);
                        if(cacheMap != null){
                            cacheMap.deleteListener = deleteListener;
                            cacheMap.statusListener=statusListener;
                            // The live map's items are merged into the loaded map, not the other
                            // way round, and the loaded map then becomes the live map.
                            if((cacheMap != cache)&&(cache != null)){ cacheMap.mergeFrom(cache); }
                            // swap in the merged cache map for the old live one
                            cache = cacheMap;
                            // register the merged cache under the current file name
                            registerCache(currentFileName,cache);
                            // delete the merged file
                            File doomed = getFileStreamPath(filename);
                            String doomedPath = doomed.getAbsolutePath();
                            if(doomed.exists()){
                                (new FileDeleteTask(
                                        new FileDeleteTask.Listener(){
                                            @Override
                                            public void onFinished(boolean result){
                                            }}
                                )).execute(doomedPath);

                            }
                            // Marks the merged file as not found in preferences, which
                            // isNotFoundMarked then reports as true.
                            markNotFound(AudioCacheService.this,filename);
                            // and lastly, remove the merged cache from the cacheMaps
                            if(filename.length() > 0){
                                if(cacheMaps != null){ cacheMaps.remove(filename); }
                            }
                            merge = true;
                        }
                    }
                    // The merge counts as a change, so the next saveIfChanged writes the merged
                    // contents under currentFileName. The LOADED broadcast carries the merged
                    // file's name, not the current one.
                    if(merge){
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if(filename.equals(currentFileName)){
                    // Passing true merges the previous live map into the loaded one.
                    // loadingFileName is cleared only after this call, so if the name is not
                    // registered, the startLoader call inside switchCache sees the same load still
                    // running and returns without starting another.
                    switchCache(filename,true);
                    if(filename.equals(pendingLoadFileName)){ pendingLoadFileName = ""; }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
            } else if("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String file = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
                // A cancellation for a file other than the one loading is ignored.
                if((file != null) && (file.equals(loadingFileName))){
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            } else if("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
                // For a merge source there is no error broadcast; the marker alone records that
                // the file is absent.
                if(intent.getBooleanExtra("com.elrizo.ArijitSinghSongs.extra.MERGE_AND_DELETE",false)){
                    // Loaded data was a non-current cache
                    markNotFound(AudioCacheService.this,filename);
                } else {
                if((filename != null) && (filename.equals(loadingFileName))){
                    broadcastError();
                    loadingFileName = "";
                }
            }} else if("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
                // The merge-source case is left unhandled on purpose: the live map is unchanged
                // and no load is in flight for that name.
                if(intent.getBooleanExtra("com.elrizo.ArijitSinghSongs.extra.MERGE_AND_DELETE",false)){
                    // Loaded data was a non-current cache, nothing to do
                } else {
                if((filename != null) && (filename.equals(loadingFileName))){
                broadcastError();
                loadingFileName = "";
                }}
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts. A result whose name is not savingFileName is dropped.
     * Any accepted outcome clears savingFileName and then starts a deferred load, so the load
     * begins only after the save finishes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.elrizo.ArijitSinghSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
                if((filename == null)||(!filename.equals(savingFileName))){ return; }
                // Only a successful save advances lastSaveTime, to when it started, so a change made
                // while it ran stays unsaved. After CANCELLED or ERROR, hasUnsavedChanges stays as
                // it was.
                lastSaveTime = saveStartTime;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Clearing the name allows a later save under the same name; until then startSaver
                // ignores it.
                savingFileName = "";
                // start a load that was deferred until the save finished
                if((pendingLoadFileName != null)&&(pendingLoadFileName.length()>0)){
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if("com.elrizo.ArijitSinghSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String file = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
                if((file == null)||(!file.equals(savingFileName))){ return; }
                // A save cancellation is re-announced with the same CANCELLED action that loads
                // use.
                broadcastCancelled(file);
                savingFileName = "";
                if((pendingLoadFileName != null)&&(pendingLoadFileName.length()>0)){
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if("com.elrizo.ArijitSinghSongs.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String file = intent.getStringExtra("com.elrizo.ArijitSinghSongs.extra.FILENAME");
                if((file == null)||(!file.equals(savingFileName))){ return; }
                // lastSaveTime is not moved on error, so the changes remain unsaved.
                broadcastError();
                savingFileName = "";
                if((pendingLoadFileName != null)&&(pendingLoadFileName.length()>0)){
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Empty names and a repeat of the load already in flight are ignored. loadingFileName is set
     * before the service starts, so any result that arrives is matched against it.
     */
    final void startLoader(String cacheFilename){
        if((cacheFilename == null)||(cacheFilename.length()<= 0)) { return; }
        if(cacheFilename.equals(loadingFileName)) { return; }
        Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME,cacheFilename);
        loadingFileName = cacheFilename;
        startService(loaderIntent);
        // clear a matching pending load
        if(cacheFilename.equals(pendingLoadFileName)){ pendingLoadFileName = ""; }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if(cache != null){
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache=null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            if(((cacheFilename == null)||(cacheFilename.length()==0))&&(currentFileName != null)&&(currentFileName.length()>0)){
                cacheFilename = currentFileName; }


            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);

            // Example: with ONLY_IF_CHANGED absent the save always runs. With it set,
            // lastChangeTime 500 and lastSaveTime 400, the save runs; with lastChangeTime 400 and
            // lastSaveTime 400 it is skipped.
            if(((!onlyIfChanged))||(hasUnsavedChanges())){ saveCache(cacheFilename); }


        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            if(((cacheFilename == null)||(cacheFilename.length()==0))&&(currentFileName != null)&&(currentFileName.length()>0)){
                cacheFilename = currentFileName; }
            startLoader(cacheFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if(action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result is ignored; the outcome reaches callers only as broadcasts.
            download(fromUri,overWrite,autoPlay,autoPlayIntent);
        } else if(action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Actions and extras for the AudioCache broadcasts sent by this service. EXTRA_URI and
     * EXTRA_FROM_URI share one value, and so do EXTRA_OVERWRITE and EXTRA_AUTOPLAY with the extras
     * used by the downloader.
     */
    final static String BROADCAST_SAVED = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.SAVED";
    final static String BROADCAST_LOADED = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.LOADED";
    final static String BROADCAST_ERROR = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.ERROR";
    final static String BROADCAST_CANCELLED = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_STATUS_CHANGE = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.STATUS_CHANGE";
    final static String BROADCAST_DELETED = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.DELETED";
    final static String BROADCAST_DOWNLOADED = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_ALREADY_IN_CACHE = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String BROADCAST_DOWNLOADING = "com.elrizo.ArijitSinghSongs.AudioCache.broadcast.DOWNLOADING";
    final static String EXTRA_STATUS = "com.elrizo.ArijitSinghSongs.extra.STATUS";
    final static String EXTRA_FILENAME = "com.elrizo.ArijitSinghSongs.extra.FILENAME";
    final static String EXTRA_TO_PATH = "com.elrizo.ArijitSinghSongs.extra.TO_PATH";
    final static String EXTRA_FROM_URI = "com.elrizo.ArijitSinghSongs.extra.FROM_URI";
    final static String EXTRA_ERROR_MESSAGE = "com.elrizo.ArijitSinghSongs.extra.ERROR_MESSAGE";
    final static String ACTION_START = "com.elrizo.ArijitSinghSongs.AudioCache.action.START";
    final static String ACTION_SET_ITEM = "com.elrizo.ArijitSinghSongs.AudioCache.action.SET_ITEM";
    final static String ACTION_SAVE_CACHE = "com.elrizo.ArijitSinghSongs.AudioCache.action.SAVE_CACHE";
    final static String ACTION_LOAD_CACHE = "com.elrizo.ArijitSinghSongs.AudioCache.action.LOAD_CACHE";
    final static String ACTION_DELETE = "com.elrizo.ArijitSinghSongs.AudioCache.action.DELETE";
    final static String ACTION_DOWNLOAD = "com.elrizo.ArijitSinghSongs.AudioCache.action.DOWNLOAD";
    final static String EXTRA_URI = "com.elrizo.ArijitSinghSongs.extra.FROM_URI";
    final static String EXTRA_FILE = "com.elrizo.ArijitSinghSongs.extra.FILE";
    final static String EXTRA_OVERWRITE = "com.elrizo.ArijitSinghSongs.extra.OVERWRITE";
    final static String EXTRA_AUTOPLAY = "com.elrizo.ArijitSinghSongs.extra.AUTOPLAY";
    final static String EXTRA_AUTOPLAY_INTENT = "com.elrizo.ArijitSinghSongs.extra.AUTOPLAY_INTENT";
    final static String EXTRA_ONLY_IF_CHANGED = "com.elrizo.ArijitSinghSongs.extra.ONLY_IF_CHANGED";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O. This one is created with low
        // importance, hidden on the lock screen, without a badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel downloadChannel = new NotificationChannel(AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }
        // A map that still carries the shared EMPTY instance is replaced, so later changes never
        // go into that shared object.
        if((cache == null)||(cache == AudioCacheMap.EMPTY)){ cache = new AudioCacheMap(getCacheCapacity(),deleteListener); }
        cache.statusListener = statusListener;
        if(downloaderReceiver == null){
            IntentFilter downloaderFilter = new IntentFilter("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elrizo.ArijitSinghSongs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null){
            IntentFilter saverFilter = new IntentFilter("com.elrizo.ArijitSinghSongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elrizo.ArijitSinghSongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elrizo.ArijitSinghSongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null){
            IntentFilter loaderFilter = new IntentFilter("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elrizo.ArijitSinghSongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null){
            IntentFilter updaterFilter = new IntentFilter("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elrizo.ArijitSinghSongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

}
