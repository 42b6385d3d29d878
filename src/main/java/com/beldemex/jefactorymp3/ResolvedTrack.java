/*
 * A plain holder that the resolve tasks fill field by field; streamName() gives "" rather than
 * null.
 */
package com.beldemex.jefactorymp3;

/**
 * What a lookup found out about a track: the status of its stream server and the name of what is
 * playing. empty() is the one instance that stands for no information.
 */
public class ResolvedTrack
{
    /**
     * Every empty() call returns this same object, so writing to its fields would change it for
     * every caller.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    /** 1 when the stream is on the air. */
    public int online;
    public int currentListeners;
    /** The number of different listeners the server counts. */
    public int listenerCount;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String streamName;

    public static ResolvedTrack empty()
    {
        return EMPTY;
    }

    public String streamName()
    {
        return streamName != null ? streamName : "";
    }
}
