/*
 * Subclasses supply resolve. doInBackground runs it on the worker thread for the first parameter
 * only, and turns a null result or any exception into ResolvedTrack.empty(). fromTags is a helper
 * that a resolve can call with a MediaMetadataRetriever whose source is already set.
 */
package com.beldemex.jefactorymp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information off the main thread and hands it to an InfoHandler on the main
 * thread. A lookup that finds nothing or fails hands over ResolvedTrack.empty(); a cancelled one
 * hands over nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, ResolvedTrack>
{
    public interface InfoHandler
    {
        void handle(ResolvedTrack info);
    }

    private final InfoHandler handler;

    protected MetadataTask(InfoHandler handler)
    {
        this.handler = handler;
    }

    /**
     * The information on source, or null when there is none.
     */
    protected abstract ResolvedTrack resolve(P source) throws Exception;

    @Override
    @SafeVarargs
    protected final ResolvedTrack doInBackground(P... params)
    {
        try
        {
            ResolvedTrack info = resolve(params[0]);

            return info != null ? info : ResolvedTrack.empty();
        }
        catch (Exception e)
        {
            return ResolvedTrack.empty();
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack info)
    {
        handler.handle(info);
    }

    /**
     * The title and bitrate a media file carries in its own tags, from a retriever whose data
     * source is set; null when it has no title. The retriever is released.
     */
    static ResolvedTrack fromTags(MediaMetadataRetriever retriever) throws Exception
    {
        try
        {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            if (title == null || title.length() == 0)
                return null;

            ResolvedTrack info = new ResolvedTrack();

            info.online = 1;
            info.streamName = title;
            // The bitrate tag is in bits per second, so "128000" becomes 128. A non-numeric tag
            // throws, which doInBackground turns into empty().
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;

            return info;
        }
        finally
        {
            // Runs on every exit, including the no-title return and a parse failure, so the
            // retriever cannot be used after this call.
            retriever.release();
        }
    }
}
