/*
 * Robolectric tests of AudioCacheService, driven through the playlist screen and through direct
 * service intents, against a local HTTP server that serves one fixed 100000-byte song. Each test
 * gets a fresh Host, which resets the app's static state, builds the cache service and records
 * every cache and download broadcast into heard. A test starts work with an intent or a menu pick,
 * then lets Host.until settle the main looper and deliver started intents until a broadcast count
 * or a record status is reached. Paths starting with /slow stall after 8192 bytes until the
 * release latch opens, which lets a test act in the middle of a download.
 */
package com.beldemex.jefactorymp3;

import static com.beldemex.jefactorymp3.ScreenTest.contextMenu;
import static com.beldemex.jefactorymp3.ScreenTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.beldemex.jefactorymp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String CACHE = "com.beldemex.jefactorymp3.AudioCache.";
    private static final String EXTRA = "com.beldemex.jefactorymp3.extra.";

    /**
     * Built first, because its constructor resets the static singletons that the fields below
     * depend on.
     */
    private final Host host = new Host();
    /**
     * This is the same instance Host binds the screen to, so the test reads the very records the
     * screen works with.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    /**
     * Registered before any work starts, so no early broadcast is missed.
     */
    private final List<Intent> heard = host.listen(CACHE + "broadcast.DOWNLOADING",
        CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.ERROR",
        CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
        CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE",
        "com.beldemex.jefactorymp3.FileDownloader.broadcast.PROGRESS");
    /**
     * The constructor fills it with (byte)(i * 31), so a shifted or truncated copy fails
     * assertArrayEquals.
     */
    private final byte[] song = new byte[100000];
    /**
     * Counted down once, either by a test or by stopServer; until then, /slow responses wait after
     * their first block.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    private final String base;

    public CacheTest() throws Exception
    {
        for (int i = 0; i < song.length; ++i)
            song[i] = (byte)(i * 31);

        // Port 0 lets the system pick a free loopback port, and a backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only .html paths are labelled as a web page; htmlAnswerIsRefused depends on this.
            exchange.getResponseHeaders().set("Content-Type",
                path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced up front, so the client sees a Content-Length of 100000
            // even while the body stalls.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                // The first 8192 bytes are flushed before any wait, so the download is visibly
                // under way before a /slow stall begins.
                out.write(song, 0, 8192);
                out.flush();
                // For /slow paths, the rest of the body waits for release for at most ten seconds,
                // so a held exchange still ends.
                if (path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(song, 8192, song.length - 8192);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the body is then closed shorter than the length it
                // announced.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // base ends in "/", so tests append a file name such as "song.mp3".
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer()
    {
        // Opens the latch before stopping, so a stalled handler returns rather than waiting out
        // its ten seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * Matches on the action's ending, "broadcast." plus the name, so "PROGRESS" counts the
     * FileDownloader action and "SAVED" counts the cache one.
     */
    private int count(String broadcast)
    {
        int n = 0;

        // Iterating a synchronized list needs its lock held while the receiver may still be adding
        // to it.
        synchronized (heard)
        {
            for (Intent intent : heard)
                n += intent.getAction().endsWith("broadcast." + broadcast) ? 1 : 0;
        }

        return n;
    }

    /**
     * True when any recorded broadcast, whatever its action, carries this uri in its FILE extra
     * and the status name in its STATUS extra.
     */
    private boolean heardStatus(String uri, CacheStatus status)
    {
        synchronized (heard)
        {
            for (Intent intent : heard)
                if (uri.equals(intent.getStringExtra(EXTRA + "FILE")) &&
                    status.name().equals(intent.getStringExtra(EXTRA + "STATUS")))
                    return true;
        }

        return false;
    }

    /** The screen, bound to the cache service, with the given remote tracks. */
    private ActivityController<Audio521798> launch(String... uris) throws Exception
    {
        // Every track is a url, and the uri also serves as its title and description.
        String[] types = new String[uris.length];

        java.util.Arrays.fill(types, "url");
        host.savePlaylist(uris, uris, uris, types);
        ActivityController<Audio521798> controller = host.launch();
        // The screen is ready once every track has a row and the service has switched to
        // audio_cache.dat, the file these tests read back.
        host.until(() -> rows(controller.get()).getChildCount() == uris.length &&
            "audio_cache.dat".equals(cache.currentFilename));

        return controller;
    }

    private void download(String uri)
    {
        // The intent is only queued here; the service sees it when Host.settle delivers it during
        // until.
        host.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app,
            AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    private File cacheFile(String name)
    {
        // getFileStreamPath resolves name inside the app's files directory, where the cache files
        // are kept.
        return host.app.getFileStreamPath(name);
    }

    @Test
    public void downloadKeepsTheFileAndSavesTheCache() throws Exception
    {
        String uri = base + "song.mp3";
        launch(uri);

        download(uri);
        // Waits for the single SAVED broadcast. The checks after it expect QUEUED to have been
        // reported, progress to have been seen, the record to be DOWNLOADED and persistent, and
        // the file to match song byte for byte.
        host.until(() -> count("SAVED") == 1);

        assertTrue(heardStatus(uri, CacheStatus.QUEUED));
        assertTrue(count("DOWNLOADING") >= 1 && count("PROGRESS") >= 1);
        assertEquals(1, count("DOWNLOADED"));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.persistent);
        // The downloaded file must lie inside the cache map's directory.
        assertTrue(item.filePath.startsWith(cache.cacheMap.getDirectory() + "/"));
        assertArrayEquals(song, Files.readAllBytes(new File(item.filePath).toPath()));
        // Reads the saved cache file itself, so this checks what is on disk and not the in-memory
        // map.
        assertEquals(item.filePath,
            AudioCacheMap.read(cacheFile("audio_cache.dat")).getPath(uri));

        // A second request for a cached uri is expected to be answered with ALREADY_IN_CACHE and
        // to leave the record READY.
        download(uri);
        host.until(() -> count("ALREADY_IN_CACHE") == 1);
        assertEquals(CacheStatus.READY, cache.getItem(uri).status);
        // No foreground notification may remain after either request.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenTheFileIsIn() throws Exception
    {
        Audio521798 activity = launch(base + "a.mp3", base + "b.mp3").get();

        // Acts as if the user picked row 1's menu item with group 11 and id 1; the test then waits
        // for b.mp3 to be downloaded and then played.
        activity.onContextItemSelected(contextMenu(activity, 1).add(11, 1, 0, "Download"));
        host.until(() -> count("DOWNLOADED") == 1);
        // Fetching the player through Host gives the instance that the play intent reaches.
        AudioService player = host.service(AudioService.class);
        host.until(player::isPlaying);

        assertEquals(base + "b.mp3", player.currentItem().uri);
        assertTrue(new File(cache.getFilePath(base + "b.mp3")).exists());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception
    {
        String uri = base + "page.html";
        launch(uri);

        download(uri);
        // Waits for at least two ERROR broadcasts, then checks that the record is ERROR and that
        // no file was kept.
        host.until(() -> count("ERROR") >= 2);

        assertEquals(CacheStatus.ERROR, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        String uri = base + "slow.mp3";
        Audio521798 activity = launch(uri).get();

        download(uri);
        // Cancel is picked only once DOWNLOADING has been heard, while the server is still holding
        // the body after its first block.
        host.until(() -> count("DOWNLOADING") == 1);
        activity.onContextItemSelected(contextMenu(activity, 0).add(13, 0, 0, "Cancel"));
        // Delivers the cancel before release lets the rest of the body arrive.
        host.settle();
        release.countDown();
        host.until(() -> cache.getItem(uri).status == CacheStatus.CANCELLED);

        String path = cache.getFilePath(uri);
        // Neither the finished file nor the .part file may be left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileInTheBackground() throws Exception
    {
        String uri = base + "song.mp3";
        launch(uri);
        download(uri);
        host.until(() -> count("SAVED") == 1);
        String path = cache.getFilePath(uri);

        // ACTION_DELETE with FROM_URI asks the service to remove the downloaded file of that uri.
        host.app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, host.app,
            AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.until(() -> count("DELETED") == 1);

        assertFalse(new File(path).exists());
        // The record stays tracked but goes back to READY and is no longer persistent.
        assertEquals(CacheStatus.READY, cache.getItem(uri).status);
        assertFalse(cache.getItem(uri).persistent);
    }

    @Test
    public void saveAndLoadKeepTheRecords() throws Exception
    {
        String uri = base + "song.mp3";
        launch(uri);
        // Records are set directly on the service, with a path that need not exist, so only the
        // save and load round trip is checked.
        cache.setStatus(uri, CacheStatus.DOWNLOADED);
        cache.setPersistent(uri, true);
        cache.cacheMap.setPath(uri, "/music/song.mp3");

        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app,
            AudioCacheService.class));
        host.until(() -> count("SAVED") == 1);
        // Changed after the save, so only a load from disk can bring the saved values back.
        cache.setStatus(uri, CacheStatus.ERROR);
        cache.setPersistent(uri, false);

        host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app,
            AudioCacheService.class));
        host.until(() -> count("LOADED") == 1);
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.persistent);
        assertEquals("/music/song.mp3", item.filePath);

        // Earlier ERROR broadcasts are counted first, so the wait below looks for exactly one new
        // one, caused by the missing file.
        int errors = count("ERROR");
        host.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app,
            AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, "missing.dat"));
        host.until(() -> count("ERROR") == errors + 1);
    }

    @Test
    public void bindingMergesTheScreensOwnCacheFile() throws Exception
    {
        // Two cache files as earlier runs would leave them: the shared one holding a.mp3, and the
        // screen's own holding b.mp3.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus(base + "a.mp3", CacheStatus.DOWNLOADED);
        shared.write(cacheFile("audio_cache.dat"));
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(base + "b.mp3", CacheStatus.CANCELLED);
        own.write(cacheFile("Audio521798_cache.dat"));

        launch(base + "a.mp3");
        // b.mp3 is not in the playlist, so its record can only come from the screen's own file.
        host.until(() -> cache.isTracked(base + "b.mp3"));

        assertEquals(CacheStatus.DOWNLOADED, cache.getItem(base + "a.mp3").status);
        assertEquals(CacheStatus.CANCELLED, cache.getItem(base + "b.mp3").status);
        // The screen's own file is expected to disappear once merged, after which isNotFound
        // reports it absent.
        host.until(() -> !cacheFile("Audio521798_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio521798_cache.dat"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception
    {
        String uri = base + "slow.mp3";
        launch(uri);
        download(uri);
        host.until(() -> count("DOWNLOADING") == 1);

        // Switches the service to another cache file while the download is held. After release,
        // the record is expected in audio_cache.dat, where the download began, and not in the
        // current map.
        cache.switchCache("other.dat", false);
        release.countDown();
        host.until(() -> count("DOWNLOADED") == 1 && cacheFile("audio_cache.dat").exists());

        AudioCacheMap saved = AudioCacheMap.read(cacheFile("audio_cache.dat"));
        assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.getItem(uri).persistent);
        assertTrue(new File(saved.getPath(uri)).exists());
        assertFalse(cache.isTracked(uri));
    }

    @Test
    public void screenSyncBringsTheRecordsInLine() throws Exception
    {
        // a.mp3 points at a real file, b.mp3 at a missing one, and c.mp3 is recorded as PLAYING
        // although nothing plays.
        File kept = new File(host.app.getFilesDir(), "kept.mp3");
        kept.createNewFile();
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus(base + "a.mp3", CacheStatus.DOWNLOADED);
        shared.setPath(base + "a.mp3", kept.getPath());
        shared.setStatus(base + "b.mp3", CacheStatus.DOWNLOADED);
        shared.setPath(base + "b.mp3", kept.getPath() + ".gone");
        shared.setStatus(base + "c.mp3", CacheStatus.PLAYING);
        shared.write(cacheFile("audio_cache.dat"));

        ActivityController<Audio521798> controller = launch(base + "a.mp3", base + "b.mp3",
            base + "c.mp3");
        host.until(() -> cache.isTracked(base + "c.mp3"));
        // Kept in an array so the anonymous observer can change it; the observer is registered
        // after launch, so only redraws from the restart count.
        final int[] redraws = { 0 };
        ((RecyclerView)controller.get().findViewById(R.id.recycler)).getAdapter()
            .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onChanged()
                {
                    ++redraws[0];
                }
            });

        // Runs a full stop and restart of the screen; the checks that follow expect c.mp3 to be
        // STOPPED, a.mp3 persistent, b.mp3 NONE, and at least one adapter change.
        controller.pause().stop().restart().start().resume();
        host.until(() -> cache.getItem(base + "c.mp3").status == CacheStatus.STOPPED);

        assertTrue(cache.getItem(base + "a.mp3").persistent);
        assertEquals(CacheStatus.NONE, cache.getItem(base + "b.mp3").status);
        host.until(() -> redraws[0] > 0);
    }

    @Test
    public void noConnectionQueuesNothing() throws Exception
    {
        String uri = base + "song.mp3";
        launch(uri);
        // With no active network, startDownload is expected to refuse at once, track nothing and
        // broadcast no DOWNLOADING.
        shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(null);

        assertFalse(cache.startDownload(uri, false, false, null));
        assertFalse(cache.isTracked(uri));
        // Settling first lets any intent started by the refused call run before the counts are
        // read.
        host.settle();
        assertEquals(0, count("DOWNLOADING"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
