/*
 * Holds cache records in a ConcurrentHashMap under normalised keys. Writes through entry create a
 * record on first use, while reads through getItem leave the map unchanged. write and read store
 * and restore the records as one JSON object keyed by track key, going through a .tmp file renamed
 * over the target.
 */
package com.beldemex.jefactorymp3;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one cache file, keyed by track uri (compared as AudioItem.keyOf gives them).
 * Setting a status tells statusListener; files the map deletes are reported to deleteListener.
 * The cached files live under getDirectory() on external storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteFinished(String key, String path, boolean success);
    }

    /** A map that stands for no cache; AudioCacheService replaces it on creation. */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * A concurrent map, so worker-thread writers such as AudioCacheUpdater can update it while
     * others read.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here, so setting anything on a new key makes it tracked.
     */
    private CacheItem entry(String key) {
        String k = AudioItem.keyOf(key);
        CacheItem item = items.get(k);
        if (item == null) {
            item = new CacheItem();
            items.put(k, item);
        }
        return item;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        // Setting the same status again does nothing and notifies no one.
        if (item.status != status) {
            item.status = status;
            // Read into a local so a listener cleared between the check and the call is not
            // dereferenced.
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                // The listener gets the key as passed, not its normalised form.
                listener.onStatusChanged(key, status);
            }
        }
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setPersistent(String key, boolean persistent) {
        entry(key).persistent = persistent;
    }

    boolean hasFile(String key) {
        // A tracked record with an empty path counts as having no file, the same as an untracked
        // key.
        return getPath(key).length() > 0;
    }

    /** The cached file's path, or "" when the key has none. */
    String getPath(String key) {
        String path = getItem(key).filePath;
        return path != null ? path : "";
    }

    void setPath(String key, String path) {
        entry(key).filePath = path;
    }

    /**
     * A file name for key in getDirectory(), made from the key's hash and the extension of the
     * url's last segment: "http://host/a/song.mp3" gives something like ".../5f0c2a1b.mp3".
     */
    String createPath(String key) {
        String k = AudioItem.keyOf(key);
        String name = k.replaceFirst("[?].*$", "");
        int dot = name.lastIndexOf('.');
        String extension = dot > name.lastIndexOf('/') && name.length() - dot <= 5 ? name.substring(dot) : "";
        // Named from the hex of the normalised key's hashCode, so the same key always gives the
        // same path.
        return getDirectory() + "/" + Integer.toHexString(k.hashCode()) + extension;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.beldemex.jefactorymp3/files/audio_cache").getPath();
    }

    /** The key's record, or a new empty one for a key the map does not track. */
    CacheItem getItem(String key) {
        CacheItem item = items.get(AudioItem.keyOf(key));
        // The empty record is not put in the map, so looking up an unknown key does not make it
        // tracked.
        return item != null ? item : CacheItem.empty();
    }

    boolean isTracked(String key) {
        // A null key is untracked here, while getItem passes null to keyOf, which maps it to "".
        return key != null && items.containsKey(AudioItem.keyOf(key));
    }

    /**
     * Takes in the records of other that this map lacks. Where both have a record, this map's
     * is kept, unless only other's has a file; a file of other's that this map does not use is
     * deleted in the background and reported to deleteListener.
     */
    void mergeInto(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            final String key = e.getKey();
            CacheItem theirs = e.getValue();
            CacheItem ours = items.get(key);
            // Takes theirs when this map lacks the key, or when ours has no file and theirs does:
            // ours with path "" and theirs with "/x/1.mp3" becomes theirs.
            if (ours == null || (!hasFile(key) && theirs.filePath.length() > 0)) {
                items.put(key, theirs);
            } else if (theirs.filePath.length() > 0 && !theirs.filePath.equals(ours.filePath)
                    && new File(theirs.filePath).exists()) {
                // Otherwise their file is deleted only if it exists and differs from ours, so a
                // path both share is never removed.
                final String path = theirs.filePath;
                new FileDeleteTask(new FileDeleteCallback() {

                    @Override
                    public void onComplete(boolean success) {
                        // Read when the delete finishes, so the listener set at that time is the
                        // one told.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteFinished(key, path, success);
                        }
                    }

                }).execute(path);
            }
        }
    }

    /** Writes the records as JSON to a new file that then replaces file. */
    void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("persistent", item.persistent)
                    .put("path", item.filePath)
                    .put("progress", item.progress));
        }
        // A failed rename throws and leaves file untouched, with the temp file still in place.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /** Reads a map that write made. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int done = 0;
            for (int n; done < data.length && (n = in.read(data, done, data.length - done)) > 0; ) {
                done += n;
            }
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // The read map has no delete listener, and no status listener is set here.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown status name throws IllegalArgumentException out of read; AudioCacheLoader
            // and AudioCacheUpdater treat any exception as ERROR.
            item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.persistent = o.getBoolean("persistent");
            item.filePath = o.getString("path");
            item.progress = o.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
