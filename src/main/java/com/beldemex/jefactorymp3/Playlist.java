/*
 * Holds tracks in items and a current index into them. The play order is items itself under
 * SEQUENTIAL and the shuffledItems copy under SHUFFLE. advance and previous both go through step,
 * which finds the current track's place in play order and moves one step. Depending on repeatMode
 * it then wraps or returns -1, and otherwise maps the new place back to an index in items.
 * AudioService calls these when a track ends and on prev and next, and writes playerState;
 * PlaylistExpander builds instances from a screen's string arrays.
 */
package com.beldemex.jefactorymp3;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the shuffle and repeat modes that decide
 * which track follows. Two playlists match when they have the same key, whatever their instance.
 */
public class Playlist
{
    public enum AdvanceReason
    {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    public enum PlaylistType
    {
        AUTOMATIC
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public String key;
    public int playlistId;
    public String className;
    public String audioFolder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandTaskState expandState = PlaylistExpander.ExpandTaskState.NONE;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The play order under SHUFFLE: the same items as items, in another order.
     */
    public ArrayList<AudioItem> shuffledItems;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * An index into items; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * Called before playlists are compared field by field. Every field is kept complete as it is
     * set, so there is nothing to bring up to date first.
     */
    public static void prepare()
    {
    }

    /**
     * Whether the screen that context is keeps its playlist in a saved file through its own
     * playlist manager: a service the app declares under the screen's class name plus
     * _PlaylistManager, such as Audio521798_PlaylistManager. Not whether the file exists yet: a
     * load that finds none expands the playlist and saves it.
     */
    public static boolean hasSavedPlaylist(Context context)
    {
        return context.getPackageManager().resolveService(new Intent().setClassName(context,
            context.getClass().getName() + "_PlaylistManager"), 0) != null;
    }

    public boolean matches(Playlist other)
    {
        // Playlists without a key never match, not even each other.
        return other != null && key != null && key.equals(other.key);
    }

    public int size()
    {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index)
    {
        AudioItem item = itemAt(index);

        return item != null ? item.uri : null;
    }

    public int currentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem currentItem()
    {
        return itemAt(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        // Out-of-range indexes are ignored, and the current track stays as it was.
        if (isValidIndex(index))
            currentIndex = index;
    }

    /**
     * Only the current track can be paused, stopped or rewound from its row.
     */
    public boolean canActOn(int position)
    {
        return isValidIndex(position) && position == currentIndex;
    }

    /**
     * Makes a new play order for SHUFFLE.
     */
    public void shuffle()
    {
        // A fresh copy each time, so items keeps its own order.
        shuffledItems = new ArrayList<AudioItem>(items);
        Collections.shuffle(shuffledItems);
    }

    /**
     * Moves to the track that follows in play order and returns its index. A track that ended
     * under ONE_TRACK is played again. Past the last track the list wraps under ALL_TRACKS;
     * otherwise nothing follows, the position stays and -1 is returned.
     */
    public int advance(AdvanceReason reason)
    {
        // currentIndex() is checked so that only a valid track is replayed. MANUAL under ONE_TRACK
        // moves on exactly as under OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK &&
            currentIndex() != -1)
        {
            return currentIndex;
        }

        return step(1);
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last under
     * ALL_TRACKS, and returns its index; -1 when there is none.
     */
    public int previous()
    {
        return step(-1);
    }

    private int step(int direction)
    {
        List<AudioItem> order = playOrder();
        int count = order.size();

        if (count == 0)
            return -1;

        // With no current track, forward starts before the first (position -1, next 0) and
        // backward starts after the last (position count, next count - 1). indexOf compares with
        // equals, so equal items map to their first occurrence.
        int position = currentIndex() != -1 ? order.indexOf(items.get(currentIndex)) :
            (direction > 0 ? -1 : count);
        int next = position + direction;

        // Sequential, three tracks, current 2: next is 3. OFF or ONE_TRACK return -1 and keep
        // index 2; ALL_TRACKS gives (3 + 3) % 3 = 0. Going back from 0 under ALL_TRACKS gives (-1
        // + 3) % 3 = 2.
        if (next < 0 || next >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;

            next = (next + count) % count;
        }

        // The move is stored only here, after the range check, which is why a -1 result leaves the
        // position unchanged.
        currentIndex = items.indexOf(order.get(next));

        return currentIndex;
    }

    private List<AudioItem> playOrder()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return size() == 0 ? Collections.<AudioItem>emptyList() : items;

        // An order that is missing, or whose size no longer matches items, is rebuilt, so adding
        // or removing tracks reshuffles.
        if (shuffledItems == null || shuffledItems.size() != size())
            shuffle();

        return shuffledItems;
    }

    /**
     * Builds a playlist from the resource arrays of a screen: one track per entry of files, with
     * the title, description and track type at the same index.
     */
    public static class PlaylistExpander
    {
        public enum ExpandTaskState
        {
            /** Not built from resources: the tracks come from elsewhere or are still to come. */
            NONE,
            /** Built from the screen's resource arrays. */
            RESOURCES
        }

        public String key;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public ExpandTaskState expandState = ExpandTaskState.NONE;
        /**
         * Empty by default, so build without setTracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles, descriptions, types;

        public PlaylistExpander(Context context)
        {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions,
            String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();

            playlist.key = key;
            // The id is the key's hashCode, or 0 without a key.
            playlist.playlistId = key != null ? key.hashCode() : 0;
            playlist.className = className;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;

            // files alone sets the track count. Title, description and type arrays that are
            // shorter or null are padded with "" by entry.
            for (int i = 0; i < files.length; ++i)
            {
                playlist.items.add(new AudioItem(files[i], entry(titles, i),
                    entry(descriptions, i), AudioItem.Source.fromType(entry(types, i))));
            }

            // A SHUFFLE playlist gets its play order at build time rather than on its first step.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();

            return playlist;
        }

        private static String entry(String[] values, int i)
        {
            return values != null && i < values.length ? values[i] : "";
        }
    }
}
