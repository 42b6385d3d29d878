/*
 * Runs on an IntentService worker, one request at a time. The result intent is built up front with
 * the echoed extras and only its action changes with the outcome, so receivers always get FILENAME
 * and MERGE_AND_DELETE back.
 */
package com.beldemex.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file of the app's files into a map, registers the map with AudioCacheService
 * under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.beldemex.jefactorymp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent();
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result.setAction(BROADCAST + "FILE_NOT_FOUND");
        } else {
            try {
                // The map is registered only when the read succeeds; a malformed file gives ERROR
                // and leaves any registered map as it was.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                result.setAction(BROADCAST + "LOADED");
            } catch (Exception e) {
                // Any exception, including bad JSON or an unknown status name, becomes ERROR.
                result.setAction(BROADCAST + "ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
