/*
 * Plays one video inside a FrameLayout through a MediaPlayer that draws onto a TextureView,
 * applying an optional crop by scaling and offsetting the video's layout. State shared with the
 * listener classes (prepare, error, completion, seek, position polling) lives in package-visible
 * fields guarded by lock. Helpers such as isPlayable, seekToSavedPosition and releasePlayer take
 * no lock themselves and rely on callers that hold it. playState and targetState use -1 for error,
 * 0 for idle, 1 for preparing, 3 for playing and 4 for paused. A TextureView is added when the
 * view is attached or becomes visible, and everything is released on detach and, from API 24, on
 * focus loss.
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

class MovieView extends FrameLayout {
	static final String TAG = MovieView.class.toString();

	/**
	 * Guards the playback fields below; MediaErrorListener and PositionPoller synchronize on it
	 * too. Java monitors are reentrant, so locked methods may call each other.
	 */
	final Object lock = new Object();

	// このビューが取り付けられたコンテキスト
	private final Context context;

	// 広告の仕様
	private final AdSize movieSpec;

	/**
	 * Passed to setDataSource each time a player is prepared, including retries after an error.
	 */
	final String videoUrl;

	// 再生が終わった場合は True
	boolean ended;

	// 再生の開始通知の状態
	private boolean hasStarted;

	/**
	 * Null before the first prepare and after any release; each prepareMediaPlayer call assigns a
	 * new player.
	 */
	@Nullable
	MediaPlayer mediaPlayer;
	// 再生状態
	int playState;
	// 最終的に遷移したい再生状態
	int targetState;

	// 保存した位置にシークする必要があるか?
	boolean needsSeek;

	// 次の再生開始時にシーク通知を出すか?
	boolean pendingStart;

	// 最後に取得した再生位置.
	int lastPosition;

	// 動画が表示されるビュー
	@Nullable
	TextureView textureView;

	/**
	 * Holds the TextureView and any snapshot ImageView. It fills this view, while its children are
	 * sized and offset by contentParams to apply the crop.
	 */
	private final FrameLayout contentLayout;

	/**
	 * One params object is shared by every child of contentLayout; onMeasure rewrites its fields
	 * and reapplies it to all children.
	 */
	private final FrameLayout.LayoutParams contentParams;

	// 一時的な静止画を表示するビュー. 再生開始時に取り除かれる.
	@Nullable
	private ImageView snapshotView;

	// ウィンドウのフォーカスに応じて TextureView を作成・解放する.
	private final ViewTreeObserver.OnWindowFocusChangeListener focusListener =
			new ViewTreeObserver.OnWindowFocusChangeListener() {

				@Override
				public final void onWindowFocusChanged(final boolean hasFocus) {
					if (hasFocus) {
						addTextureView(null);
					} else {
						releaseAll();
					}
				}
			};

	// Video surface
	@Nullable
	Surface surface;

	// 開きなおしの許容回数
	int errorRetries = 3;

	// ミュートの状態
	private boolean audible = true;

	// 一定間隔でコールバックを実行する予約がされていれば ture
	boolean positionPolling = false;

	/**
	 * Reused by isMostlyVisible so no Rect is allocated per call.
	 */
	private final Rect visibleRect = new Rect();

	// textureView が無い状態で位置の監視を続ける残り回数
	int textureWaits = 3;

	// 動画の長さ (ms). 終了後は位置として返す.
	int durationMs;

	// 動画のクロップ領域
	@Nullable
	private AdData.AdCreative.CropArea cropSize = null;

	/**
	 * Set by setMovieLayout and cleared by onMeasure. It forces a relayout even when the measure specs
	 * have not changed.
	 */
	private boolean sizeChanged = false;

	// ポジション・チェック用ハンドラ
	final Handler mainHandler;

	// コールバック
	final AtomicReference<Object> holder =
			new AtomicReference<Object>();
	/**
	 * Each slot is read with get() at notification time, so a listener can be swapped from any
	 * thread; an empty slot just skips the callback.
	 */
	final AtomicReference<StartListener> startListener =
			new AtomicReference<StartListener>();
	final AtomicReference<CompletionListener> completionListener =
			new AtomicReference<CompletionListener>();
	final AtomicReference<PauseListener> pauseListener =
			new AtomicReference<PauseListener>();
	final AtomicReference<ResumeListener> resumeListener =
			new AtomicReference<ResumeListener>();
	final AtomicReference<SeekListener> seekListener =
			new AtomicReference<SeekListener>();
	final AtomicReference<PositionListener> positionListener =
			new AtomicReference<PositionListener>();
	final AtomicReference<ErrorListener> errorListener =
			new AtomicReference<ErrorListener>();

	/**
	 * Holds the TextureView retired by the previous releaseResources. It is kept until the next
	 * releaseResources schedules its removal or releaseAll removes it.
	 */
	@Nullable
	private TextureView oldTextureView;

	/**
	 * These are the last measure specs seen by onMeasure; together with sizeChanged they decide
	 * whether child layout params are recomputed.
	 */
	private int lastWidthSpec;

	private int lastHeightSpec;

	/**
	 * Not synchronized itself; reset calls it under lock. The current TextureView becomes
	 * oldTextureView instead of being removed at once, and the view it displaces loses its surface
	 * listener and is removed from its parent 600 ms later on the main thread.
	 */
	final void releaseResources() {
		setKeepScreenOn(false);

		if (this.mediaPlayer != null) {
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}

		// textureView を置き換える.
		if (this.oldTextureView != null) {
			this.oldTextureView.setSurfaceTextureListener(null);
			// 600 ms 後に削除する.
			final TextureView toRelease = this.oldTextureView;
			this.mainHandler.postDelayed(new Runnable() {

				@Override
				public final void run() {
					ViewUtils.removeFromParent(toRelease);
				}
			}, 600);
		}
		// This must follow the block above, so that the view retired now, and not the one just
		// scheduled for removal, is the one kept.
		this.oldTextureView = this.textureView;
		this.textureView = null;

		if (this.surface != null) {
			this.surface.release();
			this.surface = null;
		}
	}

	interface StartListener {
		void onStart();
	}

	interface CompletionListener {
		void onComplete();
	}

	interface PauseListener {
		void onPause();
	}

	interface ResumeListener {
		void onResume();
	}

	interface SeekListener {
		void onSeek();
	}

	interface PositionListener {
		void onPosition();
	}

	interface ErrorListener {
		void onError(int what, int extra);
	}

	/**
	 * True when at least half of contentLayout's area is visible; for a 400 x 300 layout the
	 * threshold is 60000 px.
	 */
	public final boolean isMostlyVisible() {
		synchronized (this.lock) {
			final int minVisibleArea =
					this.contentLayout.getWidth() * this.contentLayout.getHeight() / 2;
			return ViewUtils.isVisibleArea(this.contentLayout, this.visibleRect, minVisibleArea);
		}
	}

	public final boolean isSoundEnabled() {
		synchronized (this.lock) {
			return this.audible;
		}
	}

	public final boolean isPreparing() {
		synchronized (this.lock) {
			// State 1 is set by prepareMediaPlayer right after prepareAsync.
			return this.mediaPlayer != null && this.playState == 1;
		}
	}

	public final boolean isOnScreen() {
		synchronized (this.lock) {
			return ViewUtils.isOnScreen(this.context, this);
		}
	}

	/**
	 * Returns to idle with no player or surface and clears the progress flags, so the next start
	 * counts as a first start and plays from position 0.
	 */
	protected final void reset() {
		synchronized (this.lock) {
			releaseResources();
			this.playState = 0;
			this.targetState = 0;
			this.hasStarted = false;
			this.ended = false;
			this.needsSeek = false;
			this.lastPosition = 0;
		}
	}

	// プレイヤーとサーフェスを解放する.
	final void releasePlayer() {
		// なるべく早く停止する.
		this.targetState = 0;
		// releasePlayer takes no lock of its own; releaseAll calls it under lock, and pause
		// reenters the same monitor and fires the pause listener.
		if (isPlayingNow()) {
			pause();
		}
		// Makes the first start after re-preparing seek back to lastPosition.
		this.needsSeek = true;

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

	@Nullable
	final MediaPlayer getMediaPlayer() {
		synchronized (this.lock) {
			return this.mediaPlayer;
		}
	}

	final void setMovieLayout(@Nullable final AdData.AdCreative.CropArea cropArea) {
		synchronized (this.lock) {
			// サイズが変化した場合だけ更新する.
			if (cropArea == null && this.cropSize == null) {
				// do nothing
			} else if (cropArea != null && cropArea.equals(this.cropSize)) {
				// do nothing
			} else {
				// On the next measure, onMeasure sees this flag and recomputes child params even
				// if the specs are unchanged. Nothing here requests that measure.
				this.sizeChanged = true;
				this.cropSize = cropArea;
			}
		}
	}

	public final void setSoundEnabled(final boolean audible) {
		synchronized (this.lock) {
			this.audible = audible;
			applyVolume();
		}
		// The position listener is notified after the lock is released, even when the sound state
		// did not change.
		final PositionListener positionCallback = this.positionListener.get();
		if (positionCallback != null) {
			positionCallback.onPosition();
		}
	}

	public final void start() {
		boolean needSeek = false;
		boolean needResume = false;
		boolean needStart = false;
		// TextureView がまだセットされていなければ追加する.
		boolean needCreateTextureView;
		synchronized (this.lock) {
			// A fresh or released view (targetState 0), or one without a TextureView, only gets a
			// view added. addTextureView does nothing when a view already exists, so in that case
			// this call starts nothing and only records targetState 3.
			needCreateTextureView = this.targetState == 0 || this.textureView == null;
			this.targetState = 3;
		}
		if (needCreateTextureView) {
			addTextureView(null /* ready callback */);
		} else {
			synchronized (this.lock) {
				// Without a surface, or while idle, preparing or in error, this branch is skipped
				// and no callback fires.
				if (isPlayable() && !this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.setSurface(this.surface);
					// This runs before start, so a player re-prepared after releasePlayer resumes
					// at lastPosition.
					seekToSavedPosition();
					this.mediaPlayer.start();
					ViewUtils.removeFromParent(this.snapshotView);
					this.snapshotView = null;
					this.playState = 3;
					setKeepScreenOn(true);
					// 初回の再生なら開始通知, それ以外は再開通知.
					if (!this.hasStarted) {
						this.hasStarted = true;
						this.lastPosition = 0;
						needStart = true;
					} else {
						needResume = true;
					}
					// A pending start turns the resume notification into a seek notification; on a
					// first start the start notification still fires as well.
					if (this.pendingStart) {
						this.pendingStart = false;
						needResume = false;
						needSeek = true;
					}
				}
				// These callbacks run inside the synchronized block, so a listener that calls back
				// into this view reenters the same monitor.
				if (needStart) {
					final StartListener startCallback = this.startListener.get();
					if (startCallback != null) {
						startCallback.onStart();
					}
				}
				if (needResume) {
					final ResumeListener resumeCallback = this.resumeListener.get();
					if (resumeCallback != null) {
						resumeCallback.onResume();
					}
				}
				if (needSeek) {
					final SeekListener seekCallback = this.seekListener.get();
					if (seekCallback != null) {
						seekCallback.onSeek();
					}
				}
			}
		}
	}

	public final void pause() {
		synchronized (this.lock) {
			// A snapshot is taken only when a playing player is actually paused. targetState
			// becomes 4 and the pause listener fires even when nothing was playing.
			if (isPlayable() && this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.pause();
				captureSnapshot();
				this.playState = 4;
			}
			this.targetState = 4;
			setKeepScreenOn(false);
		}
		final PauseListener pauseCallback = this.pauseListener.get();
		if (pauseCallback != null) {
			pauseCallback.onPause();
		}
	}

	public final boolean isPlaying() {
		synchronized (this.lock) {
			return isPlayingNow();
		}
	}

	/**
	 * Lock-free; its callers isPlaying, releasePlayer and PositionPoller hold lock.
	 */
	boolean isPlayingNow() {
		return this.mediaPlayer != null && isPlayable() && this.mediaPlayer.isPlaying();
	}

	public final boolean hasViewThrough() {
		synchronized (this.lock) {
			return this.ended;
		}
	}

	public final int getCurrentPosition() {
		synchronized (this.lock) {
			// After the end, this returns the duration. While the player is not
			// playing, it returns the last value read, so no call is made to a player that is idle
			// or in error.
			if (this.ended) {
				return this.durationMs;
			} else if (this.playState == -1 || this.mediaPlayer == null || !this.mediaPlayer.isPlaying()) {
				return this.lastPosition;
			} else {
				this.lastPosition = this.mediaPlayer.getCurrentPosition();
				return this.lastPosition;
			}
		}
	}

	protected final boolean isPlayableNow() {
		synchronized (this.lock) {
			return isPlayable();
		}
	}

	// 保存した位置へ必要ならシークする.
	final void seekToSavedPosition() {
		// needsSeek is cleared before seeking, so the saved position is applied once per release.
		if (isPlayable() && this.needsSeek && this.mediaPlayer != null) {
			this.needsSeek = false;
			this.mediaPlayer.seekTo(this.lastPosition);
		}
	}

	// 動画を置き換えるための画像を作る.
	private void captureSnapshot() {
		// Runs under lock from pause. The bitmap stands in for the video until start removes
		// snapshotView.
		Bitmap image = null;
		if (this.textureView != null) {
			image = this.textureView.getBitmap();
		}
		// 画像が取れた場合のみ表示する.
		if (image != null) {
			this.snapshotView = new ImageView(this.context);
			this.snapshotView.setImageBitmap(image);
			this.contentLayout.addView(this.snapshotView, this.contentParams);
		}
	}

	/**
	 * A non-null surface is required in addition to the state check, so a prepared player cannot
	 * start without one.
	 */
	private boolean isPlayable() {
		// playState が ERROR / IDLE / PREPARING の時は再生できない
		return this.mediaPlayer != null &&
				this.surface != null &&
				this.playState != -1 &&
				this.playState != 0 &&
				this.playState != 1;
	}

	@Override
	public void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Repeated visibility events add at most one view, because addTextureView does nothing
		// while a TextureView exists.
		if (visibility == View.VISIBLE) {
			addTextureView(null /* ready callback */);
		}
	}

	@Override
	public void onVisibilityChanged(@NonNull final View changedView, final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			addTextureView(null /* ready callback */);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		addTextureView(null /* ready callback */);
		// The window-focus hook exists only from API 24. The matching removal in
		// onDetachedFromWindow is limited to the same versions; its releaseAll runs on all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			getViewTreeObserver().addOnWindowFocusChangeListener(this.focusListener);
		}
	}

	// TextureView の生成
	public final void addTextureView(@Nullable final Runnable onReady) {
		// Created outside lock. It is discarded when a TextureView already exists or the video has
		// ended.
		final TextureListener textureListener = new TextureListener(this, onReady);
		synchronized (this.lock) {
			// Once ended is set, no TextureView is created again for this view.
			if (this.textureView == null && !this.ended) {
				this.textureView = new TextureView(this.context);
				this.textureView.setSurfaceTextureListener(textureListener);
				this.contentLayout.addView(this.textureView, this.contentParams);
			}
		}
	}

	/**
	 * Decides whether PositionPoller keeps polling. It always continues while a TextureView
	 * exists; otherwise, starting from 3, it returns true three more times (3, 2, 1) and then
	 * false. The counter keeps falling below 0 on later calls.
	 */
	final boolean shouldWaitTexture() {
		synchronized (this.lock) {
			// textureView があれば監視を続ける
			if (this.textureView != null) {
				return true;
			} else {
				// textureView が無ければ残り回数の分だけ続ける
				if (this.textureWaits-- > 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releases the player, the surface and both TextureViews immediately; on API 24+ it also
		// drops the focus listener added on attach.
		releaseAll();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			getViewTreeObserver().removeOnWindowFocusChangeListener(this.focusListener);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// サイズ指定かクロップ領域が変わった時だけ子ビューのレイアウトを更新する.
		if (this.lastWidthSpec != widthMeasureSpec ||
				this.lastHeightSpec != heightMeasureSpec ||
				this.sizeChanged) {

			this.lastWidthSpec = widthMeasureSpec;
			this.lastHeightSpec = heightMeasureSpec;
			this.sizeChanged = false;

			final int w = MeasureSpec.getSize(widthMeasureSpec);
			final int h = MeasureSpec.getSize(heightMeasureSpec);
			if (this.cropSize == null) {
				this.contentParams.width = w;
				this.contentParams.height = h;
				this.contentParams.topMargin = 0;
				this.contentParams.leftMargin = 0;
			} else {
				// Scales the video so the crop area fills the view. Example: a 1280 x 720 movie
				// with a crop at x 320, y 180 of size 640 x 360, shown in a 320 x 180 view, gives
				// params of 640 x 360 with a top margin of -90 and a left margin of -160. Crop
				// width and height must be non-zero, and integer division truncates.
				this.contentParams.width = w * this.movieSpec.width / this.cropSize.width;
				this.contentParams.height = h * this.movieSpec.height / this.cropSize.height;
				this.contentParams.topMargin = -this.cropSize.y * this.contentParams.height / this.movieSpec.height;
				this.contentParams.leftMargin = -this.cropSize.x * this.contentParams.width / this.movieSpec.width;
			}

			// Applies the shared params to every child, including any snapshot view.
			for (int i = 0, n = this.contentLayout.getChildCount(); i < n; i++) {
				this.contentLayout.getChildAt(i).setLayoutParams(this.contentParams);
			}
		}
		// Called whether or not the params changed, so this view always measures itself normally.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@SuppressWarnings("deprecation")
	final void prepareMediaPlayer(final Runnable onReady) {
		// Listeners are created before taking lock; each holds a reference to this view.
		final PreparedListener preparedListener = new PreparedListener(this, onReady);
		final InfoListener infoListener = new InfoListener(this);
		final CompletionHandler completionHandler = new CompletionHandler(this);
		final SeekHandler seekHandler = new SeekHandler(this);
		final MediaErrorListener mediaErrorListener = new MediaErrorListener(this);
		boolean failed = false;

		synchronized (this.lock) {
			try {
				this.mediaPlayer = new MediaPlayer();
				// applyVolume reads the mediaPlayer field, so it must follow the assignment above.
				applyVolume();

				this.mediaPlayer.setOnPreparedListener(preparedListener);
				this.mediaPlayer.setOnInfoListener(infoListener);
				this.mediaPlayer.setOnCompletionListener(completionHandler);
				this.mediaPlayer.setOnSeekCompleteListener(seekHandler);
				this.mediaPlayer.setOnErrorListener(mediaErrorListener);
				this.mediaPlayer.setDataSource(this.videoUrl);
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				// Preparation completes asynchronously; while playState is 1, isPlayable returns
				// false.
				this.mediaPlayer.prepareAsync();
				this.playState = 1;
			} catch (final IOException e) {
				new StringBuilder("Unable to open video: ").append(this.videoUrl);
				// Open failures set both states to -1 and are reported after the lock is released.
				this.playState = -1;
				this.targetState = -1;
				failed = true;
			} catch (final IllegalArgumentException e) {
				new StringBuilder("Unable to open video: ").append(this.videoUrl);
				this.playState = -1;
				this.targetState = -1;
				failed = true;
			}
		}
		if (failed) {
			reportOpenFailure();
		}
	}

	/**
	 * Tells the error listener, outside lock as a player error is, that the video cannot be
	 * opened, so its owner does not wait for a prepare that never comes.
	 */
	final void reportOpenFailure() {
		final ErrorListener errorCallback = this.errorListener.get();
		if (errorCallback != null) {
			errorCallback.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	// 予約されていなければ位置の監視を開始する.
	final void startPositionPolling() {
		// Runs the first poll immediately on the calling thread; that poll then reposts itself
		// every 200 ms on mainHandler. run rechecks positionPolling under lock before posting.
		final Runnable poller = new PositionPoller(this);
		boolean notPolling;
		synchronized (this.lock) {
			notPolling = !this.positionPolling;
		}
		if (notPolling) {
			poller.run();
		}
	}

	private void applyVolume() {
		if (this.mediaPlayer != null) {
			// Muting sets both channels to 0.0 without pausing; the volume is reapplied to every
			// new player in prepareMediaPlayer.
			final float volume = this.audible ? 1.0f : 0.0f;
			this.mediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Unlike releaseResources, this removes both TextureViews at once instead of after 600 ms,
	 * leaving nothing in oldTextureView. It runs on detach and when the focus listener reports
	 * lost focus.
	 */
	private void releaseAll() {
		synchronized (this.lock) {
			releasePlayer();
			if (this.textureView != null) {
				final TextureView current = this.textureView;
				this.textureView = null;
				ViewUtils.removeFromParent(current);
			}
			if (this.oldTextureView != null) {
				final TextureView previous = this.oldTextureView;
				this.oldTextureView = null;
				ViewUtils.removeFromParent(previous);
			}
		}
	}

	public MovieView(final Context ctx, final AdSize spec, final String videoUrl) {
		super(ctx);
		this.context = ctx;
		this.movieSpec = spec;
		this.videoUrl = videoUrl;
		// contentLayout fills this view; contentParams starts at 0 x 0 and gets its size in the
		// first onMeasure.
		this.contentLayout = new FrameLayout(ctx);
		addView(this.contentLayout, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.contentParams = new FrameLayout.LayoutParams(0, 0);
		// Bound to the main looper regardless of the constructing thread, so delayed view removals
		// and position polls run on the main thread.
		this.mainHandler = new Handler(Looper.getMainLooper());
		// Starts from a clean state: no player, state 0, not ended.
		reset();
	}

}
