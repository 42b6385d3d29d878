package com.beldemex.jefactorymp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not rebuilt here: it shows no ads. loadInto leaves
 * the ad container empty and hidden; refresh has nothing to reload.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void loadInto(Activity activity, LinearLayout container)
    {
        if (container != null)
            container.setVisibility(android.view.View.GONE);
    }

    static void refresh()
    {
    }
}
