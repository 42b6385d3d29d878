/*
 * STREAM is what PodcastPreferences falls back to when nothing has been saved.
 */
package com.beldemex.jefactorymp3;

/**
 * How remote tracks reach the player: streamed as they play, or downloaded to the cache first.
 */
enum StreamType
{
    STREAM,
    DOWNLOAD
}
