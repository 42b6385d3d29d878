/*
 * Plays the playlist given to setPlaylist one track at a time, each on a new MediaPlayer. Commands
 * arrive as action intents in onStartCommand or as calls from a screen bound through
 * ServiceBinder, and both lead to play, open, pause and stop. open releases the old player, sets
 * the source, broadcasts the change and calls prepareAsync. onPrepared then starts playback,
 * onCompletion asks the playlist for the next index and reopens, and errors go through fail. Every
 * state change passes through setState, so the service's state, the playlist's playerState and the
 * STATE_CHANGED broadcast stay in step.
 */
package com.beldemex.jefactorymp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.beldemex.jefactorymp3.Playlist.AdvanceReason;
import com.beldemex.jefactorymp3.Playlist.RepeatMode;
import com.beldemex.jefactorymp3.Playlist.ShuffleMode;

/**
 * Plays a playlist with MediaPlayer: assets (under the playlist's audioFolder when it has one),
 * files and http(s) urls. It is driven by the action intents below and by direct calls from a
 * bound screen, and reports through local broadcasts. When a track ends, the playlist's repeat and
 * shuffle modes choose the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.beldemex.jefactorymp3.audio.action.";
    public static final String ACTION_START = ACTION + "START";
    public static final String ACTION_PLAY = ACTION + "PLAY";
    public static final String ACTION_PAUSE = ACTION + "PAUSE";
    public static final String ACTION_STOP = ACTION + "STOP";
    public static final String ACTION_PREV = ACTION + "PREV";
    public static final String ACTION_NEXT = ACTION + "NEXT";
    private static final String BROADCAST = "com.beldemex.jefactorymp3.broadcast.";
    private static final String EXTRA = "com.beldemex.jefactorymp3.extra.";

    /**
     * The track a PLAY intent without TRACK_INDEX starts at, and the one autostart plays.
     */
    public int trackIndex;
    private Playlist playlist;
    private boolean autoStart;
    /**
     * Null whenever no track is loaded, and hasTrack rests on that check; open replaces it with a
     * new instance for every track.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The track last opened; it stays after a stop, so its title can still be shared.
     */
    private AudioItem current;
    private LocalBroadcastManager broadcasts;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;

        // Without TRACK_INDEX the public field trackIndex is played, and a bound caller can set
        // that field directly.
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", trackIndex));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && playlist != null)
        {
            // At either end the repeat mode decides; with nothing there the track plays on.
            int index = ACTION_PREV.equals(action) ? playlist.previous() :
                playlist.advance(AdvanceReason.MANUAL);

            // previous and advance have already moved the playlist's current index, so open alone
            // is enough here; play, by contrast, has to set the index first.
            if (index != -1)
                open(index);
        }
        else if (ACTION_START.equals(action) && autoStart)
            play(trackIndex);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();

        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist currentPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public AudioItem currentItem()
    {
        return current;
    }

    /**
     * Never null: it is "" when no track was opened or the track has no title. The title broadcast
     * and fail's message both use it.
     */
    public String currentTitle()
    {
        return current != null && current.title != null ? current.title : "";
    }

    /**
     * Whether a track is loaded in the player, playing, paused or still preparing.
     */
    public boolean hasTrack()
    {
        return player != null;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing()
    {
        return state == PlayerState.Preparing;
    }

    /**
     * Whether the track playing comes over the network.
     */
    public boolean isStreaming()
    {
        return isPlaying() && current != null && current.hasUrl();
    }

    public PlayerState playerState()
    {
        return state;
    }

    /**
     * The track's length in milliseconds; -1 while it is not known.
     */
    public int duration()
    {
        // Only Playing and Paused read the player: a preparing player has no duration yet and a
        // stopped one has been released.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * The elapsed time in milliseconds; -1 while it is not known.
     */
    public int position()
    {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored unless playing or paused. The broadcast carries the requested millis, not where the
     * player actually lands.
     */
    public void seekTo(int millis)
    {
        if (isPlaying() || isPaused())
        {
            player.seekTo(millis);

            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcasts.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public RepeatMode repeatMode()
    {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public ShuffleMode shuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or resumes it when it is the paused one. An index of -1 starts at
     * the first track.
     */
    private void play(int index)
    {
        if (playlist == null)
            return;

        // Any negative index, not just -1, starts at the first track.
        if (index < 0)
            index = 0;

        // Only the paused track resumes where it was. Paused on index 2, PLAY with 2 resumes; PLAY
        // with 3 opens track 3 from its start. A track that is already playing is reopened from
        // the start when played again.
        if (isPaused() && index == playlist.currentIndex())
        {
            player.start();
            setState(PlayerState.Playing);
        }
        else if (playlist.isValidIndex(index))
        {
            playlist.setCurrentIndex(index);
            open(index);
        }
    }

    /**
     * Opens and prepares the track at index; -1 (no track) stops.
     */
    private void open(int index)
    {
        // Release comes first, so an invalid index or a missing playlist still stops the old track
        // and ends in Stopped.
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;

        release();

        if (item == null)
        {
            setState(PlayerState.Stopped);
            return;
        }

        // current is set before the source is tried, so a failure message names the track that
        // failed.
        current = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listeners are attached before prepareAsync so that onPrepared, onCompletion and
        // onError reach this service.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            if (item.isAsset())
            {
                // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; a null or
                // empty folder uses the uri as it is.
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);

                // The descriptor covers the app's package file, so its offset and length pick out
                // the asset. The player no longer needs the descriptor once setDataSource returns,
                // which is why it is closed right after.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }

            // Listeners get STATE_CHANGED Preparing, then TRACK_CHANGED, then
            // NOW_PLAYING_TEXT_CHANGED, and later STATE_CHANGED Playing from onPrepared.
            setState(PlayerState.Preparing);
            broadcasts.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

            Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA + "NOW_PLAYING_TEXT", currentTitle());
            broadcasts.sendBroadcast(text);

            player.prepareAsync();
        }
        catch (Exception e)
        {
            fail();
        }
    }

    private void pause()
    {
        if (isPlaying())
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        release();
        setState(PlayerState.Stopped);
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Stops, then reports that the current track could not be played.
     */
    private void fail()
    {
        // stop comes first so listeners see Stopped before ERROR. current is kept, so the message
        // names the failed track.
        stop();

        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE",
            getString(R.string.error_unable_to_play, currentTitle()));
        broadcasts.sendBroadcast(intent);
    }

    private void setState(PlayerState newState)
    {
        // Broadcasts even when the state has not changed, so stopping twice sends Stopped twice.
        // The extra holds the enum name, such as Paused.
        state = newState;

        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        broadcasts.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // With three tracks under OFF, finishing the last gives -1, and open then ends in Stopped.
        // Under ONE_TRACK the same index is reopened from the start.
        open(playlist != null ? playlist.advance(AdvanceReason.COMPLETED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
