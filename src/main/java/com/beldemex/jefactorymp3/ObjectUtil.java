/*
 * Two nulls count as equal; otherwise a's own equals decides, and a null a never throws.
 */
package com.beldemex.jefactorymp3;

/**
 * Null-safe comparison used when the screen compares its playlist with the service's.
 */
final class ObjectUtil
{
    private ObjectUtil()
    {
    }

    static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
