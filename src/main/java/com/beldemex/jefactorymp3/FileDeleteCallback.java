/*
 * Receives, on the main thread, whether FileDeleteTask's file is gone.
 */
package com.beldemex.jefactorymp3;

public interface FileDeleteCallback
{
    void onComplete(boolean success);
}
