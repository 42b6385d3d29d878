/*
 * Lets MediaMetadataRetriever fetch the remote file's tags, then converts them into a
 * ResolvedTrack through MetadataTask's fromTags.
 */
package com.beldemex.jefactorymp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its url.
 */
public class StreamInfoTask extends MetadataTask<String>
{
    public StreamInfoTask(InfoHandler handler)
    {
        super(handler);
    }

    @Override
    protected ResolvedTrack resolve(String uri) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // The (String, Map) overload is the one for network sources; the empty map sends no extra
        // request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());

        return fromTags(retriever);
    }
}
