/*
 * Checks Audio521798_PlaylistManager, the service that saves, loads and expands the playlist file.
 * It also checks how the screen starts that service and reacts to its broadcasts. Every broadcast
 * under the manager's prefix is collected into heard, and tests wait for its counts to rise before
 * asserting. A test either builds a playlist itself and asks for a SAVE, or launches the screen
 * and lets it load or expand. The JSON file is then checked along with the stored status and the
 * rows shown.
 */
package com.beldemex.jefactorymp3;

import static com.beldemex.jefactorymp3.ScreenTest.choose;
import static com.beldemex.jefactorymp3.ScreenTest.menu;
import static com.beldemex.jefactorymp3.ScreenTest.rows;
import static com.beldemex.jefactorymp3.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of the manager's action and broadcast names, as the tests build them.
     */
    private static final String P = "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.";
    /**
     * Prefix of the extra keys the manager reads and sends, such as FILENAME, STATUS and
     * FILES_RES_ID.
     */
    private static final String EXTRA = "com.beldemex.jefactorymp3.PlaylistManager.extra.";

    private final Host host = new Host();
    private final File file = new File(host.app.getFilesDir(), "Audio521798_playlist.json");
    /**
     * Collects the saved, loaded, not loaded, expanded and error broadcasts in the order they
     * arrive.
     */
    private final List<Intent> heard = host.listen(P + "broadcast.PLAYLIST_SAVED",
        P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
        P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.ERROR");

    private int count(String broadcast)
    {
        int n = 0;

        // Holds the list's lock while iterating, so the count stays consistent if broadcasts are
        // added meanwhile.
        synchronized (heard)
        {
            for (Intent intent : heard)
                n += intent.getAction().equals(P + "broadcast." + broadcast) ? 1 : 0;
        }

        return n;
    }

    private String lastStatus()
    {
        // Reads the STATUS extra of the most recent broadcast, so it is called right after waiting
        // for the one expected.
        return heard.get(heard.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private JSONObject saved() throws Exception
    {
        // Parses the whole playlist file as UTF-8 JSON, and throws if the file is absent or not
        // valid JSON.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** Saves a playlist of two tracks of the screen's key through the manager. */
    private Playlist saveTwoTracks()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);

        // Uses the same key and class name as the screen, so the screen later accepts this file as
        // its own playlist.
        expander.key = "Audio521798/playlist_961420_683406_521798";
        expander.className = Audio521798.class.getName();
        expander.setTracks(new String[] { "track2.wav", "track1.wav" },
            new String[] { "Saved A", "Saved B" }, new String[] { "First", "Second" },
            new String[] { "asset", "asset" });

        Playlist list = expander.build();
        // Fills album, artist and year on the first item only, so the JSON check can see those
        // fields written.
        list.items.get(0).album = "Album";
        list.items.get(0).artist = "Artist";
        list.items.get(0).year = "1999";
        // The SAVE action writes whatever playlist is set here, so this must precede starting the
        // service.
        Audio521798_PlaylistManager.setCurrentPlaylist(list);

        // Taking the count first lets the wait work even when earlier saves were already heard.
        int before = count("PLAYLIST_SAVED");
        host.app.startService(new Intent(P + "action.SAVE", null, host.app,
            Audio521798_PlaylistManager.class).putExtra(EXTRA + "FILENAME", file.getName()));
        host.until(() -> count("PLAYLIST_SAVED") == before + 1);

        return list;
    }

    @Test
    public void saveWritesThePlaylistAndTheScreenSavesOnStop() throws Exception
    {
        Playlist list = saveTwoTracks();

        assertEquals(PlaylistStatus.SAVED, Audio521798_PlaylistManager.readStatus(host.app));
        JSONObject json = saved();
        assertEquals(list.key, json.getString("key"));
        assertEquals(list.playlistId, json.getInt("playlistId"));
        assertEquals(Audio521798.class.getName(), json.getString("className"));
        // The expander builds the playlist as AUTOMATIC, and the lowercase "asset" source is
        // written as ASSET.
        assertEquals("AUTOMATIC", json.getString("type"));
        JSONObject first = json.getJSONArray("items").getJSONObject(0);
        assertEquals("track2.wav", first.getString("uri"));
        assertEquals("Album", first.getString("album"));
        assertEquals("Artist", first.getString("artist"));
        assertEquals("1999", first.getString("year"));
        assertEquals("ASSET", first.getString("source"));

        ActivityController<Audio521798> controller = host.launch();
        // Launching loads the file and then saves it once more, which makes the second save.
        host.until(() -> count("PLAYLIST_LOADED") == 1 && count("PLAYLIST_SAVED") == 2);
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        // Pausing and stopping the screen saves again, now with the shuffle mode set by the
        // indicator click.
        controller.pause().stop();
        host.until(() -> count("PLAYLIST_SAVED") == 3);

        assertEquals("SHUFFLE", saved().getString("shuffleMode"));
    }

    @Test
    public void loadShowsAFreshFileWithTheStoredModesAndExpandsInsteadOfAnOldOne()
    {
        saveTwoTracks();
        // The shuffle and repeat modes come from these preferences rather than from the file, as
        // the asserted modes show.
        host.app.getSharedPreferences("com.beldemex.jefactorymp3.AudioActivity", 0).edit()
            .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();

        ActivityController<Audio521798> controller = host.launch();
        Audio521798 activity = controller.get();
        host.until(() -> count("PLAYLIST_LOADED") == 1 && count("PLAYLIST_SAVED") == 2);

        // The two saved tracks are shown, not the four default ones.
        assertEquals(2, rows(activity).getChildCount());
        assertEquals("Saved A", text(rows(activity).getChildAt(0), R.id.row_title));
        Playlist shown = host.service(AudioService.class).currentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals("Album", shown.itemAt(0).album);

        controller.pause().stop().destroy();
        host.until(() -> count("PLAYLIST_SAVED") == 3);
        // Backdates the file by two days: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
        file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Audio521798 later = host.launch().get();
        // The old file is reported as not loaded, and the default tracks are expanded instead,
        // giving four rows.
        host.until(() -> count("PLAYLIST_NOT_LOADED") == 1 && count("PLAYLIST_EXPANDED") == 1);

        assertEquals(4, rows(later).getChildCount());
    }

    private boolean savedTracks(int n)
    {
        try
        {
            // Any read or parse failure, for example on a file still being written, counts as not
            // yet saved so that the wait keeps going.
            return saved().getJSONArray("items").length() == n;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    public void freshInstallExpandsAndSavesThenLoadsRefreshesAndRepeatsOnRestart()
    {
        Audio521798 first = host.launch().get();

        // With no file, the first launch reports not loaded and then expands the four default
        // tracks.
        assertEquals(1, count("PLAYLIST_NOT_LOADED"));
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        assertEquals(4, rows(first).getChildCount());
        host.until(() -> savedTracks(4));
        // The refresh entry is in the menu after expansion.
        assertNotNull(menu(first).findItem(R.id.refresh));

        ActivityController<Audio521798> controller = host.launch();
        Audio521798 activity = controller.get();
        host.until(() -> count("PLAYLIST_LOADED") == 1);
        assertEquals(4, rows(activity).getChildCount());

        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        choose(activity, R.id.refresh);
        // While a refresh runs, the entry shows a progress bar as its action view.
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        host.until(() -> count("PLAYLIST_EXPANDED") == 2);
        assertEquals(4, rows(activity).getChildCount());
        // When expansion ends, the spinner is taken off the entry.
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.EXPANDED, Audio521798_PlaylistManager.readStatus(host.app));

        // Stopping and restarting the screen starts another expansion, the third one.
        controller.pause().stop().restart();
        host.until(() -> count("PLAYLIST_EXPANDED") == 3);
    }

    @Test
    public void errorsReportTheirStatusAndStopTheSpinner() throws Exception
    {
        // Puts text that is not JSON where the playlist file is expected, so loading fails with
        // ERROR_LOADING.
        try (FileWriter out = new FileWriter(file))
        {
            out.write("not a playlist");
        }

        host.launch();
        host.until(() -> count("ERROR") == 1);
        assertEquals("ERROR_LOADING", lastStatus());

        saveTwoTracks();
        Audio521798 activity = host.launch().get();
        host.until(() -> count("PLAYLIST_LOADED") == 1);
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        choose(activity, R.id.refresh);
        // Takes the expand intent that refresh queued and delivers it without FILES_RES_ID, so the
        // expansion fails.
        Intent expand = shadowOf(host.app).getNextStartedService();
        expand.removeExtra(EXTRA + "FILES_RES_ID");
        host.service(Audio521798_PlaylistManager.class).onStartCommand(expand, 0, 1);
        host.until(() -> count("ERROR") == 2);
        assertEquals("ERROR_EXPANDING", lastStatus());
        // The failed expansion still clears the refresh spinner.
        assertNull(refresh.getActionView());

        host.settle();
        // Replaces the file with a directory that has an entry, so the SAVE cannot write the file
        // and reports ERROR_SAVING.
        file.delete();
        file.mkdir();
        new File(file, "in the way").createNewFile();
        host.app.startService(new Intent(P + "action.SAVE", null, host.app,
            Audio521798_PlaylistManager.class).putExtra(EXTRA + "FILENAME", file.getName()));
        host.until(() -> count("ERROR") == 3);
        assertEquals("ERROR_SAVING", lastStatus());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio521798_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void workInProgressKeepsTheScreenFromStartingMore() throws Exception
    {
        saveTwoTracks();
        Intent load = Audio521798_PlaylistManager.createLoadIntent(host.app, file.getName());
        assertEquals(P + "action.LOAD", load.getAction());

        // Delivers LOAD directly, so the manager is mid-load when the screen starts next.
        host.service(Audio521798_PlaylistManager.class).onStartCommand(load, 0, 1);
        assertTrue(Audio521798_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audio521798_PlaylistManager.isSavingOrExpanding(host.app));

        Robolectric.buildActivity(Audio521798.class).setup();
        // Drains every service start the new screen made; none may be another LOAD while one is in
        // progress.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
            assertFalse(load.getAction().equals(i.getAction()));

        host.until(() -> !Audio521798_PlaylistManager.isLoadingOrExpanding(host.app));
        // Only the load started here completes.
        assertEquals(1, count("PLAYLIST_LOADED"));
    }
}
