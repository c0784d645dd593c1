/*
 * Plays a video with MediaPlayer into a SurfaceTexture tied to a caller-supplied texture, and
 * reports duration, position, play state and completion to listeners tagged with a video id.
 * play() resets the player, sets the source (an app asset or a URI) and prepares it
 * asynchronously. onPrepared then starts playback, applies looping and starts a 250 ms timer that
 * polls the position. Each new frame either updates the texture at once or, in manual render mode,
 * only marks a pending frame that render() consumes. A static flag and a per-instance flag can
 * suppress the automatic updates.
 */
package com.meltatia.webview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoPlayer implements SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private static final String TAG = "VideoPlayer";

    /**
     * Written by destroy() and read on the timer thread, which is why it is volatile; it keeps the
     * position task from querying a released player.
     */
    private volatile boolean destroyed;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private String currentSource;
    /**
     * Last position in seconds pushed to listeners; only the timer task writes it, so
     * getCurrentTime can lag the player by up to one timer period.
     */
    private float currentTime = 0;
    private float duration = 0;
    private boolean manualRender;
    /**
     * Set by updateFrame in manual mode and cleared by render(), so several frames arriving
     * between renders lead to a single texture update.
     */
    private boolean renderPending;
    private boolean looping;
    private boolean muted;
    private final long updateIntervalMillis = 250;
    private Timer timer;
    private int texture;
    private MediaPlayer mediaPlayer;
    private String videoId;
    private ArrayList<VideoListener> listeners = new ArrayList<>();
    /**
     * Static, so one setRenderingGloballyEnabled call affects every instance, but only those with
     * manualRender false.
     */
    private static boolean renderingGloballyEnabled = true;
    private AtomicBoolean renderingEnabled = new AtomicBoolean(true);
    /**
     * Kept apart from muted so that unmuting restores the last requested volume; 1 is full volume.
     */
    private float volume = 1;

    public VideoPlayer(
            SurfaceTexture surfaceTexture,
            final int texture,
            String videoId,
            boolean manualRender
    ) {
        this.surfaceTexture = surfaceTexture;
        this.texture = texture;
        // Registered before the Surface is handed to the player, so every decoded frame reaches
        // updateFrame.
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.surface = new Surface(this.surfaceTexture);
        this.videoId = videoId;
        this.manualRender = manualRender;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setSurface(this.surface);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public void addListener(VideoListener listener) {
        this.listeners.add(listener);
    }

    public void clearSource() {
        // Pausing first also stops the position timer; clearing currentSource makes the next
        // play() reload even the same URL instead of resuming.
        this.pause();
        this.mediaPlayer.reset();
        this.currentSource = null;
    }

    public void destroy() {
        // Set first so a timer task already running returns early instead of touching the player
        // being released.
        this.destroyed = true;
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        this.stopPositionTimer();
        this.mediaPlayer.reset();
        this.mediaPlayer.release();
        // Only the Surface made in the constructor is released here; the SurfaceTexture passed in
        // is left to its owner.
        this.surface.release();
    }

    // Forces the current frame to be drawn to the texture.
    public void forceDraw() {
        this.updateFrame();
        if (this.mediaPlayer.isPlaying()) {
            return;
        }
        // While paused, seeking to the current position redraws the frame,
        // unless the video is already at its end.
        int currentPosition = this.mediaPlayer.getCurrentPosition();
        // Both values are in milliseconds; for example, a 10000 ms video paused at 10000 skips the
        // seek.
        boolean atEnd = this.mediaPlayer.getDuration() == currentPosition;
        if (!atEnd) {
            this.mediaPlayer.seekTo(currentPosition);
        }
    }

    public float getCurrentTime() {
        return this.currentTime;
    }

    public float getDuration() {
        return this.duration;
    }

    public int getTexture() {
        return this.texture;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        this.stopPositionTimer();
        for (VideoListener listener : this.listeners) {
            try {
                listener.onVideoCompleted(this.videoId);
            } catch (Exception e) {
                Log.e(TAG, "An exception occurred while invoking a video listener's onVideoCompleted handler", e);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, String.format("A MediaPlayer error occurred: %d, %d", what, extra));
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion and the completion listeners fire.
        return false;
    }

    // Methods implementing SurfaceTexture.OnFrameAvailableListener.
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        this.updateFrame();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Milliseconds to seconds, e.g. 12500 becomes 12.5f.
        this.duration = this.mediaPlayer.getDuration() / 1000f;
        for (VideoListener listener : this.listeners) {
            try {
                listener.onDurationChanged(this.videoId, this.duration);
            } catch (Exception e) {
                Log.e(TAG, "An exception occurred while invoking a video listener's onDurationChanged handler", e);
            }
        }
        // Playback begins as soon as preparation ends, so a single play() call with a new URL both
        // loads and starts the video.
        this.mediaPlayer.start();
        this.mediaPlayer.setLooping(this.looping);
        this.startPositionTimer();
        for (VideoListener listener : this.listeners) {
            try {
                listener.onPlayStateChanged(this.videoId, true);
            } catch (Exception e) {
                Log.e(TAG, "An exception occurred while invoking a video listener's onPlayStateChanged handler", e);
            }
        }
    }

    public void pause() {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.stopPositionTimer();
        }
    }

    public void play(String url) {
        try {
            // A matching URL resumes the loaded media instead of reloading it; any other URL
            // replaces the source.
            if (this.currentSource != null && this.currentSource.equals(url)) {
                // Same source: resume playback if it isn't already playing.
                if (!this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.start();
                    this.mediaPlayer.setLooping(this.looping);
                    this.startPositionTimer();
                    for (VideoListener listener : this.listeners) {
                        try {
                            listener.onPlayStateChanged(this.videoId, true);
                        } catch (Exception e) {
                            Log.e(TAG, "An exception occurred while invoking a video listener's onPlayStateChanged handler", e);
                        }
                    }
                }
                return;
            }
            // Stored before loading; the catch block clears it again so a failed URL is reloaded
            // on the next attempt rather than treated as loaded.
            this.currentSource = url;
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                this.stopPositionTimer();
            }
            // reset returns the player to its idle state, which setDataSource requires.
            this.mediaPlayer.reset();
            // Requires UnityPlayer.currentActivity to be set; otherwise the exception is logged by
            // the catch below.
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // Check whether the URL is an asset file URL.
            if (url.startsWith("file:///android_asset/")) {
                // Remove the url prefix to create the asset filePath.
                String filePath = url.substring("file:///android_asset/".length());
                AssetFileDescriptor afd = context.getAssets().openFd(filePath);
                // The offset and length restrict the player to this asset's slice of the shared
                // descriptor.
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                this.mediaPlayer.setDataSource(context, Uri.parse(url));
            }
            // Returns at once; playback continues in onPrepared, or in onError if preparation
            // fails.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            this.currentSource = null;
            Log.e(TAG, "An exception occurred while triggering video playback", e);
        }
    }

    public void render() {
        if (!this.manualRender) {
            return;
        }
        // Skips updateTexImage when no frame has arrived since the last call.
        if (!this.renderPending) {
            return;
        }
        // The lock on the SurfaceTexture keeps this update from overlapping one made by
        // updateFrame.
        synchronized (this.surfaceTexture) {
            this.renderPending = false;
            this.surfaceTexture.updateTexImage();
        }
    }

    public static void setRenderingGloballyEnabled(boolean enabled) {
        VideoPlayer.renderingGloballyEnabled = enabled;
    }

    public void resize(int width, int height) {
        this.surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void setCurrentTime(float time) {
        // Seconds to milliseconds, truncated: 2.7505 becomes 2750.
        this.mediaPlayer.seekTo((int) (time * 1000));
    }

    public void setLooping(boolean enabled) {
        // Only stored; it is applied at the next start in play() or onPrepared.
        this.looping = enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // Muting sends 0 to the player but keeps the stored volume untouched.
        float effectiveVolume = muted ? 0 : this.volume;
        this.mediaPlayer.setVolume(effectiveVolume, effectiveVolume);
    }

    /**
     * Enables or disables updates of the SurfaceTexture for the MediaPlayer.
     */
    public void setRenderingEnabled(boolean enabled) {
        this.renderingEnabled.set(enabled);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        // While muted the value is only stored, and setMuted(false) applies it later.
        if (!this.muted) {
            this.mediaPlayer.setVolume(volume, volume);
        }
    }

    private void startPositionTimer() {
        // Each start makes a new Timer, with its own thread; stopPositionTimer cancels it.
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (VideoPlayer.this.destroyed) {
                    return;
                }
                // Only notify listeners when the position has changed.
                float newPosition = VideoPlayer.this.mediaPlayer.getCurrentPosition() / 1000f;
                // An exact float comparison is enough here, since both values come from integer
                // milliseconds divided the same way.
                if (VideoPlayer.this.currentTime != newPosition) {
                    VideoPlayer.this.currentTime = newPosition;
                    for (VideoListener listener : VideoPlayer.this.listeners) {
                        try {
                            listener.onCurrentTimeChanged(VideoPlayer.this.videoId, VideoPlayer.this.currentTime);
                        } catch (Exception e) {
                            Log.e(TAG, "An exception occurred while invoking a video listener's onCurrentTimeChanged handler", e);
                        }
                    }
                }
            }
        }, 0, this.updateIntervalMillis);
    }

    private void stopPositionTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        // Nulling the field makes repeated calls harmless.
        this.timer = null;
    }

    private void updateFrame() {
        // In manual render mode, the texture is updated later by render().
        if (this.manualRender) {
            this.renderPending = true;
        } else {
            // Frames that arrive while rendering is disabled are skipped, not queued.
            if (!VideoPlayer.renderingGloballyEnabled || !this.renderingEnabled.get()) {
                return;
            }
            synchronized (this.surfaceTexture) {
                this.surfaceTexture.updateTexImage();
            }
        }
    }

    /**
     * Each callback receives the player's videoId so one listener can serve several players; times
     * are in seconds, and onCurrentTimeChanged runs on the timer thread.
     */
    public interface VideoListener {

        public void onCurrentTimeChanged(String videoId, float currentTimeSeconds);

        public void onDurationChanged(String videoId, float durationSeconds);

        public void onPlayStateChanged(String videoId, boolean playing);

        public void onVideoCompleted(String videoId);
    }
}
