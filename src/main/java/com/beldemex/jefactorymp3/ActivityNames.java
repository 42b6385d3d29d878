/*
 * Looks up an activity's label through PackageManager. The index picks a class name from a string
 * resource, and that name is joined to the package name to form the component looked up in the
 * manifest.
 */
package com.beldemex.jefactorymp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app's activities as activity_000_classes lists them: the label the manifest gives the
 * activity at that index, which is the app's name when the activity has none of its own. An index
 * outside the list gives the app's name.
 */
final class ActivityNames
{
    private ActivityNames()
    {
    }

    static String getName(Context context, int index)
    {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

        // A negative or too large index skips the lookup: with a 3-entry array, index 3 goes
        // straight to the app's name.
        if (index >= 0 && index < classes.length)
        {
            try
            {
                // The array holds names relative to the package, so "Main" in package p is looked
                // up as component p.Main.
                return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not in the manifest: the app's name follows
            }
        }

        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
