package com.meltatia.webview;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

// Does Unity's part: makes a VideoPlayer on a texture, listens to it and plays a video to its end.
// Started by `mvn -q test -Dtest=UnityHostExample -Dvideo=URL -DdurationMillis=N`; Robolectric's
// ShadowMediaPlayer stands in for the media device and gives the video its duration.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws InterruptedException {
        String video = System.getProperty("video", "file:///android_asset/intro.mp4");
        // Falls back to 3000 when the property is unset or not an integer.
        int durationMillis = Integer.getInteger("durationMillis", 3000);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every source gets this duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        int texture = 1;
        // The texture name given to VideoPlayer matches the one the SurfaceTexture was built with.
        VideoPlayer player = new VideoPlayer(new SurfaceTexture(texture), texture, "video", false);
        player.addListener(new VideoPlayer.VideoListener() {
            public void onCurrentTimeChanged(String videoId, float currentTimeSeconds) {
                System.out.println(videoId + " currentTime " + currentTimeSeconds);
            }

            public void onDurationChanged(String videoId, float durationSeconds) {
                System.out.println(videoId + " duration " + durationSeconds);
            }

            public void onPlayStateChanged(String videoId, boolean playing) {
                System.out.println(videoId + " playing " + playing);
            }

            public void onVideoCompleted(String videoId) {
                System.out.println(videoId + " completed");
            }
        });
        player.play(video);
        // The position timer runs in real time on its own thread, so each step of Android's clock
        // is also waited for.
        for (int elapsed = 0; elapsed <= durationMillis; elapsed += 250) {
            // With 3000 ms the loop runs 13 steps, 3250 ms in all, so the clock passes the video's
            // end.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(250);
        }
        // After this no listener is called, as VideoPlayerTest checks.
        player.destroy();
    }
}
