/*
 * Checks the Audio521798 screen at launch: the toolbar, the track rows, the shuffle and repeat
 * indicators, sharing and the row context menu. It also provides the static helpers that
 * PlaybackTest, PlaylistManagerTest and RingtoneTest import to read text, reach rows and drive
 * menus. Helpers that act on menus idle the main looper before returning, so posted work has run
 * before callers assert. Shuffle and repeat modes are checked again after the activity is
 * recreated, to show that they persist.
 */
package com.beldemex.jefactorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private final Host host = new Host();

    static String text(View root, int id)
    {
        // Fails with a cast error if the id is not a TextView, and with a null error if it is
        // absent under root.
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    static String text(Audio521798 activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    static RecyclerView rows(Audio521798 activity)
    {
        // Lays the list out at a fixed 480 by 1600 size so its visible rows are created and can be
        // reached with getChildAt. Without this layout pass, the children may be absent.
        RecyclerView list = activity.findViewById(R.id.recycler);

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        return list;
    }

    /** The options menu as the toolbar holds it, freshly prepared. */
    static Menu menu(Audio521798 activity)
    {
        // Rebuilding and preparing the menu, then idling, makes the checked states reflect the
        // current modes.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void choose(Audio521798 activity, int id)
    {
        ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ContextMenuBuilder contextMenu(Audio521798 activity, int row)
    {
        // A context menu builder is filled by the row view itself, which gives the same entries a
        // long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);

        rows(activity).getChildAt(row).createContextMenu(menu);

        return menu;
    }

    static String sharedText(Audio521798 activity)
    {
        // Consumes the next started activity, so each share can be read only once.
        Intent send = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());

        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchShowsTitleTracksAndIdleControls()
    {
        Audio521798 activity = host.launch().get();

        // The toolbar title is "Playlist" at launch.
        assertEquals("Playlist", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());

        RecyclerView list = rows(activity);

        assertEquals(4, list.getChildCount());
        assertEquals("First Tone", text(list.getChildAt(0), R.id.row_title));
        assertEquals("A high tone", text(list.getChildAt(1), R.id.row_description));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        // With nothing played, both times are 0:00 and the title reads "No track".
        assertEquals("No track", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleSwitchesIsKeptAndShownAgain()
    {
        ActivityController<Audio521798> controller = host.launch();
        Audio521798 activity = controller.get();
        ImageButton indicator = activity.findViewById(R.id.indicator_shuffle);
        // The indicator's color filter marks the mode, so filters are compared rather than icons.
        ColorFilter sequential = indicator.getColorFilter();

        assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());

        indicator.performClick();

        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter shuffled = indicator.getColorFilter();
        assertNotEquals(sequential, shuffled);
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());

        // Recreating the activity must keep shuffle on and show it in both the menu and the
        // indicator.
        activity = controller.recreate().get();
        host.settle();

        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(shuffled, ((ImageButton)activity.findViewById(R.id.indicator_shuffle))
            .getColorFilter());

        choose(activity, R.id.shuffle_mode_off);
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(sequential, ((ImageButton)activity.findViewById(R.id.indicator_shuffle))
            .getColorFilter());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        // Two clicks turn shuffle on and then off again, and the second toast says so.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesIsKeptAndShownAgain()
    {
        ActivityController<Audio521798> controller = host.launch();
        Audio521798 activity = controller.get();
        ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
        // Each click moves repeat off → single → all → off. Single has its own icon, while all and
        // off share one.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
            R.drawable.ic_repeat_black_24dp };

        for (int i = 0; i < 3; ++i)
        {
            indicator.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }

        choose(activity, R.id.repeat_mode_single);
        assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
        choose(activity, R.id.repeat_mode_all);

        // Repeat all survives recreation, so one click from it turns repeat off.
        activity = controller.recreate().get();
        host.settle();

        assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
        ((ImageButton)activity.findViewById(R.id.indicator_repeat)).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithoutTrackNamesTheApp()
    {
        Audio521798 activity = host.launch().get();

        choose(activity, R.id.share);

        // With no track playing, the app's name is shared instead.
        assertEquals("Listening to JE Factory MP3", sharedText(activity));
    }

    @Test
    public void gotoCurrentTrackSaysNoneIsPlaying()
    {
        Audio521798 activity = host.launch().get();

        choose(activity, R.id.goto_current_track);

        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuOfRowSharesThatTrack()
    {
        Audio521798 activity = host.launch().get();
        ContextMenuBuilder menu = contextMenu(activity, 1);

        assertEquals("Second Tone", menu.getHeaderTitle().toString());
        // The menu has five entries, with track info first and share last.
        assertEquals(5, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        assertEquals("Share", menu.getItem(4).getTitle().toString());

        activity.onContextItemSelected(menu.getItem(4));

        assertEquals("Listening to Second Tone", sharedText(activity));
    }
}
