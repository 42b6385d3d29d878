/*
 * Tests the track-info flow of Audio521798: a row's context-menu item first shows a progress
 * dialog, then an AlertDialog with the title, the description and, for live streams, the server
 * status. Each test saves a four-row playlist through Host. Its remote rows point at a loopback
 * port that is either free, held by a silent ServerSocket, or served by StreamServer, and that
 * choice decides whether the lookup succeeds, hangs or fails.
 */
package com.beldemex.jefactorymp3;

import static com.beldemex.jefactorymp3.ScreenTest.contextMenu;
import static com.beldemex.jefactorymp3.ScreenTest.rows;
import static com.beldemex.jefactorymp3.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * JUnit makes a new instance for each test method, so every test starts with its own Host.
     */
    private final Host host = new Host();
    private StreamServer server;

    @After
    public void stopServer()
    {
        // Only liveStreamShowsItsServersStatus starts a server, so this field is null in the other
        // tests.
        if (server != null)
            server.stop();
    }

    /** The screen with the resource playlist's tracks, its remote ones served on port. */
    private ActivityController<Audio521798> launchWithServerAt(int port) throws Exception
    {
        String base = "http://localhost:" + port + "/";

        // The four arrays are parallel by index. Row 0 is an existing asset, row 1 an asset that
        // is missing, row 2 a live stream at base/live and row 3 a URL track; the tests address
        // rows by these indexes.
        host.savePlaylist(new String[] { "track1.wav", "missing.wav", base + "live",
            base + "track3.wav" }, new String[] { "First Tone", "Lost Tone", "Live Radio",
            "Remote Tone" }, new String[] { "A low tone", "Gone", "On the air", "Over HTTP" },
            new String[] { "asset", "asset", "live", "url" });

        ActivityController<Audio521798> controller = host.launch();
        host.until(() -> rows(controller.get()).getChildCount() == 4);

        return controller;
    }

    private static void askInfo(Audio521798 activity, int row)
    {
        // The first item of the row's context menu is the one these tests use to ask for track
        // info.
        activity.onContextItemSelected(contextMenu(activity, row).getItem(0));
    }

    /** Waits for dialog 2, the track info, and returns its view. */
    private View info()
    {
        // ProgressDialog derives from the platform AlertDialog, not the support one, so this waits
        // past the progress dialog to the info dialog.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof
            android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static int freePort() throws Exception
    {
        // Binding to port 0 lets the system pick a free port. Once the socket closes, nothing
        // listens there.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception
    {
        Audio521798 activity = launchWithServerAt(freePort()).get();

        askInfo(activity, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = info();

        assertEquals("First Tone", text(info, R.id.title_text));
        assertEquals("A low tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception
    {
        server = StreamServer.start(0, "Morning Show");
        // Reading the whole /live stream before launch makes the status page report a peak and
        // unique count of 1 and a current count back at 0, since the server's finally block has
        // run by then.
        new java.net.URL("http://localhost:" + server.port() + "/live").openStream().readAllBytes();
        Audio521798 activity = launchWithServerAt(server.port()).get();

        askInfo(activity, 2);
        View info = info();

        String nl = System.getProperty("line.separator");
        // The title view joins the row title, a blank line and the song title taken from the
        // status page.
        assertEquals("Live Radio" + nl + nl + "Morning Show", text(info, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 0 of 1" + nl + "Peak listeners: 1" + nl
            + "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("On the air", text(info, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTheTagsOfItsUrl() throws Exception
    {
        int port = freePort();
        // The shadow matches metadata by the exact URL and header map that setDataSource receives.
        // The port is therefore picked first and the same port is passed to launchWithServerAt.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:"
            + port + "/track3.wav", new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        Audio521798 activity = launchWithServerAt(port).get();

        askInfo(activity, 3);

        String nl = System.getProperty("line.separator");
        assertEquals("Remote Tone" + nl + nl + "Tagged Tone", text(info(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception
    {
        // A ServerSocket that never accepts still lets connections queue, so the live row's status
        // lookup hangs instead of failing.
        try (ServerSocket silent = new ServerSocket(0))
        {
            Audio521798 activity = launchWithServerAt(silent.getLocalPort()).get();

            askInfo(activity, 2);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.settle();

            assertFalse(progress.isShowing());
            assertNull(activity.pendingItem);
        }

        // The try block has closed the socket by now. The sleep and settle give any lookup still
        // running time to end and post its result, and that result must not show the info dialog.
        Thread.sleep(200);
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void failedLookupsShowNoStatusOrNoDialog() throws Exception
    {
        // With nothing listening on the port, the live status lookup fails, yet the info still
        // shows without the status view.
        final Audio521798 activity = launchWithServerAt(freePort()).get();

        askInfo(activity, 2);
        View info = info();
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertEquals("On the air", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        askInfo(activity, 1);
        host.settle();
        assertNull(activity.metadataTask);
        // dismissDialog throws IllegalArgumentException when the activity holds no dialog with
        // that id, so no progress dialog is left registered for the missing asset.
        assertThrows(IllegalArgumentException.class, () -> activity.dismissDialog(3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs itself and restores none, so the
     * test shows the restored dialog as the platform's restoreManagedDialogs would.
     */
    @Test
    public void recreationKeepsTheInfoAndRestartsARunningLookup() throws Exception
    {
        // This socket is not in a try-with-resources because it must stay open across the
        // recreation below and is closed partway through.
        ServerSocket silent = new ServerSocket(0);
        ActivityController<Audio521798> controller = launchWithServerAt(silent.getLocalPort());

        askInfo(controller.get(), 0);
        info();
        // recreate replaces the activity, so controller.get() returns the new instance from here
        // on.
        controller.recreate();
        host.until(() -> rows(controller.get()).getChildCount() == 4);
        controller.get().showDialog(2);
        View info = info();
        assertEquals("First Tone", text(info, R.id.title_text));
        assertEquals("A low tone", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().cancel();

        askInfo(controller.get(), 2);
        // The live lookup is still hanging on the silent socket when the activity is recreated, so
        // the new activity must restart it.
        controller.recreate();
        controller.get().showDialog(3);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Closing the socket makes the restarted lookup fail, and the info then shows the title
        // alone.
        silent.close();
        assertEquals("Live Radio", text(info(), R.id.title_text));
        ShadowDialog.getLatestDialog().cancel();

        // An asset's lookup restarts before the saved playlist has loaded again.
        askInfo(controller.get(), 0);
        controller.recreate();
        controller.get().showDialog(3);
        assertEquals("First Tone", text(info(), R.id.title_text));
    }
}
