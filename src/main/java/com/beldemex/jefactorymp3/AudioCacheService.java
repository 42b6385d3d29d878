/*
 * Keeps a cache of downloaded audio files, keyed by source URI, for whichever cache file is
 * current, and runs as an Android service that other components start with action intents or bind
 * to. Downloads, saves, loads and cross-file updates are handed to helper services by intent, and
 * their local broadcasts come back through four inner receivers that update the active
 * AudioCacheMap, send this service's own broadcasts and manage the foreground notification. A
 * static registry of maps by cache file name outlives each instance, and currentFilename,
 * savingFilename, loadingFilename and pendingDownloads record which file is active and which jobs
 * are in flight. Each status change reported through itemListener stamps lastChangeTime, and
 * automatic saves run only when that is newer than the last confirmed save. onCreate registers the
 * receivers and the notification channel before commands are handled; onDestroy unregisters them,
 * saves unsaved changes and detaches the map.
 */
package com.beldemex.jefactorymp3;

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

/**
 * The AudioCacheManager methods answer from the active cacheMap and fall back to empty results
 * (false, an empty string, CacheItem.empty() or no action) when it is null, which is the case
 * after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    // Action Constants
    // -----------------------------------
    public static final String ACTION_START = "com.beldemex.jefactorymp3.AudioCache.action.START";//$NON-NLS-1$
    /**
     * Handled by onStartCommand, which reads the FROM_URI, OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT
     * extras and passes them to startDownload.
     */
    public static final String ACTION_DOWNLOAD = "com.beldemex.jefactorymp3.AudioCache.action.DOWNLOAD";//$NON-NLS-1$
    /**
     * Handled by onStartCommand, which passes the FROM_URI extra to deleteFile.
     */
    public static final String ACTION_DELETE = "com.beldemex.jefactorymp3.AudioCache.action.DELETE";//$NON-NLS-1$
    /**
     * Reads EXTRA_FILENAME, falling back to currentFilename when empty, and the ONLY_IF_CHANGED
     * flag, which skips the save when nothing has changed since the last confirmed save.
     */
    public static final String ACTION_SAVE_CACHE = "com.beldemex.jefactorymp3.AudioCache.action.SAVE_CACHE";//$NON-NLS-1$
    /**
     * Reads EXTRA_FILENAME with the same fallback to currentFilename and starts the loader through
     * loadFile.
     */
    public static final String ACTION_LOAD_CACHE = "com.beldemex.jefactorymp3.AudioCache.action.LOAD_CACHE";//$NON-NLS-1$
    /**
     * Recognised by onStartCommand but triggers no work.
     */
    public static final String ACTION_SET_ITEM = "com.beldemex.jefactorymp3.AudioCache.action.SET_ITEM";//$NON-NLS-1$

    // Extra Constants
    // ----------------------------------------
    public static final String EXTRA_PROGRESS_BYTES = "com.beldemex.jefactorymp3.extra.PROGRESS_BYTES";//$NON-NLS-1$
    /**
     * Names the cache file on save and load intents and on the LOADED, SAVED and CANCELLED
     * broadcasts this service sends.
     */
    public static final String EXTRA_FILENAME = "com.beldemex.jefactorymp3.extra.FILENAME";//$NON-NLS-1$
    /**
     * Set on loader results; when true, a loaded map is folded into the active one and its file
     * deleted, or a missing file is only marked not found, instead of the cache being switched.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.beldemex.jefactorymp3.extra.MERGE_AND_DELETE";//$NON-NLS-1$

    // Broadcast Intent Constants
    // ---------------------------------------
    public static final String BROADCAST_DOWNLOADING = "com.beldemex.jefactorymp3.AudioCache.broadcast.DOWNLOADING";//$NON-NLS-1$
    /**
     * Carries FROM_URI and TO_PATH; sent when a download finishes for the current cache or,
     * through the updater, for another cache file.
     */
    public static final String BROADCAST_DOWNLOADED = "com.beldemex.jefactorymp3.AudioCache.broadcast.DOWNLOADED";//$NON-NLS-1$
    /**
     * Carries EXTRA_FILENAME and is sent only for the file recorded in savingFilename.
     */
    public static final String BROADCAST_SAVED = "com.beldemex.jefactorymp3.AudioCache.broadcast.SAVED";//$NON-NLS-1$
    /**
     * Carries FROM_URI and TO_PATH after a cached file has been removed from disk.
     */
    public static final String BROADCAST_DELETED = "com.beldemex.jefactorymp3.AudioCache.broadcast.DELETED";//$NON-NLS-1$
    /**
     * Carries EXTRA_FILENAME once a loaded map has been adopted or merged.
     */
    public static final String BROADCAST_LOADED = "com.beldemex.jefactorymp3.AudioCache.broadcast.LOADED";//$NON-NLS-1$
    /**
     * Shared by cancelled loads and cancelled saves; listeners can tell them apart only by
     * EXTRA_FILENAME.
     */
    public static final String BROADCAST_CANCELLED = "com.beldemex.jefactorymp3.AudioCache.broadcast.CANCELLED";//$NON-NLS-1$
    /**
     * Carries FILE and usually ERROR_MESSAGE; the generic form has an empty FILE and no message.
     */
    public static final String BROADCAST_ERROR = "com.beldemex.jefactorymp3.AudioCache.broadcast.ERROR";//$NON-NLS-1$
    /**
     * Carries STATUS as the enum constant's name, which CacheStatus.valueOf turns back into the
     * constant, and FILE with the item key.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.beldemex.jefactorymp3.AudioCache.broadcast.STATUS_CHANGE";//$NON-NLS-1$
    /**
     * Sent instead of starting a download when the key already has an existing file and overwrite
     * is false; carries FROM_URI and TO_PATH.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.beldemex.jefactorymp3.AudioCache.broadcast.ALREADY_IN_CACHE";//$NON-NLS-1$

    // Private Constants
    // --------------------------------------------------------
    private static final String NO_FILE = "";

    // Instance Fields
    // -----------------------------------------------------------------
    // Cache maps shared with the helper services, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Cache file the active cacheMap belongs to; stays empty until switchCache runs. Each download
     * carries it along so its result can be matched to the cache it was started for.
     */
    String currentFilename = NO_FILE;
    /**
     * Number of downloads this instance handed over and has not yet seen end. It rises once per
     * download started and falls once per terminal broadcast for a pending key; at zero the
     * service saves and leaves the foreground. It is clamped at zero so surplus results cannot
     * drive it negative.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the last status change or load; hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis at which the saver last confirmed a save of savingFilename.
     */
    private long lastSaveTime;
    /**
     * Built lazily and kept, so each progress update reuses the same builder and the same
     * notification id.
     */
    private NotificationCompat.Builder downloadNotification;
    // Keys of the downloads this service is still waiting for
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Each receiver is non-null exactly while registered; the null checks keep onCreate from
     * registering twice and onDestroy from unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file whose save is in flight, empty when idle; a save request for the same name is
     * dropped until the saver reports a result, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache file whose load is in flight, empty when idle; the same duplicate and matching rules
     * apply as for savingFilename.
     */
    private String loadingFilename;
    /**
     * Load waiting behind a save; the saver receiver starts it after any matching save result, and
     * loadFile clears it when that name is started directly.
     */
    private String pendingLoadFilename = NO_FILE;
    /**
     * Optional extra observer; itemListener passes every status change on to it after
     * broadcasting.
     */
    private AudioCacheManager.StatusListener statusListener;

    // Private Listeners
    // --------------------------------------------------------------------------
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleteFinished(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Starts as an empty map built with mapListener; onCreate attaches itemListener, switchCache
     * and merge loads replace it, and onDestroy sets it to null, which the delegating methods
     * check for.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as statusListener to each adopted map. Stamping lastChangeTime first marks the
     * cache as changed so the next saveCurrent writes it; the change is then broadcast and handed
     * to statusListener if one is set.
     */
    private AudioCacheManager.StatusListener itemListener = new AudioCacheManager.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.beldemex.jefactorymp3.extra.STATUS", newStatus.name());//$NON-NLS-1$
            intent.putExtra("com.beldemex.jefactorymp3.extra.FILE", key);//$NON-NLS-1$
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }

    };

    /**
     * Adds the registry entry for a cache file name or, with a null map, removes it; null or empty
     * names are ignored. The registry is created on first use as a ConcurrentHashMap, so
     * concurrent readers and writers need no extra locking. Example: registering map m under "a"
     * and then registering null under "a" leaves no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // Create the static map of cache maps if needed
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * filename must not be null, since its length is read first; an empty name returns false
     * without touching storage. Otherwise it reads the flag markNotFound writes, e.g. key
     * "notfound_list.dat" for name "list.dat", from the private "AudioCacheService" preferences,
     * defaulting to false.
     */
    static boolean isNotFound(Context context, String filename) {
        int nameLen = filename.length();
        boolean result = false;
        if (nameLen > 0) {
            // Get the shared preferences for this service
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);//$NON-NLS-1$
            if (sp != null) {
                // Check for the not_found pref
                result = sp.getBoolean("notfound_" + filename, false);//$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * Called when the last active download ends and from onDestroy; saves the active map under
     * currentFilename only if a change was stamped after the last confirmed save.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts, so getCacheMap returns it for the same
     * name the saver receives; ContextCompat uses startForegroundService on API 26 and later.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                // Set various fields to keep track of save state
                savingFilename = filename;
                // Send the intent to Android using static method on ContextCompat
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    //Accessor method for the static map of cache maps
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map has been registered, or when the
        // name has no entry; switchCache treats null as a file that still has to be loaded.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Writes the flag isNotFound reads, under "notfound_" plus the name; apply updates the
     * in-memory preferences at once and writes to disk in the background. Only true is ever
     * written here.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Get the shared preferences for this service
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);//$NON-NLS-1$
            if (sp != null) {
                // Get the shared preferences editor for this service
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    // Mark the not_found pref for the specified filename
                    spe.putBoolean("notfound_" + filename, true);//$NON-NLS-1$
                    // Apply the change
                    spe.apply();
                }
            }
        }
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true; a save
     * confirmed at 6000 ms then makes it false until the next change. Both fields start at zero,
     * so a fresh instance reports no changes.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built lazily on the "audio_cache" channel that onCreate creates on API 26 and later. It is
     * ongoing so the user cannot swipe it away, and setOnlyAlertOnce keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (downloadNotification == null) {

            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")//$NON-NLS-1$
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")//$NON-NLS-1$
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * Creates the set on demand because the receivers set it to null whenever it becomes empty;
     * adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Used when no specific message is available: a download error without a message, and loads or
     * saves that fail or find no file.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldemex.jefactorymp3.extra.FILE", "");//$NON-NLS-1$
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the active cacheMap, under whatever name is given; null or empty names are
     * ignored by startSaving.
     */
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    //Delegated Public Methods
    // --------------------------------------------------
    @Override
    public final void setProgress(String key, int progress) {
        // cacheMap is null after onDestroy, so the delegated setters do nothing then.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * The status goes through the map, which reports it to itemListener while that listener is
     * attached.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Shared by the downloader and updater receivers to announce a finished download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI", fromUri);//$NON-NLS-1$
        intent.putExtra("com.beldemex.jefactorymp3.extra.TO_PATH", toPath);//$NON-NLS-1$
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If the registry has no map for the name, a fresh empty map is installed and registered and a
     * load is started; when the loader later reports LOADED for the current name, this runs again
     * and adopts the map then registered. If a map is found, both listeners are moved onto it and,
     * with removeOld, mergeInto is called with the previous map before it takes over. Either way
     * the name becomes currentFilename.
     */
    final void switchCache(String filename, boolean removeOld) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = itemListener;
            // Skipping the call when both are the same object keeps a map from being merged with
            // itself.
            if (removeOld && cacheMap != null && newCache != cacheMap) {
                newCache.mergeInto(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, when a download was handed over, or when the
     * file is already cached; false for a null map, a null or empty URI, or no connectivity.
     * Example: with overwrite false and a tracked key whose file exists, nothing is downloaded and
     * READY plus ALREADY_IN_CACHE are sent, even offline.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        // Check if already tracking the download
        if (isPending(fromUri)) {
            result = true;
        } else {
            // Stop if this file has already been downloaded
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // Unless overwriting, skip the download while the cached file is still there
                    if (overwrite || !cacheMap.hasFile(fromUri) || !(new File(cacheMap.getPath(fromUri))).exists()) {
                        if (ConnectivityChecker.isConnected()) {
                            // Only a download handed over below has a result to end the
                            // foreground with.
                            Notification downloadNotify = getDownloadNotification()
                                    .setContentText("")//$NON-NLS-1$
                                    .build();
                            // Counted before entering the foreground; each handed-over download
                            // needs one matching terminal broadcast to bring the count back down.
                            // Reusing one notification id means further downloads update the same
                            // notification.
                            activeDownloads++;
                            startForeground(R.id.audio_download_notification, downloadNotify);
                            // Going through the map also stamps lastChangeTime via itemListener.
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                            // Make the parent directories
                            (new File(cacheMap.getDirectory())).mkdirs();
                            // Make a new cache path for the specified key and assign it
                            String path = cacheMap.createPath(fromUri);
                            cacheMap.setPath(fromUri, path);
                            // Hand the download over to the file downloader service
                            Intent downloadIntent = new Intent(this, FileDownloader.class);
                            downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI", fromUri);//$NON-NLS-1$
                            downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.TO_PATH", cacheMap.getPath(fromUri));//$NON-NLS-1$
                            downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.ACCEPT_HEADER", "audio/*");//$NON-NLS-1$ //$NON-NLS-2$
                            downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY", autoPlay);//$NON-NLS-1$
                            // Lets the receivers compare the result with currentFilename later,
                            // even if the cache has been switched in the meantime.
                            downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.AUDIO_CACHE_FILENAME", currentFilename);//$NON-NLS-1$
                            downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.TIMESTAMP", System.currentTimeMillis());//$NON-NLS-1$
                            if (autoPlayIntent != null) {
                                downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY_INTENT", autoPlayIntent);//$NON-NLS-1$
                            }
                            // The downloader is always told not to overwrite; the overwrite
                            // argument only decides, above, whether a download is started.
                            downloadIntent.putExtra("com.beldemex.jefactorymp3.extra.OVERWRITE", false);//$NON-NLS-1$
                            ArrayList<String> unacceptableTypes = new ArrayList<>();
                            unacceptableTypes.add("text/html");//$NON-NLS-1$
                            downloadIntent.putStringArrayListExtra("com.beldemex.jefactorymp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);//$NON-NLS-1$
                            startService(downloadIntent);
                            // Marked pending after the service is started, so a repeated request
                            // for the same URI returns true early instead of starting a second
                            // download.
                            addPendingDownload(fromUri);
                            result = true;
                        }
                    } else {
                        // The file is still on disk, so the item is reported ready and its
                        // existing path is sent.
                        String toPath = cacheMap.getPath(fromUri);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI", fromUri);//$NON-NLS-1$
                        intent.putExtra("com.beldemex.jefactorymp3.extra.TO_PATH", toPath);//$NON-NLS-1$
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Ignores null or empty names and a name already loading; the loader receiver resets
     * loadingFilename on matching results. Starting a name that was queued in pendingLoadFilename
     * clears the queue.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = NO_FILE;
                }
            }
        }
    }

    /**
     * Carries the key as FROM_URI so listeners can match it with download broadcasts for the same
     * item.
     */
    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI", file);//$NON-NLS-1$
        intent.putExtra("com.beldemex.jefactorymp3.extra.TO_PATH", path);//$NON-NLS-1$
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The downloader receiver sets persistence true when a download finishes, and deleteFile sets
     * it false once the file is gone.
     */
    @Override
    public final void setPersistent(String file, boolean persistent) {
        if (cacheMap != null) {
            cacheMap.setPersistent(file, persistent);
        }
    }

    /**
     * Keyed by the item so listeners can tell which file failed.
     */
    final void broadcastError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldemex.jefactorymp3.extra.ERROR_MESSAGE", errorMessage);//$NON-NLS-1$
        intent.putExtra("com.beldemex.jefactorymp3.extra.FILE", key);//$NON-NLS-1$
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download: no overwrite, no autoplay, no autoplay intent.
     */
    @Override
    public final boolean downloadFile(String fileUri) {
        return startDownload(fileUri, false, false, null);
    }

    /**
     * Requires a map, a non-empty key, connectivity and a file recorded for the key; it then
     * returns true even if the path is empty and nothing is done. An existing file is deleted by
     * FileDeleteTask and only its callback updates the entry and broadcasts; a file already gone
     * just resets the entry, with no DELETED broadcast.
     */
    @Override
    public final boolean deleteFile(String filename) {
        boolean result = false;
        if (cacheMap != null && filename != null && filename.length() > 0) {
            if (ConnectivityChecker.isConnected() && cacheMap.hasFile(filename)) {
                final String path = cacheMap.getPath(filename);
                // Check to verify that a cache file is listed
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Delete the cache file in background and report using this handler
                        FileDeleteTask cleaner = new FileDeleteTask(new FileDeleteCallback() {

                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // After a successful delete the item is no longer persistent
                                    // and goes back to READY.
                                    cacheMap.setPersistent(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastError(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }

                        });
                        cleaner.execute(path);
                    } else {
                        // The file is already gone, so only update the entry
                        cacheMap.setPersistent(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * After onDestroy, CacheItem.empty() is returned instead of null.
     */
    @Override
    public final CacheItem getItem(String filename) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(filename);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean isTracked(String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(filename);
        }
        return result;
    }

    @Override
    public final boolean hasCachedFile(String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasFile(filename);
        }
        return result;
    }

    /**
     * An empty string rather than null is returned once the map is gone.
     */
    @Override
    public final String getFilePath(String filename) {
        String result = "";//$NON-NLS-1$
        if (cacheMap != null) {
            result = cacheMap.getPath(filename);
        }
        return result;
    }

    /**
     * Sent for both normal and merge loads.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Service Lifecycle Methods
    // ----------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Return an audio cache service binder with this instance
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is fetched first because every receiver registration and broadcast
     * uses it; the channel exists before any download can post its notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the local broadcast manager and the notification manager for later
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create a notification channel for this service API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one getDownloadNotification uses; low importance
            // keeps the ongoing notification from making sound.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",//$NON-NLS-1$
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Set the channel's lock screen visibility
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Set the channel's badge setting to false so that service icons are not shown
            channel.setShowBadge(false);
            // Turn off the channel's light
            channel.enableLights(false);
            // Turn off the channel's vibrate
            channel.enableVibration(false);
            // Register the the channel with the notificationManager
            notificationManager.createNotificationChannel(channel);
        }
        // Create a cache map if there isn't one
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            // The field initializer has normally built a map already; it is replaced only when
            // null or the static AudioCacheMap.emptyMap, so listeners are never attached to that
            // shared instance.
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this, status changes would neither be broadcast nor stamp lastChangeTime.
        cacheMap.statusListener = itemListener;
        // Register a broadcast receiver for file download events
        if (downloaderReceiver == null) {
            // Create a new intent filter including the necessary actions for FileDownloader
            IntentFilter downloaderFilter = new IntentFilter("com.beldemex.jefactorymp3.FileDownloader.broadcast.DOWNLOADED");//$NON-NLS-1$
            downloaderFilter.addAction("com.beldemex.jefactorymp3.FileDownloader.broadcast.DOWNLOADING");//$NON-NLS-1$
            downloaderFilter.addAction("com.beldemex.jefactorymp3.FileDownloader.broadcast.PROGRESS");//$NON-NLS-1$
            downloaderFilter.addAction("com.beldemex.jefactorymp3.FileDownloader.broadcast.CANCELLED");//$NON-NLS-1$
            downloaderFilter.addAction("com.beldemex.jefactorymp3.FileDownloader.broadcast.ERROR");//$NON-NLS-1$
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new file downloader receiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Register the new receiver with the broadcast manager
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        // Register the audio cache saver receiver
        if (saverReceiver == null) {
            // Create a new intent filter including necessary actions for AudioCacheSaver
            IntentFilter saverFilter = new IntentFilter("com.beldemex.jefactorymp3.AudioCacheSaver.broadcast.SAVED");//$NON-NLS-1$
            saverFilter.addAction("com.beldemex.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED");//$NON-NLS-1$
            saverFilter.addAction("com.beldemex.jefactorymp3.AudioCacheSaver.broadcast.ERROR");//$NON-NLS-1$
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new cache saver receiver
            saverReceiver = new AudioCacheSaverReceiver();
            // Register the new receiver with the broadcast manager
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // A newly registered saver receiver starts with no save in flight.
            savingFilename = NO_FILE;
        }
        // Register the audio cache loader receiver
        if (loaderReceiver == null) {
            // Create a new intent filter including necessary actions for AudioCacheLoader
            IntentFilter loaderFilter = new IntentFilter("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.LOADED");//$NON-NLS-1$
            loaderFilter.addAction("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");//$NON-NLS-1$
            loaderFilter.addAction("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED");//$NON-NLS-1$
            loaderFilter.addAction("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.ERROR");//$NON-NLS-1$
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new cache loader receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register the new receiver with the broadcast manager
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // A newly registered loader receiver starts with no load in flight.
            loadingFilename = NO_FILE;
        }
        // Register the audio cache updater receiver
        if (updaterReceiver == null) {
            // Create a new intent filter including necessary actions for AudioCacheUpdater
            IntentFilter updaterFilter = new IntentFilter("com.beldemex.jefactorymp3.AudioCacheUpdater.broadcast.SAVED");//$NON-NLS-1$
            updaterFilter.addAction("com.beldemex.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED");//$NON-NLS-1$
            updaterFilter.addAction("com.beldemex.jefactorymp3.AudioCacheUpdater.broadcast.ERROR");//$NON-NLS-1$
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create a new cache updater receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Register the new receiver with the broadcast manager
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first so no helper result reaches an instance being torn down.
     * Clearing savingFilename also means the final saveCurrent is not skipped because of an
     * earlier save still in flight.
     */
    @Override
    public void onDestroy() {
        // Unregister the file downloader broadcast receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the audio cache saver broadcast receiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = NO_FILE;
        }
        // Unregister the audio cache loader broadcast receiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = NO_FILE;
        }
        // Unregister the audio cache updater broadcast receiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the current files if needed
        saveCurrent();
        // Unregister the on change and delete listeners from cacheMap
        if (cacheMap != null) {
            // The map can remain in the static registry, so its listeners are detached to stop it
            // calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on the delegating methods return their empty results.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must not be null, since action.equals is called directly.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the action is to start, do nothing otherwise...
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            // If the action is to SAVE_CACHE, do that
            if (action.equals(ACTION_SAVE_CACHE)) {
                // Get the extras from the intent to determine which file and what settings to use
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing name falls back to the active cache file; if that is empty
                // too, saveFile ignores the request.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.beldemex.jefactorymp3.extra.ONLY_IF_CHANGED", false);//$NON-NLS-1$

                // Without ONLY_IF_CHANGED the save always runs; with it, only when
                // hasChangedSinceSave is true.
                if (!onlyIfChanged || hasChangedSinceSave()) {
                    // Save the files using the private saveFile method
                    saveFile(filename);
                }
            } // If the action is to LOAD_CACHE, do that
            else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // Load the files using the private loadFile method
                loadFile(filename);
            } // SET_ITEM is ignored
            else if (action.equals(ACTION_SET_ITEM)) {
            } // If the action is to DOWNLOAD, do that
            else if (action.equals(ACTION_DOWNLOAD)) {
                // Get the extras from the intent to determine file and downloader settings
                String fileUri = intent.getStringExtra("com.beldemex.jefactorymp3.extra.FROM_URI");//$NON-NLS-1$
                boolean overwrite = intent.getBooleanExtra("com.beldemex.jefactorymp3.extra.OVERWRITE", false);//$NON-NLS-1$
                boolean autoplay = intent.getBooleanExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY", false);//$NON-NLS-1$
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY_INTENT");//$NON-NLS-1$
                // The boolean result is not reported back to the sender.
                startDownload(fileUri, overwrite, autoplay, autoplayIntent);
            } // If the action is to DELETE, do that
            else if (action.equals(ACTION_DELETE)) {
                String fileUri = intent.getStringExtra("com.beldemex.jefactorymp3.extra.FROM_URI");//$NON-NLS-1$
                deleteFile(fileUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to request a call to onRebind
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that
     * finished for a cache file other than the current one. Each branch needs a non-empty KEY
     * extra; only SAVED sends DOWNLOADED, while CANCELLED and ERROR just release a pending key and
     * its count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldemex.jefactorymp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {//$NON-NLS-1$
                String key = intent.getStringExtra("com.beldemex.jefactorymp3.extra.KEY");//$NON-NLS-1$
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.beldemex.jefactorymp3.extra.PATH");//$NON-NLS-1$
                    boolean autoplay = intent.getBooleanExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY", false);//$NON-NLS-1$
                    // Autoplay is fired before the bookkeeping; a PendingIntent that was cancelled
                    // is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY_INTENT");//$NON-NLS-1$
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An emptied set is dropped to null; isPending and addPendingDownload
                            // both handle that.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads active, the first result leaves one and
                        // keeps the foreground; the second reaches zero, saves the cache if
                        // changed and removes the notification through stopForeground(true).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending here was not counted, so only the broadcast is
                        // sent and activeDownloads is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.beldemex.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {//$NON-NLS-1$
                String key = intent.getStringExtra("com.beldemex.jefactorymp3.extra.KEY");//$NON-NLS-1$
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.beldemex.jefactorymp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {//$NON-NLS-1$
                String key = intent.getStringExtra("com.beldemex.jefactorymp3.extra.KEY");//$NON-NLS-1$
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * matchingFile is true when the result's AUDIO_CACHE_FILENAME equals currentFilename;
     * otherwise a result is still handled when the active map tracks the URI. The DOWNLOADED
     * branch also forwards results for other cache files to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.beldemex.jefactorymp3.extra.AUDIO_CACHE_FILENAME");//$NON-NLS-1$
            boolean matchingFile = false;
            if (filename != null && filename.equals(currentFilename)) {
                matchingFile = true;
            }

            // The URI is added to pendingDownloads here as well; adding a key that is already
            // pending changes nothing.
            if ("com.beldemex.jefactorymp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {//$NON-NLS-1$
                String fileUri = intent.getStringExtra("com.beldemex.jefactorymp3.extra.FROM_URI");//$NON-NLS-1$
                if (fileUri != null && fileUri.length() > 0 && (matchingFile || cacheMap.isTracked(fileUri))) {
                    String path = intent.getStringExtra("com.beldemex.jefactorymp3.extra.TO_PATH");//$NON-NLS-1$
                    // Set the item status to downloading
                    cacheMap.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADING);
                    //Add the uri to the set to track pending downloads
                    addPendingDownload(fileUri);
                    // Send the downloading broadcast from the manager
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction(BROADCAST_DOWNLOADING);
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI", fileUri);//$NON-NLS-1$
                    outgoingIntent.putExtra("com.beldemex.jefactorymp3.extra.TO_PATH", path);//$NON-NLS-1$
                    broadcastManager.sendBroadcast(outgoingIntent);
                }
            }
            if ("com.beldemex.jefactorymp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {//$NON-NLS-1$
                String fileUri = intent.getStringExtra("com.beldemex.jefactorymp3.extra.FROM_URI");//$NON-NLS-1$
                if (fileUri != null && fileUri.length() > 0) {
                    if (matchingFile || cacheMap.isTracked(fileUri)) {
                        String path = intent.getStringExtra("com.beldemex.jefactorymp3.extra.TO_PATH");//$NON-NLS-1$
                        // Tell the cache map to retain the file since it is downloaded
                        cacheMap.setPersistent(fileUri, true);
                        // Set the item status to downloaded (for now)
                        cacheMap.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Check to see if it should be autoplayed
                        boolean autoPlay = intent.getBooleanExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY", false);//$NON-NLS-1$
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY_INTENT");//$NON-NLS-1$
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A result for the current cache file counts against activeDownloads even
                        // when its key was not pending.
                        boolean pending = false;
                        if (matchingFile || isPending(fileUri)) {
                            pending = true;
                        }
                        // The key is removed in every case, pending or not.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Send the event through the manager as well
                        broadcastDownloaded(fileUri, path);
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a result belonging to another cache file, the updater is started with
                    // all original extras plus the cache name, KEY and PATH, and its SAVED,
                    // CANCELLED or ERROR broadcast comes back to AudioCacheUpdaterReceiver. This
                    // also runs when the active map tracks the same URI. Example: current file
                    // "a", result for "b", so the updater is asked to update "b".
                    if (!matchingFile) {
                        // If this downloaded file does not match any of the loaded map keys, then send an intent
                        // to the AudioCacheUpdater to load and update the right map.
                        String toPath = intent.getStringExtra("com.beldemex.jefactorymp3.extra.TO_PATH");//$NON-NLS-1$
                        // The cache name, key and path must all be non-empty before the updater is
                        // started.
                        if (filename != null && !filename.isEmpty() && fileUri != null && !fileUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Create the intent that will be sent to the updater
                            Intent updateIntent = new Intent("com.beldemex.jefactorymp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);//$NON-NLS-1$
                            // Now add all the extras normally set in the service intent
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.beldemex.jefactorymp3.extra.AUDIO_CACHE_FILENAME", filename);//$NON-NLS-1$
                            updateIntent.putExtra("com.beldemex.jefactorymp3.extra.KEY", fileUri);//$NON-NLS-1$
                            updateIntent.putExtra("com.beldemex.jefactorymp3.extra.PATH", toPath);//$NON-NLS-1$
                            // Use the ContextCompat to send the intent
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.beldemex.jefactorymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {//$NON-NLS-1$
                // Progress is only shown in the notification; the map's progress for the item is
                // not changed here.
                String fileUri = intent.getStringExtra("com.beldemex.jefactorymp3.extra.FROM_URI");//$NON-NLS-1$
                if (fileUri != null && fileUri.length() > 0 && (matchingFile || cacheMap.isTracked(fileUri))) {
                    // Calculate the progress and total sizes in bytes
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    // A missing byte count reads as 0.
                    long totalBytes = intent.getLongExtra("com.beldemex.jefactorymp3.extra.TOTAL_BYTES", 0);//$NON-NLS-1$
                    String toPath = intent.getStringExtra("com.beldemex.jefactorymp3.extra.TO_PATH");//$NON-NLS-1$
                    // Example: TO_PATH "/files/cache/song.mp3" shows "song.mp3";
                    // "C:\music\song.mp3" has no '/', so the backslash split gives "song.mp3"; a
                    // path with neither separator is shown whole, and a missing path shows empty
                    // text.
                    String filepath = "";//$NON-NLS-1$
                    if (toPath != null) {
                        filepath = toPath;
                        int slashOffset = toPath.lastIndexOf('/');
                        if (slashOffset < 0) {
                            slashOffset = toPath.lastIndexOf('\\');
                        }
                        if (slashOffset >= 0) {
                            filepath = toPath.substring(slashOffset + 1);
                        }
                    }
                    // Rebuild the download notification with the current progress
                    Notification progressNotify = getDownloadNotification()
                        .setContentText(filepath)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Notifying under the same id used by startForeground updates the foreground
                    // notification in place; the byte counts are narrowed to int and shown as
                    // determinate progress.
                    notificationManager.notify(R.id.audio_download_notification, progressNotify);
                }
            } else if ("com.beldemex.jefactorymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {//$NON-NLS-1$
                String fileUri = intent.getStringExtra("com.beldemex.jefactorymp3.extra.FROM_URI");//$NON-NLS-1$
                if (fileUri != null && fileUri.length() > 0 && (matchingFile || cacheMap.isTracked(fileUri))) {
                    // Set the item status to cancelled
                    cacheMap.setStatus(fileUri, CacheItem.CacheStatus.CANCELLED);
                    if (matchingFile || isPending(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the current cache files here if needed
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.beldemex.jefactorymp3.FileDownloader.broadcast.ERROR".equals(action)) {//$NON-NLS-1$
                String fileUri = intent.getStringExtra("com.beldemex.jefactorymp3.extra.FROM_URI");//$NON-NLS-1$
                if (fileUri != null && fileUri.length() > 0 && (matchingFile || cacheMap.isTracked(fileUri))) {
                    // Set the item status to error
                    cacheMap.setStatus(fileUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.beldemex.jefactorymp3.extra.ERROR_MESSAGE");//$NON-NLS-1$
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(BROADCAST_ERROR);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoingIntent.putExtra("com.beldemex.jefactorymp3.extra.FILE", fileUri);//$NON-NLS-1$
                        outgoingIntent.putExtra("com.beldemex.jefactorymp3.extra.ERROR_MESSAGE", errorMessage);//$NON-NLS-1$
                        broadcastManager.sendBroadcast(outgoingIntent);
                    } else {
                        broadcastGenericError();
                    }
                    if (matchingFile || isPending(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the current cache files here if needed
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. LOADED without merge is acted on only for the current file
     * name, so a load for a file that is no longer current is dropped. CANCELLED and non-merge
     * errors are acted on only for the name in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {//$NON-NLS-1$
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge path: another file's map, found in the registry, replaces the active
                    // one after mergeInto is called with the old map, and is registered again
                    // under currentFilename. That other file in the app's private files directory
                    // is then deleted in the background, marked not found and removed from the
                    // registry.
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (!filename.equals(currentFilename)) {
                            // Get the map from the cache map static map
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (newCache != null) {
                                newCache.deleteListener = mapListener;
                                newCache.statusListener = itemListener;
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeInto(cacheMap);
                                }
                                cacheMap = newCache;
                                registerCacheMap(currentFilename, cacheMap);
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask cleaner = new FileDeleteTask(new FileDeleteCallback() {

                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to do once the merged file is deleted
                                        }

                                    });
                                    cleaner.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // Stamping the change time makes the next automatic save write the merged
                        // cache under currentFilename; nothing is broadcast when the name was
                        // current or had no registered map.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            // Send the event through the manager as well
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // With removeOld, mergeInto is called with the map that was active
                            // while loading, before the loaded map takes over.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = NO_FILE;
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // Send the event through the manager as well
                            broadcastLoaded(filename);
                            // Cleared only after switchCache, so a missing registry entry does not
                            // make switchCache start a second load of the same name, because
                            // loadFile still sees it as loading.
                            loadingFilename = NO_FILE;
                        }
                    }
                }
            } else if ("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {//$NON-NLS-1$
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = NO_FILE;
                }
            } else if ("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {//$NON-NLS-1$
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file during a merge only records the not-found flag; otherwise it
                // becomes a generic error for the file being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = NO_FILE;
                    }
                }
            } else if ("com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {//$NON-NLS-1$
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = NO_FILE;
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the file in savingFilename only. Each matching result
     * clears savingFilename and then starts any load queued in pendingLoadFilename, so that queued
     * load waits until the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldemex.jefactorymp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {//$NON-NLS-1$
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the confirmation time makes hasChangedSinceSave false until the
                    // next change.
                    lastSaveTime = System.currentTimeMillis();
                    // Rebroadcast the intent through the broadcast manager
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction(BROADCAST_SAVED);
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outgoingIntent);
                    savingFilename = NO_FILE;
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = NO_FILE;
                    }
                }
            } else if ("com.beldemex.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {//$NON-NLS-1$
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Rebroadcast the intent through the broadcast manager
                    broadcastCancelled(filename);
                    // Set various fields to keep track of save state
                    savingFilename = NO_FILE;
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = NO_FILE;
                    }
                }
            } else if ("com.beldemex.jefactorymp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {//$NON-NLS-1$
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Rebroadcast the intent through the broadcast manager
                    broadcastGenericError();
                    // Set various fields to keep track of save state
                    savingFilename = NO_FILE;
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = NO_FILE;
                    }
                }
            }
        }

    }

}
