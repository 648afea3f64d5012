/*
 * Drives one ad slot through loading, display, playback and close. It moves a state guarded by
 * stateLock from NOT_LOADED through LOADING and LOADED to CLOSED, or to ERROR from any point. Each
 * playback event becomes server beacons, third-party tracker requests and listener calls.
 * startLoading must run first, then onAdLoaded stores the SizedAd that most later methods read
 * through sizedAdRef, and attachPlayer installs listener objects on the media player before
 * preparing it. Once-only beacons are held back by flags and by a per-kind record of sent URLs,
 * while click, rewind, pause and resume trackers go out every time. Events sent through
 * sendAdEvent reach the tracking session on the main thread.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/*
 * 広告の表示に責任をもつクラスです。
 */
class AdPresenter {
	static final String TAG = AdPresenter.class.getName();

	/* フィールド群 */

	// イベント送信用
	final AdController beaconSender;

	// ビーコンURL生成用
	final private UrlBuilder urlBuilder;

	// slotId
	final String slotId;

	// コンテキスト
	final private Context context;

	// AdView参照
	@Nullable
	final AdContainerView adView;

	/**
	 * Shared with whoever created this presenter. A non-null code here makes startLoading refuse,
	 * is polled by onUpdate, and replaces the code passed to reportError.
	 */
	private final AtomicReference<FiveAdListener.ErrorCode> errorRef;

	/**
	 * Created by attachPlayer for the current player and handed to the full-screen controller;
	 * null until a player is attached.
	 */
	@Nullable
	VideoController videoController;

	// 動画プレイヤー参照
	final AtomicReference<MediaAdView> videoPlayerRef = new AtomicReference<>(null);

	// 受信したレスポンス
	final AtomicReference<SizedAd> sizedAdRef = new AtomicReference<>(null);

	// トラッキングセッション
	AdPlayerSdk.Session trackingSession = null;

	// stateLockで排他する
	FiveAdState state = FiveAdState.NOT_LOADED;

	AtomicInteger recoveryCount = new AtomicInteger(0);

	// 各種コールバック
	final AtomicReference<AdEventListener> listenerRef = new AtomicReference<>(null);

	// メインスレッドハンドラ
	final Handler mainHandler;

	// インタンス生成時のパラメータ
	private final boolean useDirectLaunch;
	// リカバリ用のフラグ
	AtomicBoolean recovering = new AtomicBoolean(false);

	// 音声設定
	final AtomicBoolean soundEnabled = new AtomicBoolean(true);

	/* 同期 */

	// 状態変更で利用
	final Object stateLock = new Object();

	/* 広告ごとの変数 */

	final AdSelector storage;

	// トラッキング
	// 定数
	final AdSlotSpec beaconContext;
	// リクエスト毎
	private final List<AdData.Beacon> trackers = new ArrayList<>();

	// 重複送信を抑制しないビーコン種別
	private final Set<AdData.BeaconKind> immediateBeaconTypes =
			new HashSet<>(Arrays.asList(AdData.BeaconKind.CLICK_BEACON,
					AdData.BeaconKind.REWIND,
					AdData.BeaconKind.PAUSE,
					AdData.BeaconKind.RESUME));

	/**
	 * Per-kind record of tracker URLs already sent, filled lazily by fireBeacon; kinds in
	 * immediateBeaconTypes never enter it.
	 */
	private EnumMap<AdData.BeaconKind, Set<String>> sentBeacons = new EnumMap<>(AdData.BeaconKind.class);
	// ppは一回だけ
	private boolean ppSent = false;
	/**
	 * Guard the view-through beacon and the VIMP beacon, so each is sent at most once per
	 * presenter.
	 */
	private boolean viewThroughSent = false;
	private boolean vimpSent = false;
	/**
	 * Indexed 1 to 3 by the quarter reached in onUpdate; for a 20000 ms ad, PLAY_TIME goes out
	 * once each at 5000, 10000 and 15000 ms.
	 */
	private final boolean[] playTimeSent = new boolean[4];

	// 前回のonUpdateで参照したエラー
	@Nullable
	private FiveAdListener.ErrorCode lastErrorCode = null;

	/**
	 * Reads under stateLock so the caller sees the latest transition made by any thread.
	 */
	public final FiveAdState getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	final void setListener(AdEventListener listener) {
		this.listenerRef.set(listener);
	}

