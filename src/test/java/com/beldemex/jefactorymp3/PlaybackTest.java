/*
 * Drives the playback controls of Audio521798 through row taps, buttons, toolbar menu entries and
 * the seek bar. After each action the test checks AudioService state and what the screen shows.
 * Each test gets a fresh Host, service and launched activity, because JUnit builds a new instance
 * per test. Time is moved by advancing the main looper clock, so end-of-track handling and
 * blinking run without real waiting. The four rows are First Tone, Second Tone, a third track and
 * Remote Tone, which is streamed from a local URL.
 */
package com.beldemex.jefactorymp3;

import static com.beldemex.jefactorymp3.ScreenTest.choose;
import static com.beldemex.jefactorymp3.ScreenTest.rows;
import static com.beldemex.jefactorymp3.ScreenTest.sharedText;
import static com.beldemex.jefactorymp3.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.beldemex.jefactorymp3.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * The service is fetched before launch, so the activity and the test share this one instance.
     */
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    private final Audio521798 activity = host.launch().get();

    /**
     * Clicks the row view at that position, then settles so the service and the screen catch up
     * before any assertion.
     */
    private void tap(int row)
    {
        rows(activity).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void elapse(int millis)
    {
        // Advances the paused main looper by the given time, which runs player callbacks and
        // timers that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String title()
    {
        return text(activity, R.id.track_title);
    }

    @Test
    public void tapOnRowPlaysItsTrack()
    {
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals("Second Tone", title());
        // While playing, only the pause button is visible and play is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Second Tone lasts two seconds, shown in minutes and seconds.
        assertEquals("0:02", text(activity, R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(rows(activity).getChildAt(1).isActivated());
        assertFalse(rows(activity).getChildAt(0).isActivated());
    }

    @Test
    public void pauseBlinksAndPlayResumes()
    {
        tap(0);
        // Half a second of play before pausing is what lets the later check require position of at
        // least 500 ms.
        elapse(500);
        click(R.id.pause);

        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View elapsed = activity.findViewById(R.id.time_current);
        // While paused, the elapsed time view toggles its visibility, so its state must differ
        // after another 500 ms.
        int before = elapsed.getVisibility();
        elapse(500);
        assertTrue(before != elapsed.getVisibility());

        click(R.id.play);

        assertTrue(service.isPlaying());
        assertEquals(0, service.currentPlaylist().currentIndex());
        assertTrue(service.position() >= 500);
        // Resuming play ends the blinking and leaves the elapsed time shown.
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void stopFromMenuResetsTheControls()
    {
        tap(0);
        elapse(1000);
        choose(activity, R.id.stop);
        host.settle();

        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("", title());
    }

    @Test
    public void prevAndNextFollowTheListAndTheRepeatModeAtItsEnds()
    {
        tap(0);
        click(R.id.next);
        assertEquals("Second Tone", title());
        click(R.id.prev);
        assertEquals("First Tone", title());

        // With repeat off, prev on the first track keeps index 0 instead of wrapping.
        click(R.id.prev);
        assertEquals(0, service.currentPlaylist().currentIndex());

        choose(activity, R.id.repeat_mode_all);
        // With repeat all, prev from the first track wraps to the last one, and next from the last
        // wraps back to the first.
        click(R.id.prev);
        assertEquals("Remote Tone", title());
        click(R.id.next);
        assertEquals("First Tone", title());
    }

    @Test
    public void prevAndNextWithoutPlaylistSaySo() throws IOException
    {
        // An empty playlist file is created, and next is clicked without settling, so the screen
        // has no playlist yet and shows a toast instead.
        new File(host.app.getFilesDir(), "Audio521798_playlist.json").createNewFile();
        Audio521798 loading = Robolectric.buildActivity(Audio521798.class).setup().get();

        loading.findViewById(R.id.next).performClick();

        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endOfTrackAdvancesByRepeatAndShuffle()
    {
        choose(activity, R.id.repeat_mode_single);
        tap(2);
        // Running 100 ms past the track length makes the track complete once.
        elapse(Host.TRACK_MILLIS + 100);
        // Repeat single replays the same index and keeps playing.
        assertEquals(2, service.currentPlaylist().currentIndex());
        assertTrue(service.isPlaying());

        choose(activity, R.id.repeat_mode_all);
        tap(3);
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("First Tone", title());

        choose(activity, R.id.shuffle_mode_on);
        Playlist list = service.currentPlaylist();
        // Predicts the next track from the shuffled order: one past the current item's shuffled
        // position, wrapping at the end, mapped back to its index in items. For example, current
        // at shuffled position 3 of 4 gives (3 + 1) % 4 = 0.
        int next = list.items.indexOf(list.shuffledItems.get(
            (list.shuffledItems.indexOf(list.currentItem()) + 1) % list.size()));
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals(next, list.currentIndex());

        choose(activity, R.id.shuffle_mode_off);
        choose(activity, R.id.repeat_mode_off);
        tap(3);
        elapse(Host.TRACK_MILLIS + 100);
        // With repeat and shuffle off, finishing the last track stops the player.
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
    }

    @Test
    public void seekBarSeeksAndFollowsThePlayer()
    {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);

        // Sends a user-made change, so the activity treats it as a seek to 1500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();

        assertTrue(service.position() >= 1500);
        // 1500 ms shows as 0:01, because partial seconds are dropped.
        assertEquals("0:01", text(activity, R.id.time_current));
        assertEquals(1500, bar.getProgress());
    }

    @Test
    public void trackThatCannotBeOpenedShowsTheError()
    {
        // Makes the shadow player throw when this exact URL is set as its data source, which is
        // the Remote Tone row.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/track3.wav"),
            new IOException("refused"));

        tap(3);

        assertEquals("Unable to play Remote Tone", title());
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        assertFalse(service.hasTrack());
    }

    @Test
    public void shareWhilePlayingNamesThePlayingTrack()
    {
        tap(1);
        choose(activity, R.id.share);

        assertEquals("Listening to Second Tone", sharedText(activity));
    }
}
