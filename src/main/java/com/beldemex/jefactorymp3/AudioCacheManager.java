/*
 * Declares what clients can ask of the download cache: per-key progress, status, persistence and
 * file path, starting and deleting downloads, and StatusListener for status changes.
 */
package com.beldemex.jefactorymp3;

import android.app.PendingIntent;

/**
 * The download cache as its clients use it; keys are track uris.
 */
public interface AudioCacheManager
{
    interface StatusListener
    {
        /**
         * AudioCacheMap calls this only when a key's status actually changes.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay,
        PendingIntent autoPlayIntent);

    void setPersistent(String key, boolean persistent);

    boolean downloadFile(String fileUri);

    boolean deleteFile(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean hasCachedFile(String key);

    String getFilePath(String key);
}
