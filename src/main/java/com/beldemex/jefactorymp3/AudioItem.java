/*
 * Holds one track's uri, display text, tag fields and source, and passes between components as a
 * Parcelable. Matching and caching go by keyOf, which sameTrack compares ignoring case, while
 * equals compares every field and hashCode only the uri. writeToParcel and CREATOR must keep the
 * same field order.
 */
package com.beldemex.jefactorymp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's audioFolder), a file
 * path or an http(s) url; source says which, as the playlist's track-types array gives it.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. Its name in lower case is the track type in the resource arrays.
     */
    public enum Source
    {
        ASSET, FILE, URL, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        static Source fromType(String type)
        {
            // A null or empty type means ASSET; otherwise the trimmed upper-case name must be a
            // constant, so " url " gives URL and an unknown type throws IllegalArgumentException.
            return type == null || type.length() == 0 ?
                ASSET : valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Its uri is null, so sameTrack never matches the empty item with anything.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared item that stands for no track; its uri is null.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * The key tracks and cache entries are compared by: the uri without surrounding blanks or a
     * fragment.
     */
    public static String keyOf(String uri)
    {
        if (uri == null)
            return "";

        int hash = uri.indexOf('#');

        return (hash >= 0 ? uri.substring(0, hash) : uri).trim();
    }

    public static boolean sameTrack(AudioItem a, AudioItem b)
    {
        // Case is ignored here but not in keyOf, so cache keys that differ only in case are
        // separate entries even though the tracks match.
        return a != null && b != null && a.uri != null && b.uri != null &&
            keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri));
    }

    public boolean hasUrl()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only remote tracks that are not live streams can be downloaded to the cache.
     */
    public boolean isCacheable()
    {
        // source must be set, since a url item with a null source throws here.
        return hasUrl() && !source.isLive();
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
            return false;

        AudioItem other = (AudioItem)o;

        return ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title) &&
            ObjectUtil.equal(description, other.description) &&
            ObjectUtil.equal(album, other.album) && ObjectUtil.equal(artist, other.artist) &&
            ObjectUtil.equal(year, other.year) && source == other.source;
    }

    @Override
    public int hashCode()
    {
        // Equal items share a uri, so hashing the uri alone stays consistent with equals.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Reads in the order writeToParcel writes; source is passed as null and set after the
            // other strings, since it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);

            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());

            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
