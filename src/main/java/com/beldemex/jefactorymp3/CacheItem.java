/*
 * A plain mutable record with no logic. A new one is NONE, not persistent, with filePath "" and
 * progress 0, and empty() returns a fresh instance on every call, so callers never share one.
 */
package com.beldemex.jefactorymp3;

/**
 * The cache's record of one track: its status, where its file is, and whether the file is kept.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.NONE;
    /** Whether the file is kept as a finished download. */
    public boolean persistent;
    /** The cached file; "" when there is none. */
    public String filePath = "";
    /** Where playback of the track got to, in milliseconds. */
    public int progress;

    /**
     * A new record of an untracked track.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
