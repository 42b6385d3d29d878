/*
 * Saves a registered cache map on an IntentService worker while running in the foreground, with a
 * notification built by workNotification, which AudioCacheUpdater reuses. The result intent starts
 * as ERROR and becomes SAVED only after write returns, so a missing map or any exception is
 * reported as ERROR.
 */
package com.beldemex.jefactorymp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * and reports SAVED or ERROR, echoing FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.beldemex.jefactorymp3.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache helper shows while it runs in the foreground, on the channel
     * AudioCacheService made.
     */
    static Notification workNotification(Context context) {
        // The channel id must match the channel AudioCacheService created, or the notification is
        // not shown on Android 8 and later.
        return new NotificationCompat.Builder(context, "audio_cache")//$NON-NLS-1$
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The id is offset from audio_download_notification so this notification does not replace
        // the download one; AudioCacheUpdater uses +2.
        startForeground(R.id.audio_download_notification + 1, workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        Intent result = new Intent(BROADCAST + "ERROR");
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // With no registered map there is nothing to write, and the request is reported as ERROR.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result.setAction(BROADCAST + "SAVED");
            } catch (Exception e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
