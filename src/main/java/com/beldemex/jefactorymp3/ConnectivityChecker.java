/*
 * Static checks that look up the system ConnectivityManager through the current application on
 * every call, so they need no Context argument. isDownloadAllowed builds on isConnected and adds
 * the unmetered test.
 */
package com.beldemex.jefactorymp3;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app's process has a network, asked of the system's ConnectivityManager.
 */
final class ConnectivityChecker
{
    private ConnectivityChecker()
    {
    }

    static boolean isConnected()
    {
        NetworkInfo info = manager().getActiveNetworkInfo();

        // No active network (null info) counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads start on their own only over a network that is not metered.
     */
    static boolean isDownloadAllowed()
    {
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager()
    {
        return (ConnectivityManager)ActivityThread.currentApplication().getSystemService(
            Context.CONNECTIVITY_SERVICE);
    }
}
