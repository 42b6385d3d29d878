/*
 * Runs as a JUnit test with no assertions, so it fails only if launching, waiting or a cast
 * throws. The printed lines come from three places: the toolbar title, the rows the RecyclerView
 * has laid out, and a depth-first walk of the music controls.
 */
package com.beldemex.jefactorymp3;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric (README: "Start the app"): the manifest's launcher
 * activity, with the app's real services joined by Host, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(
            host.app.getPackageName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist before the findViewById calls below.
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
            launch).setup().get();

        host.settle();
        // Rows are read only once isLoadingOrExpanding reports false, so a playlist that is still
        // loading does not print as an empty list.
        host.until(() -> !Audio521798_PlaylistManager.isLoadingOrExpanding(host.app));
        System.out.println("Toolbar: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = ScreenTest.rows((Audio521798)activity);

        // Only rows the RecyclerView has laid out are its children, so a playlist longer than the
        // screen prints just its on-screen rows.
        for (int i = 0; i < list.getChildCount(); ++i)
        {
            View row = list.getChildAt(i);

            System.out.println("Row " + (i + 1) + (row.isActivated() ? " (current)" : "") + ": "
                + ScreenTest.text(row, R.id.row_title) + " | "
                + ScreenTest.text(row, R.id.row_description));
        }

        print(activity.findViewById(R.id.music_controls));
    }

    /**
     * A hidden view is skipped together with its whole subtree. ImageButton is checked before
     * TextView, and Button extends TextView, so a text button prints as Text.
     */
    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;

        if (view instanceof ImageButton)
            System.out.println("Button: " + view.getContentDescription());
        else if (view instanceof TextView)
            System.out.println("Text: " + ((TextView)view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i)
                print(((ViewGroup)view).getChildAt(i));
    }
}
