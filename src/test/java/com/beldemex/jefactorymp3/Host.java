/*
 * A test builds one Host before anything else. Its constructor resets static state, fixes media
 * and storage behaviour, and registers binders of the service instances kept in services, so binds
 * and started intents reach the same objects the test inspects. Work then advances only through
 * settle, which idles the main looper and feeds queued start intents to their services. until
 * repeats settle around short sleeps so background threads can finish. listen records local
 * broadcasts, and savePlaylist writes the playlist file that the screen loads at launch.
 */
package com.beldemex.jefactorymp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Joins the app's real services to it as Android does, which Robolectric leaves to the caller: a
 * bind gets the real service's own onBind binder, and each started intent reaches the real
 * service's onStartCommand. Also stands in for the device: every track plays for two seconds
 * (ShadowMediaPlayer's media info) and external storage is mounted.
 */
public final class Host
{
    /**
     * Matches the duration that the media info provider gives every source.
     */
    public static final int TRACK_MILLIS = 2000;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class has one instance for the whole test.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    public Host()
    {
        // The app's singletons outlive a test in this JVM; each test starts as a new process.
        clear(LocalBroadcastManager.class, "mInstance", null);
        // Static fields are set back to their first values; a field that has been renamed fails at
        // once through clear's AssertionError.
        clear(AudioCacheService.class, "cacheMaps", null);
        clear(Audio521798_PlaylistManager.class, "currentPlaylist", null);
        clear(Audio521798_PlaylistManager.class, "working", null);
        clear(Audio521798_PlaylistManager.class, "pending", 0);
        // Every data source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
            source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The services are created here, before any test code runs, and binds with these intents
        // are answered with their own binders.
        bindable(AudioService.class, "com.beldemex.jefactorymp3.audio.action.START");
        bindable(AudioService.class, "com.beldemex.jefactorymp3.audio.action.PLAY");
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /**
     * Sets a static field, private or not, through reflection; the target is null because the
     * field is static.
     */
    private static void clear(Class<?> type, String field, Object value)
    {
        try
        {
            java.lang.reflect.Field f = type.getDeclaredField(field);

            f.setAccessible(true);
            f.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private void bindable(Class<? extends Service> type, String action)
    {
        // onBind runs once, here, and the binder it returns is handed back for every later bind
        // registered for this intent.
        Intent intent = new Intent(action, null, app, type);

        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, type), service(type).onBind(intent));
    }

    /** The one running instance of a service of the app, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type.getName());

        if (service == null)
        {
            // create() runs onCreate only; start intents arrive later through settle.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }

        return (T)service;
    }

    /**
     * Launches the playlist screen: created, started, resumed and visible, once the playlist
     * manager has loaded or expanded its list.
     */
    public ActivityController<Audio521798> launch()
    {
        ActivityController<Audio521798> controller =
            Robolectric.buildActivity(Audio521798.class).setup();

        // Settling first lets intents the screen started during setup reach their services before
        // waiting on the playlist manager.
        settle();
        until(() -> !Audio521798_PlaylistManager.isLoadingOrExpanding(app));

        return controller;
    }

    /** Runs the main thread and hands every started intent to its service, until all is quiet. */
    public void settle()
    {
        // Capped at 100 rounds, so services that keep starting intents cannot hang the test. Each
        // round runs all posted main-thread work and then delivers one intent.
        for (int i = 0; i < 100; ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();

            // getNextStartedService takes the intent off the queue, so no intent is delivered
            // twice.
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent == null)
                return;

            try
            {
                // The target service comes from the intent's explicit component.
                Class<? extends Service> type = Class.forName(
                    intent.getComponent().getClassName()).asSubclass(Service.class);

                // Called directly with flags 0 and startId i + 1, which numbers the deliveries
                // within this settle.
                service(type).onStartCommand(intent, 0, i + 1);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits up to ten seconds for background work to make condition hold, settling meanwhile. */
    public void until(BooleanSupplier condition)
    {
        // 500 rounds of at least 20 ms give the ten seconds. The condition is checked before each
        // round, so one that already holds costs nothing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i)
        {
            settle();

            try
            {
                // The sleep lets download and server threads make progress, and settling on both
                // sides of it runs whatever they posted meanwhile.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }

            settle();
        }

        // Checked once more, so work finished in the final round still counts.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Records the app's local broadcasts of the given actions. */
    public List<Intent> listen(String... actions)
    {
        // A synchronized list; readers hold its lock while iterating, as CacheTest does.
        final List<Intent> heard = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();

        for (String action : actions)
            filter.addAction(action);

        // A filter must contain every category an intent carries, so adding DEFAULT lets
        // broadcasts carrying that category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);

        return heard;
    }

    /** Leaves a saved playlist of the screen's key, as an earlier run would have. */
    public void savePlaylist(String[] files, String[] titles, String[] descriptions,
        String[] types) throws Exception
    {
        // Builds the playlist with the app's own expander, then writes the result of
        // Audio521798_PlaylistManager.toJson as UTF-8 to Audio521798_playlist.json in the files
        // directory.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);

        expander.key = "Audio521798/playlist_961420_683406_521798";
        expander.className = Audio521798.class.getName();
        expander.setTracks(files, titles, descriptions, types);
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(),
            "Audio521798_playlist.json").toPath(), Audio521798_PlaylistManager.toJson(
            expander.build()).toString().getBytes("UTF-8"));
    }
}
