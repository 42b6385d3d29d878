/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, seek,
 * shuffle and repeat controls and a per-track context menu. The activity binds to AudioService for
 * playback and to AudioCacheService for downloaded copies. The playlist is either built directly
 * from resource string arrays or loaded and expanded by Audio521798_PlaylistManager, which reports
 * back through local broadcasts handled by PlaylistManagerReceiver. Playback changes return
 * through AudioServiceReceiver broadcasts and a one-second progress poll. Shuffle and repeat
 * choices are stored in shared preferences and pushed to both the activity's playlist and the
 * service's playlist. onStart binds the services and registers the receivers, and onStop undoes
 * both, so every use of audioService or cacheService checks for null.
 */
package com.beldemex.jefactorymp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldemex.jefactorymp3.Playlist.AdvanceReason;
import com.beldemex.jefactorymp3.Playlist.PlaylistExpander;
import com.beldemex.jefactorymp3.Playlist.PlaylistType;
import com.beldemex.jefactorymp3.Playlist.RepeatMode;
import com.beldemex.jefactorymp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio521798 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set to true when a non-configuration instance is handed over, and cleared again in onPause.
     */
    private boolean retainingConfig;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Both are created in onCreate. Many methods call recyclerView.getAdapter() without a null
     * check, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * File name given to the playlist manager for SAVE and LOAD, and to createLoadIntent when a
     * download should later reload the playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio521798_playlist.json";
    /**
     * Keys of the extras that carry the resource IDs of the four parallel string arrays (files,
     * titles, descriptions, types) the manager expands into tracks.
     */
    private static final String PLAYLIST_FILES_RES_ID = "com.beldemex.jefactorymp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID = "com.beldemex.jefactorymp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.beldemex.jefactorymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.beldemex.jefactorymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.beldemex.jefactorymp3.PlaylistManager.extra.FILENAME";
    /**
     * True when Playlist.hasSavedPlaylist found a saved copy. onStop saves the playlist only while
     * it is true, and onRestart reloads or re-expands only while it is true. The value is kept
     * across rotation in the instance-state bundle.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * When true, the first moment both a playlist and a bound service exist, track 0 is started
     * (in onServiceConnected or refreshAdapter) and the flag is cleared.
     */
    private boolean pendingRefresh;
    /**
     * Compared with a live item's URI by hasNewHtml. An equal value makes the track-info dialog
     * show empty info instead of resolving metadata. It is saved and restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when a saved playlist
     * exists.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * applies it once refreshMenuItem is found, and the flag is saved in the bundle so the request
     * survives rotation.
     */
    private boolean refreshSpinning;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private AudioCacheManager cacheManager;
    /**
     * Background reconciliation of cache records, started on each cache-service connection and
     * cancelled in onStop.
     */
    private PlaylistCacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    private static boolean enabled = true;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either by onServiceConnected or by refreshAdapter, whichever first sees both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means no permission request is outstanding. It is set together with pendingSoundIndex,
     * which holds the playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundIndex = -1;
    /**
     * Root view of the track-info dialog (id 2). It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved on rotation and re-applied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track-info dialog. They are filled by populateTrackInfo and restored
     * from the bundle, so the dialog can be rebuilt after rotation without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. When it is non-null
     * in the saved bundle, onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataTask metadataTask;
    boolean showingTrackInfo;
    /**
     * Last text put on the title view. It is compared with R.string.no_track to decide whether
     * service updates may replace it, and it is saved in the bundle.
     */
    private String statusText;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Defaults until applyToolbarTheme computes colours from the toolbar theme or swatch.
     * normalColor marks active controls and accentColor marks inactive mode indicators.
     */
    private int normalColor = 0xdfffffff, accentColor = 0xdfffffff;
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Fills the track-info fields from an item and its resolved stream data. Artist, album and
     * year are set to empty strings, so onPrepareDialog hides those sections, and only the title,
     * stream status and description can appear.
     */
    private void populateTrackInfo(AudioItem item, ResolvedTrack info)
    {
        String status = "";

        // The result is compared by reference with what ResolvedTrack.empty() returns. That value,
        // like null, means nothing was resolved, and only the item's own title is used.
        if (info != null && info != ResolvedTrack.empty())
        {
            String separator = System.getProperty("line.separator");

            // With a stream name the title gets two line breaks and the name, e.g. title "Song"
            // and stream "Radio" become "Song", a blank line, then "Radio".
            if (info.streamName().length() > 0)
                trackTitle = item.title + separator + separator + info.streamName();
            else
                trackTitle = item.title;

            // Five lines joined by the platform line separator: online or offline (any non-zero
            // online flag counts as online), current listeners with the listener count, peak
            // listeners, maximum listeners and bitrate.
            status  = this.getString(info.online != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline)
                    + separator + this.getString(
                        R.string.metadata_current_listeners,
                        info.currentListeners, info.listenerCount)
                    + separator + this.getString(
                        R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + this.getString(R.string.metadata_max_listeners,
                        info.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackTitle = item.title;
        }

        // Empty when nothing was resolved, which hides the stream-status section of the dialog.
        trackShoutcast = status;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by the metadata task handlers with the lookup result. pendingItem and metadataTask
     * are cleared first, so a save taken from now on no longer marks a lookup as running. The
     * dialog work is posted to handler, which was created with the activity, so it runs on that
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack info)
    {
        pendingItem = null;
        metadataTask = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Discards the progress dialog instead of only hiding it, so the next
                    // showDialog(3) builds it and starts a fresh lookup.
                    removeDialog(3);

                    populateTrackInfo(item, info);

                    // A newly shown dialog starts at the top. Only a dialog restored after
                    // rotation reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog case 2 reads the fields just filled, so populateTrackInfo
                    // must run before this call.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Brings the cache service's record for each playlist item in line with the files on disk and
     * with the player. It runs off the main thread and returns whether any record changed. The
     * activity field must be set before execute(), as onServiceConnected of cacheConnection does.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio521798 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * There are two passes. With a bound audio service the pass also starts queued downloads
         * and mirrors the playback status of the current track. Without one the pass only fixes
         * persistent and downloaded flags against the files.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Storage counts as readable when mounted either read-write or read-only.
                // Otherwise every cached file is treated as missing, which demotes persistent
                // entries and resets downloaded ones.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable =
                    Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean downloadAllowed =
                    ConnectivityChecker.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // isCurrent is true when the service is on this playlist. Only then is the
                    // service's current item used; otherwise a placeholder from AudioItem.empty()
                    // stands in, so no item is treated as the current track.
                    boolean isCurrent = activity.playlist.matches(
                        activity.audioService.currentPlaylist());

                    AudioItem current = isCurrent ?
                        activity.audioService.currentItem() :
                        AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (this.isCancelled()) break;

                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            // Tracks are compared by AudioItem.keyOf of their URIs, ignoring case.
                            // A null URI on either side gives false.
                            boolean sameTrack =
                                current != null && item.uri != null &&
                                    current.uri != null &&
                                AudioItem.keyOf(item.uri).equalsIgnoreCase(
                                    AudioItem.keyOf(current.uri));

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem ci =
                                    activity.cacheService.getItem(uri);

                                // A persistent record whose file is gone is demoted to
                                // non-persistent.
                                if (ci.persistent)
                                {
                                    boolean fileExists =
                                        externalStorageAvailable &&
                                            isCachedOnDisk(activity,
                                                ci.filePath);

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setPersistent(
                                            uri, false);

                                        changed = true;
                                    }
                                }
                                else if (ci.status ==
                                    CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A downloaded, non-persistent record becomes persistent when
                                    // its file exists and is reset to NONE when it does not.
                                    // Either outcome counts as a change.
                                    boolean fileExists =
                                        externalStorageAvailable &&
                                            isCachedOnDisk(activity,
                                                ci.filePath);

                                    if (fileExists)
                                    {
                                        activity.cacheService.setPersistent(
                                            uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                // Status is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheStatus status = ci.status;

                                // Queued records start downloading only when ConnectivityChecker
                                // allows it, and only for cacheable, non-live items.
                                if (downloadAllowed &&
                                    status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() &&
                                        !item.source.isLive())
                                    {
                                        activity.cacheService.downloadFile(
                                            item.uri);
                                    }
                                }
                                else if (status ==
                                        CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is marked STOPPED.
                                    if (!isCurrent || !sameTrack)
                                    {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // For the current track the cache status follows the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other player
                            // state the continue skips the update.
                            if (isCurrent && sameTrack)
                            {
                                CacheItem.CacheStatus playbackStatus;

                                if (activity.audioService.isPlaying())
                                {
                                    playbackStatus =
                                        activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING :
                                            CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                activity.cacheService.setStatus(uri,
                                    playbackStatus);

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // The pass without an audio service repeats only the persistence checks. It
                    // neither starts downloads nor touches playback statuses.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (this.isCancelled()) break;

                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem ci =
                                    activity.cacheService.getItem(uri);

                                // A persistent record whose file still exists needs nothing and is
                                // skipped without marking a change.
                                if (ci.persistent)
                                {
                                    boolean fileExists =
                                        externalStorageAvailable &&
                                            isCachedOnDisk(activity,
                                                ci.filePath);

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setPersistent(
                                            uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    // Non-persistent records that are not DOWNLOADED are left as
                                    // they are.
                                    if (ci.status !=
                                        CacheItem.CacheStatus.DOWNLOADED)
                                        continue;

                                    boolean fileExists =
                                        externalStorageAvailable &&
                                            isCachedOnDisk(activity,
                                                ci.filePath);

                                    if (fileExists)
                                    {
                                        activity.cacheService.setPersistent(
                                            uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.NONE);
                                    }
                                }

                                // Reached only after a demotion, a promotion or a reset to NONE,
                                // so every record that gets here changed.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The value is the Boolean returned by doInBackground. The list is redrawn only when a
            // record changed and the RecyclerView still exists.
            boolean listChanged = (Boolean)result;

            if (!this.isCancelled() && listChanged &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. LOADED and EXPANDED adopt the manager's
     * static current playlist, NOT_LOADED falls back to expansion, and an ERROR stops the spinner
     * when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean wasAudioServicePlaying;
            Playlist backup;
            RepeatMode repeat;
            ShuffleMode shuffle;

            if ("com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action))
            {
                // Computed against the playlist being replaced. The service takes the new list
                // only if it had none or was on this playlist, so a playlist from elsewhere that
                // the service holds is left alone.
                wasAudioServicePlaying =
                    audioService != null && (audioService.currentPlaylist() == null ||
                    audioService.currentPlaylist().matches(playlist));

                // The stored preferences override whatever shuffle and repeat modes the loaded
                // playlist carried.
                repeat = Audio521798.this.getRepeatModePref();
                shuffle = Audio521798.this.getShuffleModePref();

                backup = Audio521798_PlaylistManager.getCurrentPlaylist();

                if (backup != null)
                {
                    playlist = backup;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist carries the playing track's position over to the new
                    // list before the service receives it.
                    syncServicePlaylist(Audio521798.this, playlist);

                    Audio521798.this.refreshAdapter();
                    Audio521798.this.updateModeIndicators();
                    // A loaded list is saved back here. The expanded branch below does not save,
                    // because expandPlaylist asked the manager to save after expanding.
                    Audio521798.this.savePlaylist();
                    if (wasAudioServicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the time display blinks.
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.playerState() ==
                        AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action))
            {
                // The saved copy could not be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action))
            {
                wasAudioServicePlaying =
                    audioService != null && (audioService.currentPlaylist() == null ||
                    audioService.currentPlaylist().matches(playlist));

                repeat = Audio521798.this.getRepeatModePref();
                shuffle = Audio521798.this.getShuffleModePref();

                backup = Audio521798_PlaylistManager.getCurrentPlaylist();

                if (backup != null)
                {
                    playlist = backup;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio521798.this, playlist);

                    Audio521798.this.refreshAdapter();
                    Audio521798.this.updateModeIndicators();
                    if (wasAudioServicePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if (
                "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_SAVED".
                equals(action))
            {
            }
            else if ("com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.ERROR".
                equals(action))
            {
                // The extra holds a PlaylistStatus name. valueOf throws IllegalArgumentException
                // for a name it does not know.
                String statusString =
                    intent.getStringExtra(
                        "com.beldemex.jefactorymp3.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            Audio521798.this.stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binding to AudioService. On connect the UI is refreshed, the service and activity end up
     * sharing one playlist where possible, and any pending auto-play is started.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef gives the service. The code after
            // this checks audioService for null before using it.
            audioService =
                (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            Audio521798.this.refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying() &&
                audioService.playerState() ==
                AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // If the service has no playlist, it receives this one without auto-start. If it
            // already holds a matching playlist, the activity takes the service's instance
            // instead, so both share the current index and shuffle order, and the adapter is
            // pointed at it.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.currentPlaylist();

                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(serviceList))
                {
                    playlist = serviceList;

                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // autoPlayTrack wins over pendingRefresh, and both are cleared, so at most one
                // track starts here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            Audio521798.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. The service is switched to the shared cache file, any
     * activity-specific cache file is merged into it, and a PlaylistCacheSyncTask is started.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService =
                (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            String sharedName = "audio_cache.dat";

            if (sharedName.length() > 0)
            {
                // When the service already has a cache map under another name, that file is saved
                // before switching. If it had no name, or no map was loaded, the switch happens
                // without saving. The second argument is true only when the name was missing or
                // empty.
                if (cacheService.cacheMap != null)
                {
                    if (!sharedName.equals(cacheService.currentFilename))
                    {
                        if (cacheService.currentFilename == null ||
                            cacheService.currentFilename.length() <= 0)
                        {
                            cacheService.switchCache(sharedName, true);
                        }
                        else
                        {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.switchCache(sharedName, false);
                        }
                    }
                }
                else
                {
                    cacheService.switchCache(sharedName, false);
                }
            }

            String ownName = "Audio521798_cache.dat";

            // The activity's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE
            // only when the service does not report it missing and it is not already the current
            // file.
            if (ownName.length() > 0 &&
                !AudioCacheService.isNotFound(cacheService, ownName) &&
                !ownName.equals(cacheService.currentFilename))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.beldemex.jefactorymp3.extra.FILENAME",
                    ownName);
                intent.putExtra("com.beldemex.jefactorymp3.extra.MERGE_AND_DELETE",
                    true);
                cacheService.startService(intent);
            }

            // A new task is started on every connection. onStop cancels it.
            cacheTask = new PlaylistCacheSyncTask();
            cacheTask.activity = Audio521798.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheManager = null;
        }
    };



    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional confirmation toast.
     */
    private void setShuffleMode(ShuffleMode mode, String confirmation)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Choosing SHUFFLE makes a new shuffled order each time it is chosen.
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList;

        if (audioService != null)
            serviceList = audioService.currentPlaylist();
        else
            serviceList = null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                boolean shuffledDuplicated = false;

                // The service list copies the activity's shuffled order so both show the same
                // sequence. This happens when the service list has no items or has as many items
                // as the activity's shuffled list. Example: 10 shuffled items and 10 service items
                // are copied; 10 against 12 makes the service list shuffle itself instead.
                if (playlist != null &&
                    playlist.shuffledItems != null &&
                    (serviceList.items == null ||
                        serviceList.items.size() == 0 ||
                    playlist.shuffledItems.size() ==
                        serviceList.items.size()))
                {
                    serviceList.shuffledItems = new ArrayList<AudioItem>(
                        playlist.shuffledItems);
                    shuffledDuplicated = true;
                }

                if (!shuffledDuplicated)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit() writes synchronously, so an immediate getShuffleModePref() sees the new
                // value.
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0)
            showToast(confirmation);
    }

    /**
     * SHUFFLE paints the icon with normalColor. SEQUENTIAL and any other mode reset the icon and
     * use accentColor, so an inactive shuffle looks different from an active one.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = this.findViewById(
            R.id.indicator_shuffle);

        if (indicatorView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicatorView.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorView.setColorFilter(normalColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicatorView.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in accentColor. ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS switches back to the plain icon; both are drawn in normalColor. Each case
     * sets its own drawable, so moving between modes always replaces the icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicatorView = this.findViewById(
            R.id.indicator_repeat);

        if (indicatorView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorView.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    indicatorView.setColorFilter(normalColor,
                        PorterDuff.Mode.SRC_IN);
                    break;


                case ALL_TRACKS:
                    indicatorView.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorView.setColorFilter(
                        ThemeUtil.resolveColor(this, R.attr.colorPrimary));

                    indicatorView.setColorFilter(normalColor,
                        PorterDuff.Mode.SRC_IN);
                    break;


                default:
                    indicatorView.setImageDrawable(this.getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorView.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist. It updates the
     * indicator, stores the mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String confirmation)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0)
            showToast(confirmation);
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound. If storage
     * permission is already granted, the sound is set immediately and the pending state is
     * cleared. Otherwise the code and index are kept until onRequestPermissionsResult, or until
     * the rationale dialog is declined or cancelled.
     */
    private void ensureStoragePermission(int requestCode, int soundIndex)
    {
        pendingRequestCode = requestCode;
        pendingSoundIndex = soundIndex;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Android reports that a rationale should be shown when the user has denied the
            // permission before. A confirm dialog explains it before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio521798.this,
                                        new String[] { android.Manifest.permission.
                                            WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingSoundIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(
                    Audio521798.this,
                    new String[] { android.Manifest.permission.
                        WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Codes other than 1 to 3 do nothing, but the pending state is still cleared.
            switch(requestCode)
            {
                case 1:
                    this.setAsSound(soundIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setAsSound(soundIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setAsSound(soundIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant
     * passed as which. Back or a touch outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener handler,
        DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(
                this)
            .setMessage(
                message)
            .setPositiveButton(android.R.string.ok,
                handler);

        builder.setNegativeButton(android.R.string.cancel, handler);

        AlertDialog dialog = builder.setOnCancelListener(cancelHandler).create();

        dialog.show();
    }

    /**
     * The pause button shows only when play was requested and the service is on this playlist;
     * otherwise the play button shows. Exactly one of the two is visible. Both views are looked up
     * once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlayRequested)
    {
        isPlayRequested = isPlayRequested && isPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlayRequested)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlayRequested)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null input counts as new.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not change system settings. If the user agrees,
     * the system write-settings screen opens with request code 50, and onActivityResult continues
     * to the storage step with the remembered code and index.
     */
    private void requestWriteSettingsPermission(int requestCode,
        int soundIndex)
    {
        pendingRequestCode = requestCode;
        pendingSoundIndex = soundIndex;

        this.showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen directly on this app's
                            // entry.
                            intent.setData(Uri.parse(
                                "package:com.beldemex.jefactorymp3"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingSoundIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingSoundIndex = -1;
                }
            });
    }

    /**
     * Hands a playlist to the service and first carries over the position of the track the service
     * is playing. If the service already holds a different list that does not match this one,
     * nothing is changed.
     */
    private static void syncServicePlaylist(Audio521798 act, Playlist list)
    {
        if (act.audioService == null)
            return;

        if (list != null)
        {
            Playlist serviceList = act.audioService.currentPlaylist();

            if (serviceList != null)
            {
                Playlist.prepare();

                Playlist current = act.playlist;
                boolean same = true;

                // When the activity's playlist is the very object the service holds, same stays
                // true and no search is done. instanceof is false only for null, so a null
                // activity playlist counts as different.
                if (current != serviceList)
                {
                    // field-by-field comparison of the service's playlist with the activity's
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtil.equal(serviceList.key, current.key) ||
                            !ObjectUtil.equal(serviceList.playlistId, current.playlistId) ||
                            !ObjectUtil.equal(serviceList.className, current.className) ||
                            !ObjectUtil.equal(serviceList.audioFolder, current.audioFolder) ||
                            !ObjectUtil.equal(serviceList.shuffleMode, current.shuffleMode) ||
                            !ObjectUtil.equal(serviceList.type, current.type) ||
                            !ObjectUtil.equal(serviceList.repeatMode, current.repeatMode) ||
                            !ObjectUtil.equal(serviceList.expandState, current.expandState) ||
                            !ObjectUtil.equal(serviceList.items, current.items) ||
                            !ObjectUtil.equal(serviceList.shuffledItems, current.shuffledItems))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // A non-matching service list is left in place, and setPlaylist is skipped by
                    // returning here.
                    if (!serviceList.matches(list))
                        return;

                    // The service list's own index is kept when it points at the item the service
                    // is playing. Otherwise the new list is searched, first with equals and then
                    // by URI ignoring case. Example: the service plays "a.mp3" and the list is
                    // [b.mp3, A.MP3] with equals failing; the URI pass returns index 1.
                    int trackIndex = serviceList.currentIndex();

                    if (trackIndex == -1 || !AudioItem.sameTrack(
                        serviceList.itemAt(trackIndex),
                        act.audioService.currentItem()))
                    {
                        AudioItem currentItem =
                            act.audioService.currentItem();

                        trackIndex = -1;

                        if (currentItem != null)
                        {
                            if (list.items != null)
                            {
                                for (int i = 0, j = list.items.size();
                                    i < j; ++i)
                                {
                                    if (currentItem.equals(list.items.get(i)))
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (trackIndex == -1)
                            {
                                String uri = currentItem.uri;

                                if (list.items != null && uri != null)
                                {
                                    for (int i = 0, j = list.items.size();
                                        i < j; ++i)
                                    {
                                        if (uri.equalsIgnoreCase(
                                            list.items.get(i).uri))
                                        {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that stays -1, or one out of range, leaves the list's current index
                    // unchanged.
                    if (list.isValidIndex(trackIndex))
                        list.setCurrentIndex(trackIndex);
                }

                // The list records the service's player state, which savePlaybackState later
                // stores by name.
                list.playerState = act.audioService.playerState();
            }

            // Every setPlaylist call in this class is followed by trackIndex = 0.
            act.audioService.setPlaylist(list);
            act.audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text shown instead of
     * queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no swatch colour. normalColor then becomes the contrast colour of
     * the toolbar theme, or keeps its old value if the theme attribute does not resolve.
     * accentColor is the theme blended with normalColor, or normalColor itself. Transport buttons,
     * title and times take normalColor, and the mode indicators take accentColor until their
     * update methods recolour them.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeResId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeResId != 0)
                normalColor = ThemeUtil.contrastColor(ThemeUtil.themeOf(this, themeResId));
        }
        else
        {
            normalColor = toolbarColor;
        }

        accentColor = normalColor;

        int themeResId = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0)
            accentColor = ThemeUtil.blend(ThemeUtil.themeOf(this, themeResId), normalColor);

        ImageView v;

        v = this.findViewById(R.id.play);

        if (v != null)
        {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        v = this.findViewById(R.id.pause);

        if (v != null)
        {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(normalColor);
        }

        TextView currentTimeView = this.findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(normalColor);
        }

        v = this.findViewById(R.id.prev);

        if (v != null)
        {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        v = this.findViewById(R.id.next);

        if (v != null)
        {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        v = this.findViewById(R.id.indicator_shuffle);

        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = this.findViewById(R.id.indicator_repeat);

        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = this.findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * soundIndex is a playlist position. Writable external storage (MEDIA_MOUNTED) is required.
     * Live streams are refused, and so are ringtones on devices without a phone radio.
     * SetRingtoneService does the actual work.
     */
    private void setAsSound(int soundIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An index outside the playlist gives null, which leads to the "could not get
                // selected item" toast below.
                AudioItem item = playlist.isValidIndex(soundIndex) ?
                    playlist.itemAt(soundIndex) : null;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist's audio folder and the ringtone type travel as
                        // extras. The service sets the sound and reports through the
                        // SetRingtoneService broadcasts that SetRingtoneReceiver listens for.
                        Intent service = new Intent(this,
                            SetRingtoneService.class);

                        service.putExtra(
                            "com.beldemex.jefactorymp3.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra(
                            "com.beldemex.jefactorymp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                        service.putExtra(
                            "com.beldemex.jefactorymp3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(service);
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIdx the current index and starts playback at it through the service. The item is
     * looked up through the adapter's playlist, so an index the adapter cannot resolve returns
     * without playing. Nothing is started while audioService is null.
     */
    private void playTrack(int trackIdx)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIdx);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null && adapter.playlist != null ?
            adapter.playlist.itemAt(trackIdx) : null;

        if (item == null)
            return;


        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            // The play action carries the track index as an extra, and the service is started so
            // it keeps running after the activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            intent.putExtra("com.beldemex.jefactorymp3.extra.TRACK_INDEX", trackIdx);

            startService(intent);

            // Dropping the cached title view makes the next refreshPlaybackUi replace the title
            // with the service's current title, because a null titleView satisfies its condition.
            titleView = null;

            // If the service is not yet bound, binding with the same intent leads to
            // onServiceConnected, which refreshes the UI. If it is bound, the UI is refreshed at
            // once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                Audio521798.this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventKey()
    {
        return "audio_event";
    }

    /**
     * Gives the display name of a ringtone type for messages. Every caller in this class passes
     * one of the three RingtoneManager types, so the exception is not reached from here.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        String typeLabel;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    /**
     * statusText is kept even when the title view cannot be found, so the text still reaches the
     * bundle and the later comparisons.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (this.titleView == null)
            this.titleView = findViewById(R.id.track_title);

        if (this.titleView != null)
        {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The manager's current playlist is set first, with no tracks, to carry the key,
     * modes and class name. The spinner starts here and stops when PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio521798_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);

        // Same key as the playlist onCreate builds from resources.
        expander.key = "Audio521798/playlist_961420_683406_521798";
        expander.type = PlaylistType.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModePref();
        expander.repeatMode = this.getRepeatModePref();
        expander.className = this.getClass().getName();

        Audio521798_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(PLAYLIST_FILES_RES_ID,
            R.array.Audio521798_track_files);

        intent.putExtra(PLAYLIST_TITLES_RES_ID,
            R.array.Audio521798_track_titles);

        intent.putExtra(
            PLAYLIST_DESCRIPTIONS_RES_ID,
            R.array.Audio521798_track_descriptions);

        intent.putExtra(PLAYLIST_TRACK_TYPES_RES_ID,
            R.array.Audio521798_track_types);

        intent.putExtra(
            PLAYLIST_FILENAME_EXTRA,
            Audio521798.PLAYLIST_FILENAME);

        intent.putExtra("com.beldemex.jefactorymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * saved row. It also consumes autoPlayTrack or pendingRefresh when the service is bound.
     * Playback starts only if the service is preparing, or paused on a different playlist; either
     * way the request is cleared. Example: AutoPlayTrack 3 while the service is paused on another
     * list plays track 3.
     */
    private void refreshAdapter()
    {
        PlaylistAdapter adapter;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences(MODE_PRIVATE) is the activity's own file, separate from getPrefs.
        // savePlaybackState writes listIndex there.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean wantAudioServiceToPlay = playlist.matches(
                    audioService.currentPlaylist());

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !wantAudioServiceToPlay))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingRefresh = false;
            }
            else if (pendingRefresh)
            {
                boolean wantAudioServiceToPlay = playlist.matches(
                    audioService.currentPlaylist());

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !wantAudioServiceToPlay))
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, read back by the two
     * preference getters.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.beldemex.jefactorymp3.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf throws on an unknown
     * stored name and never returns null, so the fallback chain runs only if getPrefs returned
     * null.
     */
    private RepeatMode getRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();

        RepeatMode mode = null;

        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.repeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatModePref: the stored PLAYLIST_MODE, with SEQUENTIAL as the default.
     * The fallbacks run only when getPrefs returned null.
     */
    private ShuffleMode getShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();

        ShuffleMode mode = null;

        if (prefs != null)
        {
            mode = ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.shuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the list position in the activity's own preferences, together with the playlist's
     * player state name and current index. refreshAdapter scrolls back to listIndex. Nothing is
     * written while layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION is returned when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                            playlist.playerState.name());

                        editor.putInt("currentTrack",
                            playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's current playlist matches this one, whatever the player state. Paused
     * and stopped count as well.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.currentPlaylist());
    }

    /**
     * Before API 23 (M) apps cannot be denied this ability at run time, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
     * devices without a phone radio, gives false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telMgr =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telMgr == null || telMgr.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar. Without a menu item the request
     * is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void resetProgressDisplay()
    {
        if (this.seekBar == null)
        {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Clearing the action view brings back the item's normal icon. The remembered request is
     * dropped even when no menu exists.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        refreshSpinning = false;
    }

    /**
     * Redraws the seek bar, time labels, title and buttons from the service. The seek bar is
     * looked up again on each call because onStop drops the cached reference. When the service is
     * not on this playlist, everything is reset to an empty "no track" state.
     */
    private void refreshPlaybackUi()
    {
        this.seekBar = this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    this.seekBar.setMax(audioService.duration());

                    // The service's title replaces the current text only when no title view is
                    // cached, no text was set, or the placeholder is showing. Text from
                    // NOW_PLAYING broadcasts stays otherwise.
                    if (titleView == null ||
                        statusText == null || statusText.equals(
                        getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.currentTitle());
                    }

                    int time = audioService.position();
                    String timeText;

                    // A position of -1 means none is known and shows as 0:00 with the bar at zero.
                    // Duration is handled the same way below.
                    if (time != -1)
                    {
                        this.seekBar.setProgress(time);
                        timeText = TimeFormat.format(time);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    time = audioService.duration();

                    if (time != -1)
                    {
                        timeText = TimeFormat.format(time);
                    }
                    else
                    {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        // The one-second poll starts only while playing. progressUpdater reposts
                        // itself until playback stops.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags seek, and only while
                // the service is on this playlist, but the time label follows the drag in every
                // case.
                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlaylistPlaying())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(
                                    TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopProgressUpdates();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves its static current playlist, so that is set before the SAVE intent starts
     * it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.action.SAVE", null, this,
            Audio521798_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);

        Audio521798_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is in milliseconds, as the extra's name MAX_AGE_MILLISECS says. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS) or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
            "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.action.LOAD", null, this,
            Audio521798_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("com.beldemex.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        // The answer comes back to PlaylistManagerReceiver: PLAYLIST_LOADED is adopted, and
        // PLAYLIST_NOT_LOADED starts expandPlaylist.
        startService(intent);
    }

    /**
     * Moves the seek bar and time label each second and reposts itself while the service is
     * playing. It stops when playback stops or when audioService or seekBar is null, as after
     * onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int time = audioService.position();
                String timeText;

                if (time != -1)
                {
                    seekBar.setProgress(time);
                    timeText = TimeFormat.format(time);
                }
                else
                {
                    seekBar.setProgress(time);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Follows AudioService broadcasts, but only while the service is on this playlist. Otherwise
     * it returns at once so another playlist's events do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!Audio521798.this.isPlaylistPlaying())
                return;

            if ("com.beldemex.jefactorymp3.broadcast.STATE_CHANGED".
                equals(action))
            {
                String stateName =
                    intent.getStringExtra("com.beldemex.jefactorymp3.extra.STATE");

                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title, shows the pause button, stops any pause blink
                    // and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.currentTitle());

                        updatePlayPauseButtons(true);

                        stopProgressUpdates();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reloads duration and position and starts the poll.
                    // stopProgressUpdates ends a blink left over from Paused and makes the time
                    // visible again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;

                    // Paused keeps the position shown and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();

                        // A real title is blanked on Stopped. The "no track" placeholder is left
                        // as it is.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                }

                // The rows are redrawn after every state change so per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.beldemex.jefactorymp3.broadcast.POSITION_CHANGED".
                equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra moves the bar to 0.
                    int position = intent.getIntExtra(
                        "com.beldemex.jefactorymp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.beldemex.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".
                equals(action))
            {
                String message =
                    intent.getStringExtra(
                        "com.beldemex.jefactorymp3.extra.NOW_PLAYING_TEXT");

                // An empty message shows the placeholder. A non-empty message is blanked while the
                // player is stopped and a real title is showing. Example: a stopped player with
                // "Song" on screen that receives "Song B" shows "".
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.playerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }

                setTrackTitleText(message);
            }
            else if (!"com.beldemex.jefactorymp3.broadcast.TRACK_CHANGED".
                equals(action))
            {
                if ("com.beldemex.jefactorymp3.broadcast.ERROR".
                    equals(action))
                {
                    String message =
                        intent.getStringExtra(
                            "com.beldemex.jefactorymp3.extra.ERROR_MESSAGE");

                    if (message != null)
                        setTrackTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.beldemex.jefactorymp3.SetRingtoneService.RINGTONE_SET".
                equals(action))
            {
                "com.beldemex.jefactorymp3.SetRingtoneService.ERROR".
                    equals(action);
            }
        }
    }

    /**
     * filePath is the cache entry's stored path. With no service, or a null or empty path, the
     * file counts as not on disk.
     */
    private static boolean isCachedOnDisk(Audio521798 activity, String filePath)
    {
        return activity.cacheService != null && filePath != null &&
            filePath.length() > 0 &&
                (new File(filePath)).exists();
    }

    /**
     * Created when the activity is constructed, on its thread. Runnables posted here run there,
     * which is what showTrackInfo and the dialog removals need.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    /**
     * Index of this class in R.array.activity_000_classes, found in onCreate. It is used to name
     * the app in share text when no track text exists.
     */
    int activityClassIndex = -1;
    /**
     * serviceBound becomes true on connection. bindRequested becomes true as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flips on each blink tick to alternate the time view between visible and invisible.
     */
    private boolean progressToggle = false;
    /**
     * Flags that decide which context-menu actions are offered and carried out.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible =
        true;

    /**
     * Drives the pause blink by toggling the current-time view on each tick. startBlinking and
     * stopProgressUpdates post and remove its tick on its handler.
     */
    private BlinkController blinkTask = new BlinkController(
        new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio521798.this.currentTimeView != null)
            {
                Audio521798.this.currentTimeView.setVisibility(
                    Audio521798.this.progressToggle ?
                        View.VISIBLE :
                        View.INVISIBLE);

                Audio521798.this.progressToggle =
                    !Audio521798.this.progressToggle;
            }
        }
    });

    /**
     * The running flag keeps repeated Paused broadcasts from stacking extra ticks.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            if (!blinkTask.running)
            {
                blinkTask.handler.postDelayed(blinkTask.tick, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    private static AndromoActivity.ParentChecker parentHelper =
        new AndromoActivity.ParentChecker();

    /**
     * Stops the pause blink and leaves the time view visible, so it cannot stay hidden after a
     * blinkTask. Seek-bar polling is not affected here.
     */
    private void stopProgressUpdates()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.handler.removeCallbacks(blinkTask.tick);
            blinkTask.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The indicators follow the stored preferences, not the fields of the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;

        this.playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item ID is the playlist position and its group ID selects the action, and
     * onContextItemSelected reads both back. Menu.FIRST is 1, so the groups are 1 to 4 and 6. The
     * ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.itemAt(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(Menu.FIRST + 5, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(Menu.FIRST, position, 0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(Menu.FIRST + 1, position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(Menu.FIRST + 2, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(Menu.FIRST + 3, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio521798_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If settings may now be
     * written, the remembered request continues to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSoundIndex != -1)
                {
                    Audio521798.this.ensureStoragePermission(pendingRequestCode,
                        pendingSoundIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item ID carries the playlist position. Groups 1 to 4 and 6 come from
     * onCreateContextMenu, and numeric groups 11 to 19 cover playback and cache actions. Most
     * cases return true directly; only a started download-and-play (11) and play (14, 15) break
     * out to the analytics calls below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case Menu.FIRST + 5:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;

                            // showDialog(3) shows the progress dialog, and its onPrepareDialog
                            // starts the metadata lookup for pendingItem.
                            showDialog(3);
                        }
                    }
                    return true;

                case Menu.FIRST:
                    if (ringtoneAllowed)
                    {
                        // Setting a system sound needs both abilities: system settings are checked
                        // first, then storage permission. Codes 1, 2 and 3 match the switch in
                        // ensureStoragePermission.
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    return true;

                case Menu.FIRST + 1:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    return true;

                case Menu.FIRST + 2:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    return true;

                case Menu.FIRST + 3:
                    if (shareAllowed)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.itemAt(position);

                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(
                                    audioItem);

                                if (text.length() == 0)
                                {
                                    String appName = ActivityNames.getName(this,
                                        activityClassIndex);

                                    text = this.getString(R.string.listening_to,
                                        appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    return true;

                // Downloads the track and then plays it. The PendingIntent given to the cache
                // service starts AudioService with the position, playlist id, manager action
                // prefix, optional title and a second PendingIntent that reloads the saved
                // playlist. Only cacheable, non-live items qualify.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);

                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLive())
                        {
                            int flags = 0;
                            Intent i, ii;
                            PendingIntent pi;

                            // Android ignores extras when matching PendingIntents, so fresh
                            // request codes from RequestCodes.next() keep each one apart from
                            // earlier ones for the same intent.
                            int reqCode = RequestCodes.next();

                            String title = audioItem.title;

                            i = new Intent("com.beldemex.jefactorymp3.audio.action.PLAY",
                                null, this, AudioService.class);

                            i.putExtra("com.beldemex.jefactorymp3.extra.TRACK_INDEX",
                                position);

                            i.putExtra("com.beldemex.jefactorymp3.extra.PLAYER_TYPE",
                                0);

                            i.putExtra("com.beldemex.jefactorymp3.extra.PLAYLIST_ID",
                                playlist.playlistId);

                            i.putExtra("com.beldemex.jefactorymp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio521798_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                i.putExtra("com.beldemex.jefactorymp3.extra.TITLE",
                                    title);
                            }

                            ii = Audio521798_PlaylistManager.
                                createLoadIntent(this, PLAYLIST_FILENAME);

                            i.putExtra("com.beldemex.jefactorymp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    RequestCodes.next(), ii, flags));

                            pi = PendingIntent.getService(this, reqCode,
                                i, flags);

                            if (pi != null)
                            {
                                // With a bound cache service the download starts directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY and the PendingIntent
                                // goes to the service.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri,
                                        false, true, pi);
                                }
                                else
                                {
                                    ii = new Intent(
                                        "com.beldemex.jefactorymp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                    ii.putExtra(
                                        "com.beldemex.jefactorymp3.extra.FROM_URI",
                                        audioItem.uri);

                                    ii.putExtra(
                                        "com.beldemex.jefactorymp3.extra.AUTOPLAY", true);

                                    ii.putExtra(
                                        "com.beldemex.jefactorymp3.extra.AUTOPLAY_INTENT",
                                        pi);

                                    startService(ii);
                                }

                                break;
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    return true;

                // Downloads without playing, either directly through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);

                        if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLive())
                        {
                            if (cacheService !=
                                null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent service = new Intent(
                                    "com.beldemex.jefactorymp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                service.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI",
                                    audioItem.uri);

                                service.putExtra("com.beldemex.jefactorymp3.extra.AUTOPLAY", false);

                                startService(service);
                            }
                        }
                    }

                    return true;

                case 13:
                    // cancel a download that is queued or running
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (cacheService.cacheMap != null && uri != null &&
                                uri.length() > 0)
                            {
                                CacheItem.CacheStatus status =
                                    cacheService.cacheMap.getStatus(uri);

                                // Only queued or running downloads are cancelled. The cancel
                                // intent names the URI, the current time and the cache file in
                                // use.
                                if (status == CacheItem.CacheStatus.QUEUED ||
                                    status == CacheItem.CacheStatus.DOWNLOADING)
                                {
                                    Intent cancel = new Intent(
                                        "com.beldemex.jefactorymp3.FileDownloader.action.CANCEL",
                                        null,
                                        cacheService.getApplicationContext(),
                                        FileDownloader.class);

                                    cancel.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI",
                                        uri);

                                    cancel.putExtra("com.beldemex.jefactorymp3.extra.TIMESTAMP",
                                        System.currentTimeMillis());

                                    cancel.putExtra("com.beldemex.jefactorymp3.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);

                                    cacheService.startService(cancel);
                                }
                            }
                        }
                    }

                    return true;

                case 14:
                case 15:
                    playTrack(position);
                    break;

                case 16:
                    // Pauses only when the service is on this playlist and the playlist allows
                    // acting on that position.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.currentPlaylist()))
                        {
                            if (playlist.canActOn(position))
                            {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    return true;

                case 17:
                    // Stops under the same conditions as pause.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.currentPlaylist()))
                        {
                            if (playlist.canActOn(position))
                            {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }
                    return true;

                case 18:
                    {
                        // Resets a track's resume position. The service seeks to 0 when it is on
                        // this playlist and the position can be acted on, and the cache service
                        // records 0 for that URI. Without an eligible service, only the cache
                        // record is reset. The rows are redrawn when either happened.
                        boolean progressReset = false;

                        if (audioService != null && playlist != null)
                        {
                            if (playlist.matches(audioService.currentPlaylist()) &&
                                playlist.canActOn(position))
                            {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setProgress(
                                        playlist.uriAt(position), 0);
                                }

                                progressReset = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(
                                    playlist.uriAt(position), 0);

                                progressReset = true;
                            }

                            if (progressReset)
                            {
                                RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;

                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent service = new Intent(
                                    "com.beldemex.jefactorymp3.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                                service.putExtra("com.beldemex.jefactorymp3.extra.FROM_URI",
                                    audioItem.uri);

                                startService(service);
                            }
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            getEventKey();
            getActivityTitleForAnalytics();

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores the saved state, then either starts a playlist load,
     * builds the playlist from resources, or waits for the manager's broadcast. Binding and
     * receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Audio521798_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout already has instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(
            R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(
            R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class is found by comparing its full name with the package plus each entry. Example:
        // entry "Audio521798" and package com.beldemex.jefactorymp3 match this class. With no
        // match the index stays -1.
        if (activityClassIndex == -1)
        {
            String[] classNames = getResources().
                getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";

            for (int i = 0, j = classNames.length; i < j; ++i)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    activityClassIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(
                BUNDLE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(
                BUNDLE_GETTING_TRACK_INFO);

            if (pendingItem != null)
                gettingTrackInfo = true;

            trackTitle = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_TITLE);

            trackAlbum = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_ALBUM);

            trackArtist = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_ARTIST);

            trackYear = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_YEAR);

            trackShoutcast = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_SHOUTCAST);

            trackDescription = savedInstanceState.getString(
                BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(
                BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            // The restored title is shown at once, before any service update arrives.
            if (statusText != null)
                setTrackTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean(
                BUNDLE_START_PROGRESS_WHEN_ACTION_READY);

            needRefresh = savedInstanceState.getBoolean(
                BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(
                BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        intent = this.getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingRefresh = false;

        // If the manager is idle, a saved playlist is loaded asynchronously and the refresh action
        // is offered. If none is saved, the playlist is built straight from the four resource
        // arrays and shown at once. If the manager is busy, its broadcast will deliver the
        // playlist.
        if (!Audio521798_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (playlistExpandable)
            {
                needRefresh = true;

                // The normal maximum age is one day. 0 is passed instead while the track-info
                // dialog is showing or being prepared.
                loadPlaylist(showingTrackInfo ||
                    gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                Resources res;

                expander.key = "Audio521798/playlist_961420_683406_521798";
                expander.expandState = PlaylistExpander.ExpandTaskState.RESOURCES;

                res = getResources();
                expander.setTracks(
                    res.getStringArray(R.array.Audio521798_track_files),
                    res.getStringArray(R.array.Audio521798_track_titles),
                    res.getStringArray(
                        R.array.Audio521798_track_descriptions),
                    res.getStringArray(R.array.Audio521798_track_types));

                expander.type = PlaylistType.AUTOMATIC;
                expander.shuffleMode = this.getShuffleModePref();
                expander.repeatMode = this.getRepeatModePref();
                expander.className = this.getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            // After rotation the bundle has already restored these flags, so they are only
            // computed on a first start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasSavedPlaylist(this);

                needRefresh = playlistExpandable;
            }

            if (Audio521798_PlaylistManager.isExpanding(this))
            {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while the activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)this.getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null)
            displayRotation = d.getRotation();

        // Theme-derived colours are used until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view, and closing it by OK or cancel clears showingTrackInfo so
     * rotation does not bring it back. Dialog 3 is the progress dialog, and cancelling it aborts
     * the lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progDialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;

            case 3:
                progDialog = new ProgressDialog(this);
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            // Removing the dialog makes the next request build it again. This only
                            // happens when a lookup was running.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar. The refresh item exists only when needRefresh is
     * set, and a spinner requested earlier is attached once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(
        Menu menu)
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item =
                menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                this.startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its result no longer reaches this activity, and pendingItem is
     * cleared.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId())
        {
            // Share text is built from the service's current title and URL when it has a track,
            // from the playlist's current item otherwise, and from the app name as a last resort.
            // Example: title "Song" with a URL gives the listening_to text for "Song", then a
            // space and the URL.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.currentTitle();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);

                    }

                    AudioItem audioItem = audioService.currentItem();

                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null &&
                    playlist.currentIndex() != -1)
                {
                    AudioItem audioItem = playlist.currentItem();

                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0)
                {
                    String appName = ActivityNames.getName(this,
                        activityClassIndex);

                    text = this.getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;

            case R.id.shuffle_mode_on:
                Audio521798.this.setShuffleMode(
                    ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                Audio521798.this.setShuffleMode(
                    ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Audio521798.this.setRepeatMode(
                        RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Audio521798.this.setRepeatMode(
                        RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Audio521798.this.setRepeatMode(
                        RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // The scroll position is saved before expansion so refreshAdapter can restore it when
            // the new list arrives.
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();

                    getEventKey();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                }

            case R.id.goto_current_track:
                {
                    Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    this.startService(
                        new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }

                result = true;
                break;
        }

        if (result == false)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position and player state whenever the activity leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Case 2 fills the track-info view from the fields. Each optional section, with its heading
     * and divider, is shown only when its value is non-empty. Case 3 starts the metadata lookup
     * for pendingItem, whose result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View header, divider;
        TextView valueView;

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = trackInfoView.findViewById(
                        R.id.title_text);

                    if (textView != null)
                    {
                        // A missing or empty title shows the "track has no title" text.
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title));
                    }

                    header = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    valueView = trackInfoView.findViewById(
                        R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (valueView != null)
                        {
                            valueView.setText(trackArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueView = trackInfoView.findViewById(
                        R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (valueView != null)
                        {
                            valueView.setText(trackAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueView = trackInfoView.findViewById(
                        R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (valueView != null)
                        {
                            valueView.setText(trackYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = trackInfoView.findViewById(
                        R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (valueView != null)
                        {
                            valueView.setText(trackShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueView = trackInfoView.findViewById(
                        R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);

                        if (valueView != null)
                        {
                            valueView.setText(trackDescription);
                            valueView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = trackInfoView.findViewById(
                                R.id.scrollview);

                            if (scroll != null)
                            {
                                // Scrolling is posted so it happens after the view is laid out. An
                                // immediate scroll would be limited by the old, unmeasured height.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // A live item is resolved by ResolveTask unless its URI equals lastBadHtml. In
                    // that case empty info is shown at once and the dialog shows only the title
                    // and description.
                    if (item.source.isLive())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;

                            MetadataTask.InfoHandler h =
                                new MetadataTask.InfoHandler()
                            {
                                @Override
                                public void handle(ResolvedTrack info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };

                            ResolveTask task = new ResolveTask(h);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ResolvedTrack.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        MetadataTask.InfoHandler h =
                            new MetadataTask.InfoHandler()
                        {
                            @Override
                            public void handle(ResolvedTrack info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        // Bundled assets are opened from the APK's assets. Any other URI goes to
                        // StreamInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(h);
                            metadataTask = task;

                            try
                            {
                                String uri = item.uri;
                                // A restored dialog can be prepared before the saved playlist
                                // has loaded, so playlist may still be null here.
                                String folder = playlist != null ? playlist.audioFolder : null;

                                // A non-empty audio folder is prefixed. Example: folder "audio"
                                // and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;

                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                task.execute(afd);
                            }
                            catch (IOException ioX)
                            {
                                // When the asset cannot be opened, the lookup is abandoned and the
                                // progress dialog is removed, so no info dialog follows.
                                ioX.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(h);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // Without a pending item, as after a restore where none was saved, the
                        // progress dialog is removed. The removal is posted so it happens after
                        // the dialog has been shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = true;

        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null)
        {
            SubMenu sub = shuffleMode.getSubMenu();

            if (sub != null)
            {
                MenuItem item = sub.findItem(
                    (getShuffleModePref() == ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null)
        {
            SubMenu sub = repeatMode.getSubMenu();

            if (sub != null)
            {
                RepeatMode repeat = getRepeatModePref();
                int itemId = R.id.repeat_mode_off;

                switch (repeat)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = sub.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        if (result)
            result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Codes 1, 2 and 3 set the remembered playlist position as ringtone, notification or alarm
     * sound if the permission was granted. The pending state is cleared afterwards for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                {
                    Audio521798.this.setAsSound(pendingSoundIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                {
                    Audio521798.this.setAsSound(pendingSoundIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)
                {
                    Audio521798.this.setAsSound(pendingSoundIndex,
                        RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundIndex = -1;
    }

    /**
     * Only for saved playlists: a playlist last reported EXPANDED is expanded again, and one
     * reported SAVED is reloaded with a one-day maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio521798_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        if (pendingItem != null)
            outBundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);

        outBundle.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        outBundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view so the restored dialog opens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outBundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outBundle.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
        outBundle.putString(
            BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        outBundle.putString(
            BUNDLE_TRACK_INFO_ARTIST, trackArtist);

        outBundle.putString(
            BUNDLE_TRACK_INFO_YEAR, trackYear);

        outBundle.putString(
            BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);

        outBundle.putString(
            BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);

        outBundle.putBoolean(
            BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);

        outBundle.putBoolean(
            BUNDLE_NEED_REFRESH_ACTION, needRefresh);

        outBundle.putBoolean(
            BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outBundle.putString(
            BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the stream-type preference, binds AudioService with a START action (unless already
     * bound or pending) and binds the cache service. It registers the three receivers once each,
     * then redraws playback from whatever is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        Intent intent;

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            intent = new Intent("com.beldemex.jefactorymp3.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.beldemex.jefactorymp3.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, and onStop unbinds it every time.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this,
            AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The null checks keep each receiver from being registered twice. onStop unregisters them
        // and sets them back to null.
        if (audioReceiver == null)
        {
            IntentFilter filter = new
                IntentFilter("com.beldemex.jefactorymp3.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.beldemex.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldemex.jefactorymp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldemex.jefactorymp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldemex.jefactorymp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(
                audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.beldemex.jefactorymp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldemex.jefactorymp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(
                ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.beldemex.jefactorymp3.Audio521798.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(
                playlistReceiver, filter);
        }

        Audio521798.this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the sync task, unbinds both services, unregisters the receivers, drops cached views
     * and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio521798_PlaylistManager.isSavingOrExpanding(
                this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting, or one whose service disconnected, is released here too.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart binds the cache service every time, connected or not yet.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes refreshPlaybackUi and setTrackTitleText look the views up again
        // after restart.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A primary colour of -1 means the swatch has none, and the controls keep their background.
     * The content colour goes to applyToolbarTheme, where -1 selects the theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex  = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    intent.putExtra("com.beldemex.jefactorymp3.extra.TRACK_INDEX",
                        playlist != null ?
                        playlist.currentIndex() : 0);

                    intent.putExtra("com.beldemex.jefactorymp3.extra.PLAYER_TYPE",
                        0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;


            case R.id.stop:
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                break;

            case R.id.prev:
                // While the service is on this playlist, previous and next go through it.
                // Otherwise only the activity's playlist cursor moves and the rows are redrawn,
                // with nothing played.
                if (isPlaylistPlaying())
                {
                    startService(
                        new Intent(
                            audioService.getPrevAction(),
                            null, this,
                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:
                if (isPlaylistPlaying())
                {
                    startService(
                        new Intent(
                        audioService.getNextAction(),
                        null, this,
                        audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.indicator_shuffle:
                {
                    // The toggle is read from the stored preference, so it flips even when no
                    // playlist exists.
                    ShuffleMode mode = getShuffleModePref();

                    if (mode == ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

            case R.id.indicator_repeat:
                {
                    RepeatMode mode = getRepeatModePref();

                    // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode.
                    switch(mode)
                    {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(
                        new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }

                break;
        }
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in brackets when
     * present, then the URL. Without a title the URI alone is used. The result is wrapped in the
     * listening_to string. Example: title "Song", album "LP", year "1999" and no artist give "Song
     * (LP, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            if ((item.title != null &&
                item.title.length() > 0))
            {
                nowPlaying = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null &&
                    album.length() > 0;

                boolean hasArtist = artist != null &&
                    artist.length() > 0;

                boolean hasYear = year != null &&
                    year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";

                    if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasArtist)
                            nowPlaying += ", " + artist;

                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The URL is appended after a space only when the item reports one through
                // hasUrl().
                if (item.hasUrl())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlaying = item.uri;
            }
        }

        // An empty string is still wrapped, so a null item or an item with no title and no URI
        // gives the listening_to text with nothing in its slot.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

}
