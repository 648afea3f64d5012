/*
 * Plays a video from a URL with a MediaPlayer rendered into a TextureView, which sits in a
 * root-sized container shifted by crop margins. The player, surface, views, playState/targetState,
 * savedPosition and retry counters are package-private fields guarded by lock and shared with
 * TickRunnable and the listeners built around this view. start, visibility changes or regained
 * focus add a texture view; openMediaPlayer prepares asynchronously, and a later start attaches
 * the surface, restores any saved position and plays. pause freezes the last frame in an ImageView
 * overlay, while stopPlayback, releaseMediaPlayer and resetState tear playback down to different
 * degrees.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

class VideoPlayerView extends FrameLayout {
    static final String TAG = VideoPlayerView.class.toString();

    /**
     * Guards the player, surface, views and state fields below; TickRunnable and
     * VideoErrorListener synchronize on it as well.
     */
    final Object lock = new Object();

    @Nullable
    MediaPlayer mediaPlayer;
    @Nullable
    TextureView textureView;
    /**
     * The texture view retired by the previous releaseMediaPlayer; it stays attached until the
     * next release schedules its removal or window focus is lost.
     */
    @Nullable
    private TextureView oldTextureView;
    /**
     * Overlay showing the frame captured on pause; start removes it and drops the reference once
     * playback resumes.
     */
    @Nullable
    private ImageView frameView;
    @Nullable
    Surface surface;

    /**
     * Set to -1 after an error or failed open, 0 on reset, 1 while preparing, 3 once started and 4
     * after pause; isPlayable rejects -1, 0 and 1.
     */
    int playState;
    /**
     * What the caller last asked for: 3 from start, 4 from pause, 0 from stopPlayback and
     * resetState, -1 on error.
     */
    int targetState;

    /**
     * Last known position in milliseconds, refreshed by getCurrentPosition and TickRunnable;
     * seekToSavedPosition uses it to resume a recreated player.
     */
    int savedPosition = 0;
    boolean restartPending;
    boolean ended;

    /**
     * Set by stopPlayback so the next playable start seeks back to savedPosition; cleared as soon
     * as that seek is issued.
     */
    private boolean seekPending;
    private boolean hasStarted;
    private boolean soundEnabled = true;
    final String videoUrl;
    private final Context context;

    private final FrameLayout.LayoutParams containerParams;
    private FrameLayout currentParent;
    private FrameLayout.LayoutParams currentParams;
    private final FrameLayout videoContainer;

    /**
     * True while a TickRunnable is queued on handler, which keeps the tick loop to one chain.
     */
    boolean updateScheduled = false;
    private final Rect surfaceBounds = new Rect();
    /**
     * Reopen attempts left for VideoErrorListener; each tick that sees playback refills it to 3.
     */
    int errorRetries = 3;
    /**
     * Ticks left once textureView is null; shouldWaitTexture spends one per call.
     */
    int textureWaits = 3;
    /**
     * getCurrentPosition reports this value instead of the player's position once ended is set.
     */
    int durationMs;

    final AtomicReference<Object> lastResult = new AtomicReference<>();

    // video events
    interface PlayCallback { void onPlay(); }
    final AtomicReference<PlayCallback> startCallback = new AtomicReference<>();
    interface SeekCallback { void onSeek(); }
    final AtomicReference<SeekCallback> seekCallback = new AtomicReference<>();
    interface ClickCallback { void onClick(); }
    final AtomicReference<ClickCallback> clickCallback = new AtomicReference<>();
    interface PauseCallback { void onPause(); }
    final AtomicReference<PauseCallback> pauseCallback = new AtomicReference<>();
    interface ResumeCallback { void onResume(); }
    final AtomicReference<ResumeCallback> resumeCallback = new AtomicReference<>();
    interface ReadyCallback { void onReady(); }
    final AtomicReference<ReadyCallback> readyCallback = new AtomicReference<>();
    interface TickCallback { void onTick(); }
    final AtomicReference<TickCallback> tickCallback = new AtomicReference<>();
    interface ErrorCallback { void onError(int what, int extra); }
    final AtomicReference<ErrorCallback> errorCallback = new AtomicReference<>();
    /**
     * Bound to the main looper, so delayed view removals and tick reposts run on the UI thread
     * whatever thread schedules them.
     */
    final Handler handler;

    /**
     * A no-op without a player, which is why openMediaPlayer calls it again on each new player to
     * apply the current sound setting.
     */
    private void updateVolume() {
        if (mediaPlayer != null) {
            final float v = soundEnabled ? 1.0f : 0.0f;
            mediaPlayer.setVolume(v, v);
        }
    }

    /**
     * Callers hold lock. The current texture view is not removed at once but kept as
     * oldTextureView; the previous old view is detached from its listener and removed 600 ms later
     * on the main thread. textureView becomes null, so a later addTextureView can create a fresh
     * one.
     */
    final void releaseMediaPlayer() {
        setKeepScreenOn(false);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (oldTextureView != null) {
            oldTextureView.setSurfaceTextureListener(null);
            final TextureView tv = oldTextureView;
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    ViewUtils.removeFromParent(tv);
                }
            }, 600);
        }
        oldTextureView = textureView;
        textureView = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Asks the player only after isPlayable passes, so a player still preparing or in error is
     * never queried.
     */
    final boolean isMediaPlaying() {
        return this.mediaPlayer != null && this.isPlayable() && this.mediaPlayer.isPlaying();
    }

    private boolean isPlayable() {
        return this.mediaPlayer != null && this.surface != null && this.playState != -1 && this.playState != 0 && this.playState != 1;
    }

    /**
     * True while a texture view exists. Otherwise each call spends one wait: with 3 left it
     * returns true three more times, then false, which ends the tick loop.
     */
    final boolean shouldWaitTexture() {
        synchronized(this.lock) {
            return this.textureView != null || this.textureWaits-- > 0;
        }
    }

    /**
     * Needs a playable player and a pending seek; the flag is cleared before seeking, so each stop
     * restores the position only once.
     */
    final void seekToSavedPosition() {
        if (this.isPlayable() && this.seekPending && this.mediaPlayer != null) {
            this.seekPending = false;
            this.mediaPlayer.seekTo(this.savedPosition);
        }
    }

    /**
     * targetState 0 makes the next start go through addTextureView instead of resuming directly.
     * Pausing first freezes the frame and fires the pause callback before the player is released.
     */
    final void stopPlayback() {
        this.targetState = 0;
        if (this.isMediaPlaying()) {
            this.pause();
        }

        // Marked before release, so whichever player is opened next seeks back to savedPosition on
        // start.
        this.seekPending = true;
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    /**
     * Runs one of two paths. When stopped (targetState 0) or without a texture view, it only adds
     * a texture view. Otherwise, if the player is playable and idle, it attaches the surface,
     * seeks, starts, drops the frozen frame and sends one notification: onPlay on the first start,
     * onReady when restartPending, else onResume. All callbacks run while lock is held.
     */
    public final void start() {
        boolean addTexture;
        synchronized(this.lock) {
            addTexture = this.targetState == 0 || this.textureView == null;
            this.targetState = 3;
        }
        if (addTexture) {
            this.addTextureView(null);
        } else {
            boolean notifyStarted = false;
            boolean notifyResumed = false;
            boolean notifyReady = false;
            synchronized(this.lock) {
                if (this.isPlayable() && !this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.setSurface(this.surface);
                    this.seekToSavedPosition();
                    this.mediaPlayer.start();
                    ViewUtils.removeFromParent(this.frameView);
                    this.frameView = null;
                    this.playState = 3;
                    this.setKeepScreenOn(true);
                    if (!this.hasStarted) {
                        notifyStarted = true;
                        this.hasStarted = true;
                        // The first start clears savedPosition only after seekToSavedPosition has
                        // already used it.
                        this.savedPosition = 0;
                    } else {
                        notifyResumed = true;
                    }
                    // A pending restart takes priority over the resume notification and is
                    // consumed here.
                    if (this.restartPending) {
                        notifyResumed = false;
                        notifyReady = true;
                        this.restartPending = false;
                    }
                }
                if (notifyStarted) {
                    PlayCallback callback = startCallback.get();
                    if (callback != null) {
                        callback.onPlay();
                    }
                }
                if (notifyResumed) {
                    ResumeCallback callback = resumeCallback.get();
                    if (callback != null) {
                        callback.onResume();
                    }
                }
                if (notifyReady) {
                    ReadyCallback callback = readyCallback.get();
                    if (callback != null) {
                        callback.onReady();
                    }
                }
            }
        }
    }

    /**
     * Called from pause with lock held. It copies the texture view's current frame into a
     * clickable ImageView added to the same parent with the same params; if getBitmap yields null,
     * no overlay is added.
     */
    final void showFrozenFrame() {
        Bitmap bitmap = null;
        if (this.textureView != null) {
            bitmap = this.textureView.getBitmap();
        }
        if (bitmap != null) {
            ImageView imageView = new ImageView(this.context);
            this.frameView = imageView;
            this.frameView.setImageBitmap(bitmap);
            this.frameView.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ClickCallback callback = clickCallback.get();
                    if (callback != null) {
                        callback.onClick();
                    }
                }
            });
            this.currentParent.addView(frameView, this.currentParams);
        }
    }

    /**
     * Only a player that exists and is in state 1 counts, which is the state openMediaPlayer
     * leaves after prepareAsync.
     */
    public final boolean isPreparing() {
        boolean result = false;
        synchronized(this.lock) {
            result = this.mediaPlayer != null && this.playState == 1;
        }
        return result;
    }

    /**
     * The listener is built even when no view is added. A view is added only when none exists and
     * playback has not ended, so repeated visibility or focus events never stack texture views.
     */
    public final void addTextureView(@Nullable Runnable runnable) {
        final TextureListener surfaceTextureListener = new TextureListener(this, runnable);
        synchronized(this.lock) {
            if (this.textureView == null && !this.ended) {
                this.textureView = new TextureView(this.context);
                this.textureView.setSurfaceTextureListener(surfaceTextureListener);
                this.textureView.setOnClickListener(new TextureClickListener(this));
                this.currentParent.addView(this.textureView, this.currentParams);
            }
        }
    }

    public final boolean isVisibleOnScreen() {
        synchronized(lock) {
            return ViewUtils.isOnScreen(this.context, this);
        }
    }

    /**
     * Passes half the container's area as the threshold; a 1080 by 1920 container gives 1036800.
     */
    public final boolean isMostlyVisible() {
        synchronized(this.lock) {
            return ViewUtils.isVisibleArea(this.videoContainer, this.surfaceBounds, this.videoContainer.getWidth() * this.videoContainer.getHeight() / 2);
        }
    }

    /**
     * Returns durationMs once ended. It reads the player only while it is playing and not in
     * error; otherwise it returns the last saved value, so a paused or released player still
     * reports its last position.
     */
    public final int getCurrentPosition() {
        synchronized(lock) {
            if (this.ended) {
                return this.durationMs;
            } else if (this.playState != -1 && this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.savedPosition = this.mediaPlayer.getCurrentPosition();
            }
            return this.savedPosition;
        }
    }

    /**
     * Becoming visible again brings back a texture view if none is attached.
     */
    @Override
    public void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            this.addTextureView(null);
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (visibility == VISIBLE) {
            this.addTextureView(null);
        }
    }

    /**
     * Builds a new player, registers the listeners, applies the volume and starts asynchronous
     * preparation; playState becomes 1 only if every step succeeded. An IOException or
     * IllegalArgumentException sets both states to -1, and the failure is reported after lock is
     * released; any other exception propagates.
     */
    final void openMediaPlayer(Runnable runnable) {
        final MediaPlayer.OnPreparedListener onPreparedListener = new PreparedListener(this, runnable);
        final MediaPlayer.OnErrorListener errorListener = new VideoErrorListener(this);
        final MediaPlayer.OnInfoListener onInfoListener = new InfoListener(this);
        final MediaPlayer.OnCompletionListener onCompletionListener = new CompletionListener(this);
        final MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new SeekCompleteListener(this);
        boolean failed = false;
        synchronized(this.lock) {
            try {
                this.mediaPlayer = new MediaPlayer();
                this.updateVolume();
                this.mediaPlayer.setOnPreparedListener(onPreparedListener);
                this.mediaPlayer.setOnInfoListener(onInfoListener);
                this.mediaPlayer.setOnCompletionListener(onCompletionListener);
                this.mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
                this.mediaPlayer.setOnErrorListener(errorListener);
                this.mediaPlayer.setDataSource(this.videoUrl);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                this.mediaPlayer.prepareAsync();
                this.playState = 1;
            } catch(IOException e) {
                new StringBuilder("Unable to open video: ").append(this.videoUrl);
                this.playState = this.targetState = -1;
                failed = true;
            } catch(IllegalArgumentException e2) {
                new StringBuilder("Unable to open video: ").append(this.videoUrl);
                this.playState = this.targetState = -1;
                failed = true;
            }
        }
        if (failed) {
            reportOpenFailure();
        }
    }

    /**
     * Tells the error callback, outside lock as a player error is, that the video cannot be
     * opened, so its owner does not wait for a prepare that never comes.
     */
    final void reportOpenFailure() {
        ErrorCallback callBack = this.errorCallback.get();
        if (callBack != null) {
            callBack.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    // Runs the first tick right away unless one is already scheduled.
    final void startTickLoop() {
        Runnable tickRunnable = new TickRunnable(this);
        boolean notScheduled;
        synchronized(this.lock) {
            notScheduled = !this.updateScheduled;
        }
        if (notScheduled) {
            // This first tick runs on the caller's thread; later ticks are reposted through
            // handler.
            tickRunnable.run();
        }
    }

    /**
     * The tick callback fires right away so listeners see the new sound state without waiting for
     * the next tick.
     */
    public final void setSoundEnabled(boolean enable) {
        synchronized(this.lock) {
            this.soundEnabled = enable;
            this.updateVolume();
        }
        TickCallback callback = this.tickCallback.get();
        if (callback != null) {
            callback.onTick();
        }
    }

    /**
     * targetState 4, the screen flag and the pause callback apply even when nothing was playing.
     * The frame is captured while the player is paused and before playState changes. The callback
     * runs after lock is released.
     */
    public final void pause() {
        synchronized(this.lock) {
            if (this.isPlayable()) {
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.pause();
                    this.showFrozenFrame();
                    this.playState = 4;
                }
            }
            this.targetState = 4;
            this.setKeepScreenOn(false);
        }
        PauseCallback callback = this.pauseCallback.get();
        if (callback != null) {
            callback.onPause();
        }
    }

    /**
     * The video is offset inside the root-sized container by negative margins. For example,
     * videoWidth 1280 and cropX 320 give leftMargin -320 and rightMargin 960.
     */
    public VideoPlayerView(Context context, String videoUrl, int videoWidth, int videoHeight,
                           int cropX, int cropY, int rootWidth, int rootHeight) {
        super(context);
        this.context = context;
        this.videoUrl = videoUrl;
        this.videoContainer = new FrameLayout(context);
        // The container takes the root size, and the video view inside it gets the video size with
        // the crop margins.
        addView(videoContainer, new FrameLayout.LayoutParams(rootWidth, rootHeight));
        this.containerParams = new FrameLayout.LayoutParams(videoWidth, videoHeight);
        this.containerParams.leftMargin = -cropX;
        this.containerParams.topMargin = -cropY;
        this.containerParams.rightMargin = videoWidth - cropX;
        this.containerParams.bottomMargin = videoHeight - cropY;
        this.currentParent = this.videoContainer;
        this.currentParams = this.containerParams;
        handler = new Handler(Looper.getMainLooper());
        // Starts from a released, zeroed state, so the first start behaves as a fresh start.
        this.resetState();
    }

    /**
     * Clears every progress marker, so the next successful start fires onPlay again rather than
     * onResume.
     */
    protected final void resetState() {
        synchronized(this.lock) {
            this.releaseMediaPlayer();
            this.playState = 0;
            this.targetState = 0;
            this.hasStarted = false;
            this.ended = false;
            this.seekPending = false;
            this.savedPosition = 0;
        }
    }

    /**
     * Unlike resetState, this leaves playState, targetState and the progress flags unchanged.
     */
    public final void release() {
        synchronized(this.lock) {
            this.releaseMediaPlayer();
        }
    }

    public final boolean isPlaying() {
        synchronized(this.lock) {
            return this.isMediaPlaying();
        }
    }

    public final boolean wasStarted() {
        synchronized(this.lock) {
            return this.hasStarted;
        }
    }

    public final boolean isEnded() {
        synchronized(this.lock) {
            return this.ended;
        }
    }

    /**
     * Public callers get isPlayable under lock; the private check assumes lock is already held.
     */
    protected final boolean canPlay() {
        synchronized(this.lock) {
            return this.isPlayable();
        }
    }

    @Nullable
    final MediaPlayer getMediaPlayer() {
        synchronized(lock) {
            return mediaPlayer;
        }
    }

    /**
     * On API 24 and above, a window-focus listener adds a texture view when focus returns. On
     * losing focus it stops playback and removes both the current and the retired texture view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public final void onWindowFocusChanged(boolean focused) {
                    if (focused) {
                        VideoPlayerView.this.addTextureView(null);
                    } else {
                        synchronized(lock) {
                            stopPlayback();
                            if (textureView != null) {
                                TextureView oldView = textureView;
                                textureView = null;
                                ViewUtils.removeFromParent(oldView);
                            }
                            if (oldTextureView != null) {
                                TextureView oldView = oldTextureView;
                                oldTextureView = null;
                                ViewUtils.removeFromParent(oldView);
                            }
                        }
                    }
                }
            });
        }
    }
}
