/*
 * Reads the stream type from a private preferences file, falling back to STREAM when nothing has
 * been stored.
 */
package com.beldemex.jefactorymp3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices for remote audio, kept in the app's preferences.
 */
final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static StreamType getStreamType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(
            "com.beldemex.jefactorymp3.PodcastPreferences", Context.MODE_PRIVATE);

        // A missing key yields STREAM; a stored string that names no StreamType makes valueOf
        // throw IllegalArgumentException.
        return StreamType.valueOf(prefs.getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