	/**
	 * Only stores collaborators. The slot spec uses the app ID the SDK holds at this moment, and
	 * the handler is bound to the main looper, so the presenter can be built on any thread.
	 */
	AdPresenter(Context context,
				String slotId,
				@Nullable AdContainerView adView,
				AdSelector storage,
				UrlBuilder urlBuilder,
				AdController beaconSender,
				AtomicReference<FiveAdListener.ErrorCode> errorRef,
				boolean useDirectLaunch) {
		this.context = context;
		this.slotId = slotId;
		this.adView = adView;
		this.storage = storage;
		this.urlBuilder = urlBuilder;
		this.beaconSender = beaconSender;
		this.errorRef = errorRef;
		this.useDirectLaunch = useDirectLaunch;
		this.beaconContext = new AdSlotSpec(AdSdk.getInstance().environment.appConfig.appId, slotId);
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Moves NOT_LOADED to LOADING and returns whether loading may go on. A pending shared error,
	 * or any other starting state, is reported and refused. The check and the change share one
	 * lock, so two concurrent calls cannot both succeed. The OS check comes after the transition,
	 * so an OS below ICE_CREAM_SANDWICH ends in ERROR through reportError.
	 */
	public final boolean startLoading() {
		final FiveAdListener.ErrorCode errorCode = errorRef.get();
		if (errorCode != null) {
			this.reportError(errorCode, 0, null);
			return false;
		}
		synchronized (stateLock) {
			if (this.state != FiveAdState.NOT_LOADED) {
				this.reportError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
				return false;
			}
			this.state = FiveAdState.LOADING;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.reportError(FiveAdListener.ErrorCode.UNSUPPORTED_OS_VERSION, 0, null);
			return false;
		}

		this.applySound(AdSdk.getInstance().isSoundEnabled());
		return true;
	}

	/**
	 * The ad is stored and its trackers collected before the state check, so even an INVALID_STATE
	 * report already carries this ad. Only LOADING becomes LOADED. The LOAD beacon, the LOADED
	 * trackers and the listener's onLoad then follow, in that order.
	 */
	public final void onAdLoaded(SizedAd sizedAd) {
		sizedAdRef.set(sizedAd);
		if (sizedAd.ad.beacons != null) {
			this.trackers.addAll(sizedAd.ad.beacons);
		}
		if (sizedAd.ad.clickInfo != null && sizedAd.ad.clickInfo.beacons != null) {
			this.trackers.addAll(sizedAd.ad.clickInfo.beacons);
		}

		synchronized (stateLock) {
			if (this.state != FiveAdState.LOADING) {
				this.reportError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
				return;
			}
			this.state = FiveAdState.LOADED;
		}

		beaconSender.sendBeacon(sizedAd.ad,
				sizedAd.adFormat,
				beaconContext,
				this.slotId,
				sizedAd.impressionTimestampMs,
				soundEnabled.get(),
				0,
				BeaconType.LOAD,
				getPlayMode(),
				null);
		fireBeaconsOfType(AdData.BeaconKind.LOADED);
		final AdEventListener listener = listenerRef.get();
		if (listener != null) {
			listener.onLoad();
		}
	}

	/**
	 * Reports the shared code if one is set, otherwise the given one, to the server, fires ERROR
	 * trackers, and passes the same code to the listener. Storage marks the ad failed only when it
	 * has click info and is not content delivery. The ad fields of the report are null when no ad
	 * has loaded yet.
	 */
	public final void reportError(FiveAdListener.ErrorCode errorCode, @Nullable Integer playTimeMs, @Nullable String msg) {
		synchronized (stateLock) {
			// Any error moves the state to ERROR, whatever it was before. onClose still accepts
			// ERROR.
			this.state = FiveAdState.ERROR;
		}
		new StringBuilder().append("error: ").append(errorCode)
				.append(", ").append(msg);

		final FiveAdListener.ErrorCode sharedError = errorRef.get();
		FiveAdListener.ErrorCode eventErrorCode;
		if (sharedError != null) {
			eventErrorCode = sharedError;
		} else {
			eventErrorCode = errorCode;
		}
		SizedAd sizedAd = sizedAdRef.get();
		// ロード前のエラーではsizedAdが存在しない
		beaconSender.reportError(beaconContext,
				slotId,
				eventErrorCode,
				msg,
				sizedAd != null ? sizedAd.ad : null,
				sizedAd != null ? sizedAd.adFormat : null,
				sizedAd != null ? Long.valueOf(sizedAd.impressionTimestampMs) : null,
				Boolean.valueOf(soundEnabled.get()),
				playTimeMs);

		fireBeaconsOfType(AdData.BeaconKind.ERROR);

		if (sizedAd != null && sizedAd.ad.clickInfo != null && !sizedAd.isContentDelivery) {
			storage.markFailed(sizedAd.ad.key);
		}

		// リスナー通知
		final AdEventListener listener = listenerRef.get();
		if (listener != null) {
			listener.onError(eventErrorCode);
		}
	}

	/**
	 * With no player, this replays from 0 with beacons; with a player, it replays from the current
	 * position.
	 */
	public final void replay() {
		final MediaAdView player = videoPlayerRef.get();
		if (player == null) {
			onReplay(0, true);
		} else {
			final boolean wasPlaying = player.isPlaying() || player.hasViewThrough();
			// Once the replay triggers the player's state listener, it restores the playing state
			// captured here; a video that has ended counts as playing, so its replay plays.
			player.stateListener.set(v -> {
				v.setPaused(!wasPlaying);
			});
			onReplay(player.getCurrentPosition(), true);
		}
	}

	/**
	 * Does nothing before onAdLoaded. It registers the player, applies the current sound flag and
	 * attaches the controller to the inline view if one exists. It installs one listener object
	 * per player callback before prepareMediaPlayer is called. The tracking start task is passed
	 * only when the tracker is ready, no session exists yet and the asset's impression type is
	 * OnLoad.
	 */
	public final void attachPlayer(MediaAdView player) {
		final SizedAd sizedAd = sizedAdRef.get();
		if (sizedAd == null) {
			return;
		}

		videoPlayerRef.set(player);
		videoController = new VideoController(player);

		player.setSoundEnabled(soundEnabled.get());
		if (adView != null) {
			videoController.attachView(adView);
		}

		player.startListener.set(new MediaAdViewStartListener(player));
		player.completionListener.set(new MediaAdViewCompletionListener(player));
		player.pauseListener.set(new MediaAdViewPauseListener(player));
		player.resumeListener.set(new MediaAdViewResumeListener(player));
		player.seekListener.set(new MediaAdViewSeekListener(player));
		player.positionListener.set(new MediaAdViewPositionListener(player));
		player.errorListener.set(new MediaAdViewErrorListener(player));

		// OnLoad指定の場合は動画の準備完了時にトラッキングを開始する
		player.prepareMediaPlayer(AdPlayerSdk.getTrackerState() == TrackerState.READY
				&& this.trackingSession == null
				&& sizedAd.ad.tracking != null
				&& sizedAd.ad.tracking.asset != null
				&& sizedAd.ad.tracking.asset.impressionType == AdData.ImpressionType.OnLoad
				? createStartTask() : null);
	}

	/**
	 * CLICK_BEACON trackers fire at once on the caller's thread. Building the redirect beacon URL
	 * and launching it happen on a new thread, using snapshots of the listener, the sound flag,
	 * the click info and the slot taken here.
	 */
	public final void onClick(int playTimeMs) {
		final SizedAd sizedAd = sizedAdRef.get();
		if (sizedAd == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on onClick()");
			return;
		}
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on onClick()");
			return;
		}
		final AdEventListener listener = listenerRef.get();
		final boolean soundEnabledSnapshot = soundEnabled.get();
		final AdData.ClickInfo clickInfoSnapshot = sizedAdSnapshot.ad.clickInfo;
		final String slot = this.slotId;
		fireBeaconsOfType(AdData.BeaconKind.CLICK_BEACON);

		// The intent opens the built beacon URL, not the redirect URL itself; "to" carries the
		// redirect URL as a parameter of that beacon.
		final Runnable startClickIntent = new Runnable() {
			@Override
			public void run() {
				/*
				 * クリック beaconの作成
				 */
				final Map<String, String> additionalParams =
						buildBeaconParams(clickInfoSnapshot,
								clickInfoSnapshot != null
										&&
										clickInfoSnapshot.ppTrigger != null
										&&
										clickInfoSnapshot.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.CLICK);
				// When click info exists but has no redirect URL, nothing is launched and the
				// listener is not told of the click. When there is no click info at all, the URL
				// is built without "to".
				if (clickInfoSnapshot != null) {
					if (clickInfoSnapshot.redirectUrl == null) {
						return;
					}
					additionalParams.put("to", clickInfoSnapshot.redirectUrl);
				}
				// tp is the REDIRECT beacon code and sm the current play mode code, both as
				// decimal strings.
				additionalParams.put("tp", BeaconType.REDIRECT.code + "");
				additionalParams.put("sm", getPlayMode().code + "");

				final String clickBeaconUrl = urlBuilder.buildBeaconUrl("bc",
						sizedAdSnapshot.ad,
						sizedAdSnapshot.adFormat,
						beaconContext,
						slot,
						sizedAdSnapshot.impressionTimestampMs,
						soundEnabledSnapshot,
						playTimeMs,
						additionalParams);

				/*
				 * クリック遷移の作成
				 */
				final Uri uri = Uri.parse(clickBeaconUrl);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The new-task flag lets the stored context start an activity even when it is not
				// an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// When the configured app ID equals this literal, the intent goes to the SDK's own
				// queue and onClick is posted to the main thread, so the ad's redirect type is not
				// consulted.
				if (AdSdk.getInstance().environment.appConfig.appId.equals("YOUR_APP_ID")) {
					AdSdk.getInstance().post(new ActivityLauncher(context, intent));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onClick();
							}
						}
					});
					return;
				}

				// With direct launch, the SDK gets the intent for this slot, and the listener is
				// called on this worker thread rather than on the main thread.
				if (useDirectLaunch) {
					AdSdk.getInstance().launchRedirect(slot, intent);
					if (listener != null) {
						listener.onClick();
					}
					return;
				}

				/*
				 * 遷移を開始
				 */
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The redirect type decides what the click does. The listener's onClick
						// runs after every type, including REDIRECT_IN_WEBVIEW, which opens
						// nothing here.
						final AdData.RedirectType redirectType = sizedAdSnapshot.ad.redirectType;
						if (redirectType == AdData.RedirectType.REDIRECT_IN_BROWSER) {
							startIntent(intent);
						} else if (redirectType == AdData.RedirectType.REDIRECT_IN_WEBVIEW) {
							// 何もしない
						} else if (redirectType == AdData.RedirectType.BEACON) {
							// 遷移せずビーコンのみ送信
							sendRedirectBeacon(playTimeMs);
						} else if (redirectType == AdData.RedirectType.REDIRECT_TO_APP) {
							final String appUrl = sizedAdSnapshot.ad.appUrl;
							if (appUrl == null) {
								// fallback to redirect in browser
								startIntent(intent);
							} else {
								// The REDIRECT beacon goes out before the app launch, so it is
								// sent even when the app intent fails and the browser fallback
								// opens the beacon URL.
								sendRedirectBeacon(playTimeMs);
								try {
									final Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
									appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
									// Clearing the component, and the selector on API levels that
									// have it, leaves the system to resolve the parsed intent from
									// its action, data and categories. Any failure while parsing
									// or starting falls back to the browser.
									appIntent.setComponent(null);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
										appIntent.setSelector(null);
									}
									context.startActivity(appIntent);
								} catch (Throwable t) {
									new StringBuilder("failed to open appUrl: ").append(appUrl)
											.append(", fallback to redirect in browser...");
									startIntent(intent);
								}
							}
						}
						if (listener != null) {
							listener.onClick();
						}
					}
				});
			}
		};
		// A plain thread is used, so URL building runs off the caller's thread; UI work inside it
		// is posted back through mainHandler.
		new Thread(startClickIntent).start();
	}

	/**
	 * Accepted from LOADED, SHOWING or ERROR and moved to CLOSED under the lock. A second call
	 * therefore finds CLOSED and reports INVALID_STATE instead of closing twice.
	 */
	public final void onClose(int playTimeMs) {

		synchronized (stateLock) {
			if (state != FiveAdState.LOADED && state != FiveAdState.SHOWING && state != FiveAdState.ERROR) {
				reportError(FiveAdListener.ErrorCode.INVALID_STATE, playTimeMs, null);
				return;
			}
			state = FiveAdState.CLOSED;
		}

		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on onClose()");
			return;
		}
		beaconSender.sendBeacon(sizedAdSnapshot.ad,
				sizedAdSnapshot.adFormat,
				beaconContext,
				this.slotId,
				sizedAdSnapshot.impressionTimestampMs,
				soundEnabled.get(),
				playTimeMs,
				BeaconType.CLOSE,
				getPlayMode(),
				null);
		fireBeaconsOfType(AdData.BeaconKind.CLOSE);
		sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_STOPPED,
				playTimeMs);

		// getAndSet(null) hands the player to one caller only, so its resources are released once
		// and later handlers see no player.
		final MediaAdView player = videoPlayerRef.getAndSet(null);
		if (player != null) {
			synchronized (player.lock) {
				player.releaseResources();
			}
		}
		// The parent is read before removal because the view has none afterwards; the parent is
		// then asked to lay out again.
		ViewGroup parentView = null;
		if (this.adView != null) {
			parentView = (ViewGroup) adView.getParent();
		}

		ViewUtils.removeFromParent(adView);

		if (parentView != null) {
			// 反映
			parentView.requestLayout();
		}

		final AdEventListener listener = listenerRef.get();
		if (listener != null) {
			listener.onClose();
		}

		// The tracking session is stopped last, after the close beacons and the listener, and the
		// call is wrapped in runSafely.
		if (isTrackingActive()) {
			AdPlayerSdk.runSafely("stop tracking", new AdPlayerSdk.EventCallback() {
				@Override
				public void call() throws PlayerException {
					trackingSession.stop();
				}
			});
		}
	}

	/**
	 * Called with the current play position. It handles error polling, the once-only VIMP and
	 * quarter PLAY_TIME beacons, progress display, and the tracker checks in checkProgressBeacons.
	 */
	public final void onUpdate(int playTimeMs) {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on onUpdate()");
			return;
		}

		// A shared error is reported only when it differs from the one seen on the previous
		// update, so an error that persists is reported once. If it clears and later returns, it
		// is reported again.
		final FiveAdListener.ErrorCode currentError = errorRef.get();
		if (currentError != null && lastErrorCode != currentError) {
			reportError(currentError, playTimeMs, null);
		}
		lastErrorCode = currentError;

		// VIMP needs a positive threshold. With 2000 ms, the first update at or past 2000 ms sends
		// it and flushes the sender, and later updates skip it.
		if (sizedAdSnapshot.ad.vimpThresholdMs != null
				&& sizedAdSnapshot.ad.vimpThresholdMs > 0L
				&& playTimeMs >= sizedAdSnapshot.ad.vimpThresholdMs
				&& !vimpSent) {
			vimpSent = true;
			beaconSender.sendBeacon(sizedAdSnapshot.ad,
					sizedAdSnapshot.adFormat,
					beaconContext,
					this.slotId,
					sizedAdSnapshot.impressionTimestampMs,
					soundEnabled.get(),
					playTimeMs,
					BeaconType.VIMP,
					getPlayMode(),
					null);

			beaconSender.flush();
		}

		// 10秒以上の動画では再生時間の1/4ごとにPLAY_TIMEを送る
		if (sizedAdSnapshot.ad.durationMs.intValue() >= 10000) {
			for (int i = 1; i < 4; i += 1) {
				if (playTimeMs >= sizedAdSnapshot.ad.durationMs.intValue() * i / 4 && !playTimeSent[i]) {
					playTimeSent[i] = true;
					beaconSender.sendBeacon(sizedAdSnapshot.ad,
							sizedAdSnapshot.adFormat,
							beaconContext,
							this.slotId,
							sizedAdSnapshot.impressionTimestampMs,
							soundEnabled.get(),
							playTimeMs,
							BeaconType.PLAY_TIME,
							getPlayMode(),
							null);
				}
			}
		}

		// The position passed to the views is capped at the duration, so 15200 ms on a 15000 ms ad
		// shows 15000; beacons keep the raw value.
		int effectivePlayTime = Math.min(playTimeMs, sizedAdSnapshot.ad.durationMs.intValue());
		if (adView != null) {
			adView.onProgress(effectivePlayTime, sizedAdSnapshot.ad.durationMs.intValue());
		}
		if (fullScreenDialog != null) {
			fullScreenDialog.onProgress(effectivePlayTime, sizedAdSnapshot.ad.durationMs.intValue());
		}
		checkProgressBeacons(playTimeMs);
	}

	/**
	 * Params are built on every call, so a VIEW_THROUGH pp value is attached only if no pp was
	 * sent earlier, for example by a click.
	 */
	public void onViewThrough(int playTimeMs) {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on onViewThrough()");
			return;
		}

		final AdData.ClickInfo clickInfo = sizedAdSnapshot.ad.clickInfo;
		final Map<String, String> params =
				buildBeaconParams(clickInfo,
						clickInfo != null
								&&
								clickInfo.ppTrigger != null
								&&
								clickInfo.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.VIEW_THROUGH);
		// vtは一回だけ送信
		if (!viewThroughSent) {
			viewThroughSent = true;
			beaconSender.sendBeacon(sizedAdSnapshot.ad,
					sizedAdSnapshot.adFormat,
					beaconContext,
					this.slotId,
					sizedAdSnapshot.impressionTimestampMs,
					soundEnabled.get(),
					playTimeMs,
					BeaconType.VIEW_THROUGH,
					getPlayMode(),
					params);

			fireBeaconsOfType(AdData.BeaconKind.VT_100);
		}

		videoPlayerRef.get();
		// The view is counted in storage unless the ad's view-count timing names another point,
		// and it is never counted for content delivery; the flush follows the storage update.
		if ((sizedAdSnapshot.ad.viewCountTiming == null
				||
				sizedAdSnapshot.ad.viewCountTiming == ViewCountTiming.NONE
				||
				sizedAdSnapshot.ad.viewCountTiming == ViewCountTiming.VIEW_THROUGH)
				&& !sizedAdSnapshot.isContentDelivery) {
			storage.markViewed(sizedAdSnapshot.ad.key);
			beaconSender.flush();
		}

		if (isFullScreen() && fullScreenDialog != null) {
			fullScreenDialog.showEndCard();
		}

		final AdEventListener listener = listenerRef.get();
		if (listener != null) {
			listener.onViewThrough();
		}

		// Replay defaults to NONE when no creative or replay setting is found. Only the two replay
		// modes restart playback, with or without the REPLAY beacon and the REWIND trackers.
		AdData.AdCreative.ReplayMode replayMode = AdData.AdCreative.ReplayMode.NONE;
		AdData.AdCreative adInfo = findAdInfo();
		if (adInfo != null && adInfo.replaySetting != null) {
			replayMode = adInfo.replaySetting.mode;
		}

		switch (replayMode) {
			case REPLAY_WITH_BEACON:
				onReplay(playTimeMs, true);
				break;
			case REPLAY_WITHOUT_BEACON:
				onReplay(playTimeMs, false);
				break;
			default:
		}
		// COMPLETE reaches the tracking session after any replay has already started.
		this.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_COMPLETE, null);
	}

	/**
	 * The REPLAY beacon and REWIND trackers go out only when asked for. REWIND is in the immediate
	 * set, so its trackers fire on every replay. The PLAYING event always carries 0, whatever the
	 * position.
	 */
	private void onReplay(int playTimeMs, boolean generateBeacons) {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on onReplay()");
			return;
		}

		if (generateBeacons) {
			beaconSender.sendBeacon(sizedAdSnapshot.ad,
					sizedAdSnapshot.adFormat,
					beaconContext,
					this.slotId,
					sizedAdSnapshot.impressionTimestampMs,
					soundEnabled.get(),
					playTimeMs,
					BeaconType.REPLAY,
					getPlayMode(),
					null);

			fireBeaconsOfType(AdData.BeaconKind.REWIND);
		}


		this.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_PLAYING, 0);

		final MediaAdView player = videoPlayerRef.get();
		if (player != null) {
			player.replay();
		}

		final AdEventListener listener = listenerRef.get();
		if (listener != null) {
			listener.onReplay();
		}
	}

	/**
	 * Sends the chosen answer index as "ch" in a QUESTIONNAIRE beacon. No once-only guard applies,
	 * so every answer is sent.
	 */
	public final void onAnswer(int playTimeMs, int choice) {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on onAnswer()");
			return;
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("ch", String.valueOf(choice));
		beaconSender.sendBeacon(sizedAdSnapshot.ad,
				sizedAdSnapshot.adFormat,
				beaconContext,
				this.slotId,
				sizedAdSnapshot.impressionTimestampMs,
				soundEnabled.get(),
				playTimeMs,
				BeaconType.QUESTIONNAIRE,
				getPlayMode(),
				params);
	}

	/**
	 * Fires position-based trackers and the quartile events of the tracking session. These tests
	 * use strictly greater than, unlike the at-or-past tests in onUpdate, so a position exactly at
	 * a quarter of the duration does not count yet.
	 */
	private void checkProgressBeacons(int playTimeMs) {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			return;
		}
		AdData adInfoImpl = sizedAdSnapshot.ad;
		if (adInfoImpl.clickInfo != null) {
			AdData.ClickInfo clickInfo = adInfoImpl.clickInfo;
			if (clickInfo.ppTrigger != null) {
				if (clickInfo.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.AT_MS) {
					// ppSent is not set here directly: buildBeaconParams with true sets it, which
					// keeps this AT_MS PLAY_TIME beacon to a single send.
					if (!ppSent
							&&
							clickInfo.ppTrigger.timeMs != null
							&&
							playTimeMs > clickInfo.ppTrigger.timeMs.intValue()) {
						final Map<String, String> params = buildBeaconParams(clickInfo, true);
						beaconSender.sendBeacon(sizedAdSnapshot.ad,
								sizedAdSnapshot.adFormat,
								beaconContext,
								this.slotId,
								sizedAdSnapshot.impressionTimestampMs,
								soundEnabled.get(),
								playTimeMs,
								BeaconType.PLAY_TIME,
								getPlayMode(),
								params);
					}
				}
			}
		}

		// Every update walks all trackers, and fireBeacon's per-URL record keeps VT_25, VT_50,
		// VT_75 and TIME_IN_MS URLs from going out twice. For a 12000 ms ad, VT_25 fires on the
		// first update past 3000 ms.
		for (AdData.Beacon beacon : trackers) {
			if ((beacon.kind == AdData.BeaconKind.VT_25
					&&
					playTimeMs > adInfoImpl.durationMs.intValue() * 1 / 4)
					||
					(beacon.kind == AdData.BeaconKind.VT_50
							&&
							playTimeMs > adInfoImpl.durationMs.intValue() * 2 / 4)
					||
					(beacon.kind == AdData.BeaconKind.VT_75
							&&
							playTimeMs > adInfoImpl.durationMs.intValue() * 3 / 4)
					||
					(beacon.kind == AdData.BeaconKind.TIME_IN_MS
							&&
							beacon.timeMs != null
							&&
							playTimeMs > beacon.timeMs.intValue())) {
				fireBeacon(beacon.kind, beacon.url);
			}
		}

		// Quartile events go only to an active tracking session, and each is held to one send by
		// its own flag declared below.
		if (this.isTrackingActive()) {
			if (playTimeMs > adInfoImpl.durationMs.intValue() * 1 / 4 && !firstQuartileSent) {
				firstQuartileSent = true;
				this.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_FIRST_QUARTILE,
						playTimeMs);
			}
			if (playTimeMs > adInfoImpl.durationMs.intValue() * 2 / 4 && !midPointSent) {
				midPointSent = true;
				this.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_MID_POINT,
						playTimeMs);
			}
			if (playTimeMs > adInfoImpl.durationMs.intValue() * 3 / 4 && !thirdQuartileSent) {
				thirdQuartileSent = true;
				this.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_THIRD_QUARTILE,
						playTimeMs);
			}
		}
	}

	/**
	 * Once-only flags for the session quartile events in checkProgressBeacons.
	 */
	private boolean firstQuartileSent = false;
	private boolean midPointSent = false;
	private boolean thirdQuartileSent = false;

	/* 状態操作・参照用メソッド */

	// フルスクリーンダイアログ
	@Nullable
	FullScreenAdController fullScreenDialog = null;

	/**
	 * True while a full-screen controller exists; getPlayMode and onViewThrough's end-card step
	 * read it.
	 */
	private boolean isFullScreen() {
		return this.fullScreenDialog != null;
	}

	// 動画プレイヤー操作

	public final void pauseVideo() {
		// Pause and resume do nothing when no player is attached or onClose has already taken it.
		final MediaAdView player = videoPlayerRef.get();
		if (player != null) {
			player.setPaused(true);
		}
	}

	public final void resumeVideo() {
		final MediaAdView player = videoPlayerRef.get();
		if (player != null) {
			player.setPaused(false);
		}
	}

	/**
	 * Sends OPEN_URL with the target as "to", then opens the target URL directly in a new task,
	 * not through a beacon URL as onClick does.
	 */
	public final void openUrl(int playTimeMs, String url) {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		final Map<String, String> params = new HashMap<>();
		params.put("to", url);
		beaconSender.sendBeacon(sizedAdSnapshot.ad,
				sizedAdSnapshot.adFormat,
				beaconContext,
				this.slotId,
				sizedAdSnapshot.impressionTimestampMs,
				soundEnabled.get(),
				playTimeMs,
				BeaconType.OPEN_URL,
				getPlayMode(),
				params);

		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent(intent);
	}

	private void startIntent(Intent intent) {
		context.startActivity(intent);
	}

	/* Viewの状態に非依存なメソッド */

	private void sendRedirectBeacon(int playTimeMs) {
		// Sends a bare REDIRECT beacon; onClick uses it for the BEACON and app redirect types.
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
					playTimeMs,
					TAG + ": sizedAd is null on sendRedirectBeacon()");
			return;
		}

		beaconSender.sendBeacon(sizedAdSnapshot.ad,
				sizedAdSnapshot.adFormat,
				beaconContext,
				this.slotId,
				sizedAdSnapshot.impressionTimestampMs,
				soundEnabled.get(),
				playTimeMs,
				BeaconType.REDIRECT,
				getPlayMode(),
				null);
	}

	// トラッキング用の値に含まれるマクロを展開する
	private String expandMacros(String text) {
		// Macros are replaced only when the text contains "{{". For example, "cid={{CAMPAIGN_ID}}"
		// with campaign 42 becomes "cid=42". Unknown macros stay as written. A loaded ad must be
		// present.
		if (text.contains("{{")) {
			final SizedAd sizedAdSnapshot = sizedAdRef.get();
			text = text.replace("{{CAMPAIGN_ID}}", Integer.toString(sizedAdSnapshot.ad.key.campaignId))
					.replace("{{CREATIVE_ID}}", Integer.toString(sizedAdSnapshot.ad.key.creativeId))
					.replace("{{APP_ID}}", AdSdk.getInstance().environment.appConfig.appId)
					.replace("{{SLOT_ID}}", slotId);
		}
		return text;
	}

	private void fireBeacon(AdData.BeaconKind kind, String trackingUrl) {
		// Kinds in the immediate set bypass the sent-URL record and go out on every call.
		if (immediateBeaconTypes.contains(kind)) {
			beaconSender.sendUrl(trackingUrl);
		} else {
			// 同じ種別・URLのビーコンは一度だけ送る
			if (!sentBeacons.containsKey(kind)) {
				sentBeacons.put(kind, new HashSet<String>());
			}
			// Set.add returns false for a URL already sent for this kind, so only the first sight
			// sends it.
			if (sentBeacons.get(kind).add(trackingUrl)) {
				beaconSender.sendUrl(trackingUrl);
			}
		}
	}

	/**
	 * Returns null before onAdLoaded; otherwise AdDisplayResolver picks the creative for this
	 * slot.
	 */
	@Nullable
	private AdData.AdCreative findAdInfo() {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			return null;
		}
		return AdDisplayResolver.findCreative(sizedAdSnapshot.ad, this.slotId);
	}

	private boolean isTrackingActive() {
		return trackingSession != null;
	}

	@Nullable
	final SizedAd getSizedAd() {
		return sizedAdRef.get();
	}

	/**
	 * Returns a new map that holds "pp" only when the caller's flag is true, the click info has a
	 * pp trigger, and no pp has been sent yet. The first such call sets ppSent, so across click,
	 * view-through and AT_MS paths the value goes out once per presenter.
	 */
	@NonNull
	final Map<String, String> buildBeaconParams(@Nullable AdData.ClickInfo clickInfoSnapshot, boolean viewThrough) {
		final Map<String, String> additionalParams = new HashMap<>();
		if (clickInfoSnapshot != null && !ppSent && clickInfoSnapshot.ppTrigger != null) {
			if (viewThrough) {
				ppSent = true;
				additionalParams.put("pp", clickInfoSnapshot.ppTrigger.value);
			}
		}
		return additionalParams;
	}

	/**
	 * Sends every tracker URL of the given kind under fireBeacon's rules; nothing is sent before
	 * an ad has loaded.
	 */
	public final void fireBeaconsOfType(AdData.BeaconKind kind) {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		if (sizedAdSnapshot == null) {
			return;
		}
		for (AdData.Beacon beacon : trackers) {
			if (beacon.kind == kind) {
				fireBeacon(kind, beacon.url);
			}
		}
	}

	/**
	 * Delegates to sendAdEvent with the int boxed, so a parameter is always present.
	 */
	final void sendAdEventSafely(final AdPlayerSdk.AdEventType adEventType,
								 final int param) {
		this.sendAdEvent(adEventType, param);
	}

	/**
	 * Does nothing without a tracking session. A null parameter builds event-only params. A call
	 * re-posted from another thread checks the session again when it runs on the main thread.
	 */
	final void sendAdEvent(final AdPlayerSdk.AdEventType adEventType,
						   final Integer intParams) {
		if (this.trackingSession == null) {
			return;
		}
		// ワーカースレッドから呼ばれた場合はメインスレッドで送り直す
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				final AdPlayerSdk.EventParams params =
						(intParams == null) ?
								new AdPlayerSdk.EventParams(adEventType) :
								new AdPlayerSdk.EventParams(adEventType,
										intParams);
				this.trackingSession.sendEvent(params);
			} catch (PlayerException e) {
				// 送信失敗は無視する
			}
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					sendAdEvent(adEventType, intParams);
				}
			});
		}
	}

	/**
	 * Runnable that starts a prepared intent from the stored context; onClick posts it to the SDK.
	 */
	private static final class ActivityLauncher implements Runnable {
		private final Context context;
		private final Intent intent;

		ActivityLauncher(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}

		@Override
		public void run() {
			context.startActivity(this.intent);
		}
	}


	/**
	 * Saves the choice as the stored user preference, creating one when none exists, then applies
	 * it. Read, change and save share stateLock, so concurrent toggles do not interleave their
	 * saves.
	 */
	public final void setSoundEnabled(boolean enabled) {
		synchronized (stateLock) {
			AdCreative preference = storage.getUserPreference();
			if (preference == null) {
				preference = new AdCreative();
			}
			preference.sound = enabled ? AdData.BeaconSetting.ENABLED :
					AdData.BeaconSetting.DISABLED;
			storage.saveUserPreference(preference);
		}
		applySound(enabled);
	}


	/**
	 * Updates the flag that every later beacon reads, then the attached player, and, with an
	 * active session, sets the session volume to full or muted.
	 */
	final void applySound(boolean enabled) {
		final MediaAdView player = videoPlayerRef.get();
		soundEnabled.set(enabled);
		if (player != null) {
			player.setSoundEnabled(enabled);
		}
		if (this.isTrackingActive()) {
			final Double resultVol;
			if (enabled) {
				resultVol = AdPlayerSdk.EventParams.FULL_VOLUME;
			} else {
				resultVol = AdPlayerSdk.EventParams.MUTED_VOLUME;
			}
			AdPlayerSdk.runSafely("sound toggle to: " + resultVol, new AdPlayerSdk.EventCallback() {
				@Override
				public void call() throws PlayerException {
					trackingSession.setVolume(resultVol);
				}
			});
		}
	}

	/**
	 * Opens full screen only when none is showing, so repeated PLAY_IN_FULLSCREEN taps do not
	 * stack controllers.
	 */
	public final void openFullScreen(int playTimeMs) {
		if (this.fullScreenDialog == null) {
			this.enterFullScreen(playTimeMs);
		}
	}

	/**
	 * Returns quietly unless a player, a loaded ad, a creative for this slot and its full-screen
	 * layout all exist.
	 */
	public final void enterFullScreen(int playTimeMs) {
		final MediaAdView player = videoPlayerRef.get();
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		final AdData.AdCreative adInfoImpl = findAdInfo();
		if (player == null
				||
				sizedAdSnapshot == null
				||
				adInfoImpl == null
				||
				adInfoImpl.fullScreenLayout == null) {
			return;
		}
		// HTMLクリエイティブを含む場合のみinteractionListenerを設定する
		final AdInteractionTracker.AdInteractionListener listener;
		// The interaction listener is built when the main or end-card HTML of either orientation's
		// web layout passes the HTML check. It sends clicks, answers and closes from that content
		// to this presenter at the player's current position.
		if ((adInfoImpl.fullScreenLayout.portrait.webLayout != null
				&&
				HtmlCreativeChecker.hasHtmlCreative(adInfoImpl.fullScreenLayout.portrait.webLayout.html))
				||
				(adInfoImpl.fullScreenLayout.portrait.webLayout != null
						&&
						adInfoImpl.fullScreenLayout.portrait.webLayout.endCardHtml != null
						&&
						HtmlCreativeChecker.hasHtmlCreative(adInfoImpl.fullScreenLayout.portrait.webLayout.endCardHtml))
				||
				(adInfoImpl.fullScreenLayout.landscape.webLayout != null
						&&
						HtmlCreativeChecker.hasHtmlCreative(adInfoImpl.fullScreenLayout.landscape.webLayout.html))
				||
				(adInfoImpl.fullScreenLayout.landscape.webLayout != null
						&&
						adInfoImpl.fullScreenLayout.landscape.webLayout.endCardHtml != null
						&&
						HtmlCreativeChecker.hasHtmlCreative(adInfoImpl.fullScreenLayout.landscape.webLayout.endCardHtml))
				) {
			listener = new AdInteractionTracker.AdInteractionListener() {
				@Override
				public void onClick() {
					AdPresenter.this.onClick(player.getCurrentPosition());
				}

				@Override
				public void onAnswer(int choice) {
					AdPresenter.this.onAnswer(player.getCurrentPosition(), choice);
				}

				@Override
				public void onError(Throwable error) {
					final int playTimeMs = videoPlayerRef.get() != null ?
							videoPlayerRef.get().getCurrentPosition() : 0;
					reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
							playTimeMs,
							Log.getStackTraceString(error));
				}

				@Override
				public void onClose() {
					AdPresenter.this.onClose(player.getCurrentPosition());
				}
			};
		} else {
			listener = null;
		}

		// Handles taps on layout elements; each case maps to a presenter action at the position
		// the caller gives.
		AdContainerView.ElementClickListener fancyViewListener =
				new AdContainerView.ElementClickListener() {
					@Override
					public void onElementClick(AdData.AdCreative.AdEvent adEvent, int position) {
						switch (adEvent.type) {
							case CLOSE:
								AdPresenter.this.onClose(position);
								break;

							case REPLAY:
								if (fullScreenDialog != null) {
									fullScreenDialog.replay();
								}
								break;

							case OPEN_URL:
								if (adEvent.url != null) {
									AdPresenter.this.openUrl(position, adEvent.url);
								}
								break;

							case REDIRECT:
								if (fullScreenDialog != null) {
									// closeOnRedirect follows the current orientation, preferring
									// the web layout over the image layout, and stays false when
									// neither exists.
									boolean closeOnRedirect = false;
									if (fullScreenDialog.isLandscape()) {
										// landscape
										if (adInfoImpl.fullScreenLayout.landscape.webLayout != null) {
											closeOnRedirect = adInfoImpl.fullScreenLayout.landscape.webLayout.closeOnRedirect;
										} else if (adInfoImpl.fullScreenLayout.landscape.imageLayout != null) {
											closeOnRedirect = adInfoImpl.fullScreenLayout.landscape.imageLayout.closeOnRedirect;
										}
									} else {
										if (adInfoImpl.fullScreenLayout.portrait.webLayout != null) {
											closeOnRedirect = adInfoImpl.fullScreenLayout.portrait.webLayout.closeOnRedirect;
										} else if (adInfoImpl.fullScreenLayout.portrait.imageLayout != null) {
											closeOnRedirect = adInfoImpl.fullScreenLayout.portrait.imageLayout.closeOnRedirect;
										}
									}
									fullScreenDialog.redirect(closeOnRedirect);
								}
								break;

							case PLAY_IN_FULLSCREEN:
								AdPresenter.this.openFullScreen(position);
								break;

							// Toggles playback based on the player captured when full screen was
							// entered.
							case PAUSE_RESUME:
								if (player.isPaused()) {
									AdPresenter.this.resumeVideo();
								} else {
									AdPresenter.this.pauseVideo();
								}
								break;

							case TOGGLE_SOUND:
								AdPresenter.this.setSoundEnabled(!soundEnabled.get());
								break;

							default:
								break;
						}
					}
				};

		// 画面表示
		this.fullScreenDialog =
				new FullScreenAdController(context,
						player,
						this,
						sizedAdSnapshot,
						adInfoImpl.fullScreenLayout,
						this.videoController,
						listener,
						fancyViewListener);

		// Behaviour settings come from the new controller. Without continuePlayback the video
		// restarts at 0. Sound ENABLE or DISABLE overrides the player, and any other value leaves
		// it as it is.
		FullScreenAdController dialog = this.fullScreenDialog;
		AdData.Config.BehaviorSettings settings = dialog.adConfig.settings;
		if (!settings.continuePlayback) {
			dialog.seekTo(0);
		}
		switch (settings.sound) {
			case ENABLE:
				dialog.movieView.setSoundEnabled(true);
				break;
			case DISABLE:
				dialog.movieView.setSoundEnabled(false);
				break;
			default:
				break;
		}

		dialog.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.dialog.setContentView(dialog.rootLayout);
		dialog.dialog.setOnDismissListener(new FullScreenAdController.DismissListener(dialog));
		// A video already played through opens on its end card instead of the button layout.
		if (dialog.movieView.hasViewThrough()) {
			dialog.showEndCard();
		} else {
			dialog.showButtonLayout();
		}

		// The dialog is shown through its own handler, after its content and dismiss listener are
		// set.
		dialog.handler.post(new FullScreenAdController.ShowTask(dialog));

		// The beacon is sent after fullScreenDialog is set, so getPlayMode already reports
		// FULL_SCREEN for it.
		beaconSender.sendBeacon(sizedAdSnapshot.ad,
				sizedAdSnapshot.adFormat,
				beaconContext,
				this.slotId,
				sizedAdSnapshot.impressionTimestampMs,
				soundEnabled.get(),
				playTimeMs,
				BeaconType.ENTER_FULL_SCREEN,
				getPlayMode(),
				null);

		this.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_ENTER_FULLSCREEN,
				playTimeMs);
	}

	final PlayMode getPlayMode() {
		return this.isFullScreen() ? PlayMode.FULL_SCREEN : PlayMode.NORMAL;
	}

	@Nullable
	public final String getClickUrl() {
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		return sizedAdSnapshot == null ? null : sizedAdSnapshot.ad.clickUrl;
	}

	// トラッキングセッションを開始するタスクを作る
	final Runnable createStartTask() {
		// The ad is captured when the task is created, not when it runs.
		final SizedAd sizedAdSnapshot = sizedAdRef.get();
		return new Runnable() {
			@Override
			public void run() {
				// The task returns quietly when the ad has no tracking asset, or when the player
				// or its MediaPlayer is missing by the time it runs.
				if (sizedAdSnapshot.ad == null ||
						sizedAdSnapshot.ad.tracking == null ||
						sizedAdSnapshot.ad.tracking.asset == null) {
					return;
				}
				final MediaAdView player = videoPlayerRef.get();
				if (player == null) {
					return;
				} else if (player.getMediaPlayer() == null) {
					return;
				}

				final AdData.PlayableAsset videoAddress = sizedAdSnapshot.ad.tracking.asset;
				try {
					AdPlayerSdk.PlayerFactory factory = AdPlayerSdk.PlayerFactory.getInstance();

					// The session is created from the asset's source. Its entries become a
					// key/value map with macros expanded in both keys and values, and a later
					// duplicate key overwrites an earlier one.
					trackingSession = factory.createSession(
							new AdPlayerSdk.PlayerRequest(videoAddress.source));
					final Map<String, String> beaconMap = new HashMap<String, String>();
					for (AdData.BeaconEntry beaconEntry : videoAddress.entries) {
						beaconMap.put(expandMacros(beaconEntry.key), expandMacros(beaconEntry.value));
					}

					// The player's own duration wins when positive; 0 falls back to the ad's
					// declared duration.
					Integer duration = player.durationMs > 0 ? Integer.valueOf(player.durationMs) : sizedAdSnapshot.ad.durationMs;

					trackingSession
							.start(beaconMap,
									duration,
									player);

					// Only Impression-type assets send START right after the session starts.
					if (videoAddress.impressionType == AdData.ImpressionType.Impression) {
						AdPresenter.this.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_START,
								null);
					}
				} catch (PlayerException e) {
					// トラッキングを開始できなかった場合は何もしない
				}
			}
		};
	}
}
