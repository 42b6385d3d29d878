/*
 * Records a finished download on an IntentService worker. It finds or creates the cache map for
 * the named file, registers it with AudioCacheService if it was not registered yet, updates the
 * key's record and writes the whole map back. The result intent copies all of the request's
 * extras, so the receiver gets the autoplay details back along with KEY and PATH.
 */
package com.beldemex.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or the file read in) and saves that file. Reports SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.beldemex.jefactorymp3.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.beldemex.jefactorymp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification + 2, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.beldemex.jefactorymp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent result = new Intent(BROADCAST + "ERROR");
        result.putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file starts an empty map, and registering it means later requests for
                // the same file update this instance.
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                AudioCacheService.registerCacheMap(filename, map);
            }
            // Path and persistence are set before the status, so a StatusListener told DOWNLOADED
            // already sees the path.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPersistent(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // The write comes after the in-memory changes, so a write failure reports ERROR while
            // the registered map already says DOWNLOADED.
            map.write(file);
            result.setAction(BROADCAST + "SAVED");
        } catch (Exception e) {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
