/*
 * Runs as an IntentService, so each intent is handled in turn on a worker thread. Every intent
 * ends in exactly one local broadcast: its action is PREFIX plus RINGTONE_SET or ERROR, and it
 * carries the RINGTONE_TYPE that was asked for. open() picks the source as an asset, a url or a
 * file path. The source is written whole to the copy before MediaStore is told about the file.
 */
package com.beldemex.jefactorymp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, one of
 * RingtoneManager's types): copies it to that folder of shared storage, registers the copy with
 * MediaStore as that kind of sound and sets it as the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.beldemex.jefactorymp3.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action. Only the last step of the try switches it, so any early
        // exit reports ERROR.
        Intent result = new Intent(PREFIX + "ERROR");
        // Stays null until the target file is named, so the catch deletes only a copy that this
        // call made.
        File copy = null;

        result.putExtra(PREFIX + "RINGTONE_TYPE", type);

        try
        {
            // Any type other than ringtone or notification goes to the alarms folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_ALARMS);
            String name = item.uri.replaceFirst("[?#].*$", "");

            dir.mkdirs();
            copy = new File(dir, name.substring(name.lastIndexOf('/') + 1));

            // Both streams are closed before MediaStore sees the file, so the file is complete; a
            // failed read or write throws to the catch.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(copy))
            {
                byte[] buffer = new byte[8192];

                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }

            ContentValues values = new ContentValues();
            String mime = URLConnection.guessContentTypeFromName(copy.getName());

            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // At most one of the three kind flags is true, and it matches the folder chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // getContentUriForPath chooses the internal or the external audio table from the
            // copy's path.
            Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);

            if (uri == null)
                throw new IOException("MediaStore did not take " + copy);

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            // setActualDefaultRingtoneUri reports nothing, so the default is read back; a mismatch
            // counts as a failure.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                throw new IOException("The default was not changed to " + uri);

            result.setAction(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | RuntimeException e)
        {
            // A null item, a missing asset, a refused insert or a default that did not change all
            // land here, and the copy is removed.
            if (copy != null)
                copy.delete();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is looked up under folder when folder is non-empty, so "songs" and "a.mp3" give
     * "songs/a.mp3". Otherwise item.uri is opened as a url when hasUrl() holds, and as a file path
     * if not.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            return getAssets().open(folder != null && folder.length() > 0 ?
                folder + "/" + item.uri : item.uri);
        }

        return item.hasUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
