package com.beldemex.jefactorymp3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's MediaStore, which Robolectric's host lacks: inserted rows get ids, and a row's
 * type and file are served back.
 */
public class MediaStoreProvider extends ContentProvider
{
    /**
     * Inserted values keyed by the full id Uri that insert returned; nothing here ever removes an
     * entry.
     */
    final Map<Uri, ContentValues> rows = new HashMap<Uri, ContentValues>();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // The id is the map size plus one, so ids run 1, 2, 3 across all base Uris. For example, a
        // second insert into any table gets id 2.
        Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);

        rows.put(row, values);

        return row;
    }

    @Override
    public String getType(Uri uri)
    {
        // Strips any user id from the authority so that lookups match the keys stored by insert.
        ContentValues row = rows.get(ContentProvider.getUriWithoutUserId(uri));

        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        ContentValues row = rows.get(ContentProvider.getUriWithoutUserId(uri));

        if (row == null)
            throw new FileNotFoundException(uri.toString());

        // Opens the path from the DATA column read-only, whatever mode was asked for.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String order)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
        return 0;
    }
}
