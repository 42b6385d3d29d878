/*
 * Three in-progress states, the success and error outcome of each, and NOT_LOADED.
 */
package com.beldemex.jefactorymp3;

/**
 * What Audio521798_PlaylistManager is doing (LOADING, SAVING, EXPANDING) or last reported.
 */
public enum PlaylistStatus
{
    LOADING,
    SAVING,
    EXPANDING,
    LOADED,
    NOT_LOADED,
    SAVED,
    EXPANDED,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING
}
