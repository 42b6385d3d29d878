/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * keeping the playlist in a static field shared with the rest of the app. onStartCommand, on the
 * main thread, marks the requested work and counts it as pending. onHandleIntent does the work on
 * the worker and posts back a decrement, so the status flags clear only after the last queued
 * request finishes. Each outcome goes to shared preferences before it is broadcast, so readStatus
 * matches the last broadcast.
 */
package com.beldemex.jefactorymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads, saves and builds (expands) the playlist of Audio521798 off the main thread. The playlist
 * passes through getCurrentPlaylist and setCurrentPlaylist; results are local broadcasts, and the
 * last one is kept for readStatus. The saved form is JSON in the app's files.
 */
public class Audio521798_PlaylistManager extends IntentService
{
    /**
     * Actions are this prefix plus LOAD, SAVE or EXPAND, and workOf maps them to a status.
     */
    private static final String ACTION = "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.action.";
    /**
     * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED,
     * PLAYLIST_EXPANDED or ERROR.
     */
    private static final String BROADCAST = "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.beldemex.jefactorymp3.PlaylistManager.extra.";
    /**
     * Preferences file holding the STATUS key that report writes and readStatus reads.
     */
    private static final String PREFS = "com.beldemex.jefactorymp3.Audio521798.PlaylistManager";

