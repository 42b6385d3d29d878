/*
 * Points a MediaMetadataRetriever at the asset's byte range, and fromTags turns the tags it reads
 * into a ResolvedTrack.
 */
package com.beldemex.jefactorymp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track; the descriptor is closed when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetInfoTask(InfoHandler handler)
    {
        super(handler);
    }

    @Override
    protected ResolvedTrack resolve(AssetFileDescriptor afd) throws Exception
    {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            // Offset and length are needed because an asset descriptor can cover a slice of a
            // larger file, such as the APK.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            return fromTags(retriever);
        }
        finally
        {
            afd.close();
        }
    }
}
