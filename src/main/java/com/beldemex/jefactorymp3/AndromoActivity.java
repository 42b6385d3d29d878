/*
 * Shared onCreate flow for the app's screens. Subclasses answer a set of abstract questions
 * (toolbar wanted, detail screen, parent reachable) and supply their layout through
 * setContentView. ParentChecker gives a reusable way to answer the parent question from
 * getParentClassNamesArray. The hooks for menu, ads and toolbar colours do nothing here, so
 * subclasses override only what they need.
 */
package com.beldemex.jefactorymp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the screen set its content view, sets up the toolbar
 * when the screen wants one, and once the screen's own onCreate is done reports the toolbar's
 * colours through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen can go up to a parent screen.
     */
    public static class ParentChecker
    {
        /**
         * True when the screen's parent list names another activity of this app that exists.
         * style names the look the up arrow is drawn in; it does not affect the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            // Parent names are relative to the package, so the prefix turns "Home" into a full
            // class name.
            String prefix = activity.getPackageName() + ".";

            for (String name : activity.getParentClassNamesArray())
            {
                // The screen's own class is skipped, so a screen never counts as its own parent.
                if (!(prefix + name).equals(activity.getClass().getName()))
                {
                    try
                    {
                        // Loading the class is the existence check; the first name that loads
                        // decides, and later names are not tried.
                        Class.forName(prefix + name);
                        return true;
                    }
                    catch (ClassNotFoundException e)
                    {
                        // not part of this app
                    }
                }
            }

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar is looked up, since findViewById searches that
        // layout.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);

            // A layout without a toolbar view leaves the action bar as the theme gives it.
            if (toolbar != null)
                setSupportActionBar(toolbar);

            ActionBar bar = getSupportActionBar();

            // The up arrow shows only on a non-detail screen whose isParentReachable says yes; a
            // null bar gets no arrow.
            if (bar != null)
                bar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The toolbar is drawn in the theme's colorPrimary; its content colour comes from the
        // toolbar theme, which -1 asks the screen to read.
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the activity title, which the support action bar shows once setSupportActionBar has
     * run.
     */
    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Finishes the options menu that the screen inflated. addCommonItems asks for the items every
     * screen shares; this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        // The platform's onCreateOptionsMenu result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * primaryColor is the toolbar's background and contentColor the colour of its text and icons;
     * -1 means unknown.
     */
    protected void onToolbarSwatchReady(int primaryColor, int contentColor)
    {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names relative to the package, as ParentChecker reads them.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Checked in both onCreate and onPostCreate; false skips the toolbar setup and the swatch
     * call.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called from onCreate right after super.onCreate, before any toolbar lookup.
     */
    protected abstract void setContentView();
}
