/*
 * Tests VideoPlayer under Robolectric, where ShadowMediaPlayer gives every source a duration of
 * 4250 ms and Texture stands in for the SurfaceTexture, counting updates. setUp builds a fresh
 * player for each test and records each listener call as a string. Tests drive the main looper
 * with ShadowLooper. Position reports come from a timer thread that runs in real time, so tests
 * that check them poll with awaitCall or sleep. setUp must set UnityPlayer.currentActivity before
 * constructing the player, and its create listener captures the MediaPlayer that tests inspect
 * through shadowOf.
 */
package com.meltatia.webview;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Tests play this asset URL and build a missing asset from the same prefix.
     */
    private static final String ASSET = "file:///android_asset/intro.mp4";

    // Stands where the device's SurfaceTexture would, counting texture updates.
    static class Texture extends SurfaceTexture {
        /**
         * Counts updateTexImage calls, which tells a test whether the player pulled a frame into
         * the texture.
         */
        int updates;
        int width;
        int height;

        Texture() {
            // Texture name 7, the same name newPlayer passes to VideoPlayer.
            super(7);
        }

        @Override
        public void updateTexImage() {
            // Overridden to count calls without doing any real GL work.
            this.updates++;
        }

        @Override
        public void setDefaultBufferSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Copy-on-write because the timer thread adds "time" entries while the test thread reads and
     * clears the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * When set, record adds the call first and throws afterwards, so the throwing call still shows
     * up in calls.
     */
    private boolean throwing;
    private Texture texture;
    private MediaPlayer mediaPlayer;
    private VideoPlayer player;

    /**
     * Position entries carry no video id, so events can drop them by their "time" prefix alone.
     */
    private final VideoPlayer.VideoListener listener = new VideoPlayer.VideoListener() {
        public void onCurrentTimeChanged(String videoId, float currentTimeSeconds) {
            record("time " + currentTimeSeconds);
        }

        public void onDurationChanged(String videoId, float durationSeconds) {
            record(videoId + " duration " + durationSeconds);
        }

        public void onPlayStateChanged(String videoId, boolean playing) {
            record("playing " + playing);
        }

        public void onVideoCompleted(String videoId) {
            record("completed");
        }
    };

    private void record(String call) {
        this.calls.add(call);
        if (this.throwing) {
            throw new IllegalStateException(call);
        }
    }

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // 4250 ms is reported as "duration 4.25". The 5 s and 10 s idles in later tests run past
        // this end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4250, 0));
        // Keeps the most recently created MediaPlayer, so tests can read its shadow's volume or
        // fire its error listener.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> this.mediaPlayer = mediaPlayer);
        this.texture = new Texture();
        // false selects automatic rendering; the manual-mode test replaces this player.
        this.player = this.newPlayer(false);
    }

    @After
    public void tearDown() {
        this.player.destroy();
    }

    private VideoPlayer newPlayer(boolean manualRender) {
        VideoPlayer player = new VideoPlayer(this.texture, 7, "v", manualRender);
        player.addListener(this.listener);
        return player;
    }

    private void start(String url) {
        this.player.play(url);
        // Runs what play left queued on the main looper, so the duration and play-state calls are
        // recorded before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    // The calls but positions, which the timer thread reports in real time, even from a tick in
    // flight when the timer is stopped.
    private List<String> events() {
        return this.calls.stream().filter(call -> !call.startsWith("time")).collect(Collectors.toList());
    }

    private void awaitCall(String call) throws InterruptedException {
        // Polls at most 100 times at 20 ms, about 2 s, for the timer thread to report.
        for (int i = 0; i < 100 && !this.calls.contains(call); i++) {
            Thread.sleep(20);
        }
        assertTrue(this.calls.toString(), this.calls.contains(call));
    }

    @Test
    public void playsAnAssetOrAUriAndLogsAMissingAsset() {
        this.start(ASSET);
        assertEquals(List.of("v duration 4.25", "playing true"), this.events());
        this.calls.clear();
        this.start("file:///sdcard/clip.mp4");
        assertEquals(List.of("v duration 4.25", "playing true"), this.events());
        this.calls.clear();
        this.start("file:///android_asset/missing.mp4");
        // A missing asset produces no listener call, leaves the player stopped and writes exactly
        // one log entry under the tag VideoPlayer.
        assertEquals(List.of(), this.events());
        assertFalse(this.player.isPlaying());
        assertEquals(1, ShadowLog.getLogsForTag("VideoPlayer").size());
    }

    @Test
    public void playResumesTheSameUrlAndReloadsItAfterClearSource() {
        this.start(ASSET);
        this.player.pause();
        assertFalse(this.player.isPlaying());
        this.calls.clear();
        this.start(ASSET);
        // Replaying the same URL after a pause only reports the play state. After clearSource the
        // same URL loads again, so the duration is reported again.
        assertEquals(List.of("playing true"), this.events());
        this.calls.clear();
        this.player.clearSource();
        this.start(ASSET);
        assertEquals(List.of("v duration 4.25", "playing true"), this.events());
    }

    @Test
    public void reportsThePositionOnlyWhilePlayingAndSeeks() throws InterruptedException {
        this.start(ASSET);
        // One second of Android clock is expected to show up as a report of "time 1.0".
        ShadowLooper.idleMainLooper(1, SECONDS);
        this.awaitCall("time 1.0");
        this.player.setCurrentTime(2.5f);
        ShadowLooper.idleMainLooper();
        this.awaitCall("time 2.5");
        // After another source played and was paused, no timer is left to report a seek.
        this.start("file:///sdcard/clip.mp4");
        this.player.pause();
        // Gives any in-flight tick time to finish, so a report of 3.0 could only come from a
        // running timer.
        Thread.sleep(300);
        this.player.setCurrentTime(3f);
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertFalse(this.calls.toString(), this.calls.contains("time 3.0"));
    }

    @Test
    public void loopingStartsOverInsteadOfCompleting() {
        this.player.setLooping(true);
        this.start(ASSET);
        // 10 s is well past the 4.25 s end, so a player that did not loop would have reported
        // completion.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertFalse(this.calls.contains("completed"));
        assertTrue(this.player.isPlaying());
    }

    @Test
    public void mutingKeepsTheVolumeThatUnmutingRestores() {
        this.player.setVolume(0.5f);
        this.player.setMuted(true);
        // While muted, the volume stays 0 even when setVolume is called. Unmuting applies the last
        // volume set, 0.8, not 0.5.
        assertEquals(0, shadowOf(this.mediaPlayer).getLeftVolume(), 0);
        this.player.setVolume(0.8f);
        assertEquals(0, shadowOf(this.mediaPlayer).getLeftVolume(), 0);
        this.player.setMuted(false);
        assertEquals(0.8f, shadowOf(this.mediaPlayer).getLeftVolume(), 0);
    }

    @Test
    public void completesAtTheEndAndAfterAnError() {
        this.start(ASSET);
        this.calls.clear();
        // An error ends playback with the same single "completed" call as reaching the end.
        shadowOf(this.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(List.of("completed"), this.events());
        this.player.clearSource();
        this.start(ASSET);
        this.calls.clear();
        // Five seconds passes the 4.25 s duration, so the end is reached and playing stops.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(List.of("completed"), this.events());
        assertFalse(this.player.isPlaying());
    }

    @Test
    public void framesUpdateTheTextureUnlessThisPlayersRenderingIsOff() {
        // In automatic mode each available frame updates the texture at once.
        this.player.onFrameAvailable(this.texture);
        assertEquals(1, this.texture.updates);
        this.player.setRenderingEnabled(false);
        this.player.onFrameAvailable(this.texture);
        assertEquals(1, this.texture.updates);
    }

    @Test
    public void framesLeaveTheTextureAloneWhileRenderingIsGloballyOff() {
        // The switch is static and shared by every player, so it is restored in finally to keep
        // later tests unaffected.
        VideoPlayer.setRenderingGloballyEnabled(false);
        try {
            this.player.onFrameAvailable(this.texture);
            assertEquals(0, this.texture.updates);
        } finally {
            VideoPlayer.setRenderingGloballyEnabled(true);
        }
        this.player.onFrameAvailable(this.texture);
        assertEquals(1, this.texture.updates);
    }

    @Test
    public void manualModeRendersAPendingFrameOnceAndForceDrawRedraws() {
        this.player.destroy();
        this.player = this.newPlayer(true);
        this.player.onFrameAvailable(this.texture);
        assertEquals(0, this.texture.updates);
        // In manual mode a frame stays pending until render. The second render has nothing
        // pending, so the count stays at 1.
        this.player.render();
        this.player.render();
        assertEquals(1, this.texture.updates);
        this.start(ASSET);
        this.player.pause();
        // forceDraw makes the next render update the texture without a new frame, taking the count
        // from 1 to 2.
        this.player.forceDraw();
        this.player.render();
        assertEquals(2, this.texture.updates);
    }

    @Test
    public void resizeSetsTheTexturesBufferSize() {
        this.player.resize(640, 360);
        assertEquals(List.of(640, 360), List.of(this.texture.width, this.texture.height));
    }

    @Test
    public void noListenerIsCalledAfterDestroy() throws InterruptedException {
        this.start(ASSET);
        this.player.destroy();
        this.calls.clear();
        ShadowLooper.idleMainLooper(5, SECONDS);
        Thread.sleep(300);
        assertEquals(List.of(), this.calls);
    }

    @Test
    public void aThrowingListenerDoesNotKeepTheOthersFromBeingCalled() {
        // The same listener is now registered twice, so each event is expected twice. The second
        // call still happens after the first one throws.
        this.player.addListener(this.listener);
        this.throwing = true;
        this.start(ASSET);
        shadowOf(this.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(List.of("v duration 4.25", "v duration 4.25", "playing true", "playing true",
                "completed", "completed"), this.events());
    }
}