    /**
     * Volatile because the worker thread replaces it in load and expand while other threads read
     * it through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * LOADING, SAVING or EXPANDING: the work last asked for, while any is queued or running, and
     * until its result has reached the main thread; null when idle. Main thread only, as pending.
     */
    private static PlaylistStatus working;
    /**
     * Requests started whose completion has not yet reached the main thread; working clears when
     * this returns to zero.
     */
    private static int pending;
    /**
     * Runs the pending decrement on the main thread, the only thread that touches pending and
     * working.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Audio521798_PlaylistManager()
    {
        super("Audio521798_PlaylistManager");
    }

    public static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix()
    {
        return ACTION;
    }

    /**
     * A LOAD of filename, whatever the file's age.
     */
    public static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION + "LOAD", null, context,
            Audio521798_PlaylistManager.class);

        intent.putExtra(EXTRA + "FILENAME", filename);

        return intent;
    }

    /**
     * working holds only the last requested work, so a LOAD queued behind an EXPAND makes this
     * answer from LOADING while the expand still runs.
     */
    public static boolean isLoadingOrExpanding(Context context)
    {
        return working == PlaylistStatus.LOADING || working == PlaylistStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context)
    {
        return working == PlaylistStatus.EXPANDING;
    }

    public static boolean isSavingOrExpanding(Context context)
    {
        return working == PlaylistStatus.SAVING || working == PlaylistStatus.EXPANDING;
    }

    /**
     * The last status reported, or null before the first.
     */
    public static PlaylistStatus readStatus(Context context)
    {
        String name = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("STATUS", null);

        // valueOf throws for a stored name that is not a PlaylistStatus constant.
        return name != null ? PlaylistStatus.valueOf(name) : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each request arrives, before it is queued, so the flags show
        // the work as soon as it is asked for.
        working = workOf(intent);
        ++pending;

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        PlaylistStatus work = workOf(intent);
        // The filename extra serves every action; save and expand write to this file.
        File file = getFileStreamPath(intent.getStringExtra(EXTRA + "FILENAME"));

        try
        {
            // An action that is none of the three does nothing here but still goes through the
            // finally block.
            if (work == PlaylistStatus.LOADING)
                load(file, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
            else if (work == PlaylistStatus.SAVING)
                save(file);
            else if (work == PlaylistStatus.EXPANDING)
                expand(intent, file);
        }
        finally
        {
            // Posted after the result broadcast, so the work counts as running until the main
            // thread has received its result.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the last outstanding request clears working: with two queued, the first
                    // decrement leaves 1 and the flag stays.
                    if (--pending == 0)
                        working = null;
                }
            });
        }
    }

    private static PlaylistStatus workOf(Intent intent)
    {
        // A null intent maps to null, like an unknown action.
        String action = intent != null ? intent.getAction() : null;

        if ((ACTION + "LOAD").equals(action))
            return PlaylistStatus.LOADING;

        if ((ACTION + "SAVE").equals(action))
            return PlaylistStatus.SAVING;

        return (ACTION + "EXPAND").equals(action) ? PlaylistStatus.EXPANDING : null;
    }

    /**
     * maxAge in milliseconds; 0 accepts a file of any age.
     */
    private void load(File file, long maxAge)
    {
        // A missing file, or one older than maxAge, gives NOT_LOADED and keeps the current
        // playlist: with maxAge 60000, a file modified 90 s ago fails since 90000 > 60000.
        if (!file.exists() ||
            (maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge))
        {
            report(PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED");
            return;
        }

        try
        {
            // The playlist is replaced only after parsing succeeds, so a bad file leaves the old
            // one in place.
            currentPlaylist = fromJson(new JSONObject(read(file)));
            report(PlaylistStatus.LOADED, "PLAYLIST_LOADED");
        }
        catch (IOException | JSONException | RuntimeException e)
        {
            // RuntimeException is caught too, because the enum valueOf calls in fromJson throw
            // IllegalArgumentException for unknown names.
            report(PlaylistStatus.ERROR_LOADING, "ERROR");
        }
    }

    private void save(File file)
    {
        // A failed write has already reported ERROR_SAVING, so only success is reported here.
        if (write(file, currentPlaylist))
            report(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
    }

    /**
     * Builds the playlist from the resource arrays the intent names, keeping the key, type, modes
     * and class name of the current playlist.
     */
    private void expand(Intent intent, File file)
    {
        // Read once, so the copied fields all come from the same playlist even if
        // setCurrentPlaylist runs meanwhile.
        Playlist template = currentPlaylist;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        if (template != null)
        {
            expander.key = template.key;
            expander.type = template.type;
            expander.shuffleMode = template.shuffleMode;
            expander.repeatMode = template.repeatMode;
            expander.className = template.className;
        }

        // Marks the result as built from resource arrays; toJson saves this state and fromJson
        // restores it.
        expander.expandState = Playlist.PlaylistExpander.ExpandTaskState.RESOURCES;

        try
        {
            Resources res = getResources();

            // A missing id extra gives 0, and getStringArray then throws
            // Resources.NotFoundException, a RuntimeException reported as ERROR_EXPANDING.
            expander.setTracks(res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0)),
                res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0)),
                res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0)),
                res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0)));

            currentPlaylist = expander.build();
        }
        catch (RuntimeException e)
        {
            report(PlaylistStatus.ERROR_EXPANDING, "ERROR");
            return;
        }

        // EXPANDED is broadcast before the optional save, so a save failure reports ERROR_SAVING
        // after it.
        report(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");

        if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false))
            write(file, currentPlaylist);
    }

    /**
     * Writes playlist to a new file that then replaces file; reports ERROR_SAVING on failure.
     */
    private boolean write(File file, Playlist playlist)
    {
        // The temp file sits next to the target, so a failed write never truncates the existing
        // playlist file.
        File temp = new File(file.getPath() + ".tmp");

        try (OutputStream out = new FileOutputStream(temp))
        {
            out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException | RuntimeException e)
        {
            // Removes the partial temp file before reporting.
            temp.delete();
            report(PlaylistStatus.ERROR_SAVING, "ERROR");
            return false;
        }

        // If the rename fails, the old file stays as it was.
        if (!temp.renameTo(file))
        {
            report(PlaylistStatus.ERROR_SAVING, "ERROR");
            return false;
        }

        return true;
    }

    private void report(PlaylistStatus status, String broadcast)
    {
        // commit rather than apply, so the status is on disk before the broadcast goes out and a
        // receiver calling readStatus sees it.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("STATUS", status.name())
            .commit();

        Intent intent = new Intent(BROADCAST + broadcast);
        // The status name travels as an extra, so receivers need not read the preferences.
        intent.putExtra(EXTRA + "STATUS", status.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String read(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            // The buffer is sized from the file length; the loop stops at end of stream, and only
            // the bytes read are decoded.
            byte[] data = new byte[(int)file.length()];
            int done = 0;

            for (int n; done < data.length && (n = in.read(data, done, data.length - done)) > 0; )
                done += n;

            return new String(data, 0, done, StandardCharsets.UTF_8);
        }
    }

    /**
     * Enum fields are stored by name and fromJson reads them back with valueOf, so renaming a
     * constant makes older files fail to load.
     */
    static JSONObject toJson(Playlist playlist) throws JSONException
    {
        JSONObject json = new JSONObject();
        JSONArray items = new JSONArray();

        json.put("key", playlist.key);
        json.put("playlistId", playlist.playlistId);
        json.put("className", playlist.className);
        json.put("audioFolder", playlist.audioFolder);
        json.put("type", playlist.type.name());
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("expandState", playlist.expandState.name());
        // Saved so fromJson can restore the selected track.
        json.put("currentIndex", playlist.currentIndex());

        for (AudioItem item : playlist.items)
        {
            JSONObject o = new JSONObject();

            o.put("uri", item.uri);
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("album", item.album);
            o.put("artist", item.artist);
            o.put("year", item.year);
            o.put("source", item.source.name());
            items.put(o);
        }

        json.put("items", items);

        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        JSONArray items = json.getJSONArray("items");

        playlist.key = text(json, "key");
        // getInt throws when playlistId is missing, which fails the whole load.
        playlist.playlistId = json.getInt("playlistId");
        playlist.className = text(json, "className");
        playlist.audioFolder = text(json, "audioFolder");
        playlist.type = Playlist.PlaylistType.valueOf(json.getString("type"));
        playlist.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.expandState = Playlist.PlaylistExpander.ExpandTaskState.valueOf(
            json.getString("expandState"));

        for (int i = 0; i < items.length(); ++i)
        {
            JSONObject o = items.getJSONObject(i);
            AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"),
                text(o, "description"), AudioItem.Source.valueOf(o.getString("source")));

            item.album = text(o, "album");
            item.artist = text(o, "artist");
            item.year = text(o, "year");
            playlist.items.add(item);
        }

        // optInt gives -1 when currentIndex is absent, and the index is set only after all items
        // are added.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));

        return playlist;
    }

    /**
     * isNull is true for a missing name as well as JSON null, and JSONObject.put with a null value
     * removes the name, so null fields written by toJson read back as null.
     */
    private static String text(JSONObject json, String name) throws JSONException
    {
        return json.isNull(name) ? null : json.getString(name);
    }
}
