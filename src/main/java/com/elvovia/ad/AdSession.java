/*
 * Runs one ad slot from load to close. load() moves the state from NOT_LOADED to LOADING, onLoaded
 * stores the SizedAd and moves it to LOADED, and onClose moves it to CLOSED, while onError sets
 * ERROR whatever the state was. After loading, attachView binds playback callbacks to the view,
 * adds the view and its corner overlays to the container, and may prepare a load task that opens
 * an external player session. Playback callbacks (onUpdate, onViewThrough, onReplay) send beacons
 * through eventDispatcher, tracking URLs from the ad's trigger list, and player events, with
 * per-session flags so most of them go out once. The state and corner fields are guarded by lock,
 * and the ad, view, listener and sound setting sit in atomic holders that the click thread started
 * by onClick also reads.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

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

class AdSession {
    static final String LOG_TAG = AdSession.class.getName();
    final Context context;
    final String slotId;
    private final FrameLayout container;
    final AdSelector adSelector;
    final UrlBuilder urlBuilder;
    final AdController eventDispatcher;
    /**
     * An error raised outside this session: while it is set, load refuses to start, onError
     * reports it in place of the error it was given, and onUpdate raises it as an error.
     */
    private final AtomicReference<FiveAdListener.ErrorCode> externalError;
    /**
     * ClickRedirect reads this to launch through launchWithSlot instead of posting a
     * ClickRedirectStep, except when the app id is "YOUR_APP_ID".
     */
    final boolean useDirectLaunch;
    /**
     * Bound to the main looper, so player events, click steps and listener notifications posted
     * here run on the UI thread.
     */
    final Handler mainHandler;
    /**
     * Set by attachView and taken with getAndSet(null) in onClose, so the view is released only
     * once.
     */
    final AtomicReference<AdView> currentView = new AtomicReference<>(null);
    /**
     * May be null; every notification checks it first.
     */
    final AtomicReference<AdEventListener> listener = new AtomicReference<>(null);
    /**
     * Starts true; load overwrites it with the SDK-wide sound setting.
     */
    final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Stays null until onLoaded; most callbacks report INTERNAL_ERROR while it is still null.
     */
    final AtomicReference<SizedAd> sizedAd = new AtomicReference<>(null);
    /**
     * Guards state and the three corner overlay fields.
     */
    final Object lock = new Object();
    /**
     * Tracking beacons from the ad and its click info, appended in onLoaded and scanned by onEvent
     * and onPlayProgress.
     */
    private final List<AdData.Beacon> triggers = new ArrayList<>();
    /**
     * These kinds send their URL on every occurrence, so repeated clicks, pauses, resumes and
     * rewinds each count; all other kinds are deduplicated per URL in eventBeacons.
     */
    private final Set<AdData.BeaconKind> immediateEvents =
            new HashSet<>(Arrays.asList(AdData.BeaconKind.CLICK_BEACON, AdData.BeaconKind.REWIND, AdData.BeaconKind.PAUSE,
                    AdData.BeaconKind.RESUME));
    /**
     * Maps each non-immediate beacon kind to the URLs already sent for it.
     */
    private EnumMap<AdData.BeaconKind, Set<String>> eventBeacons = new EnumMap<>(AdData.BeaconKind.class);
    /**
     * Set by buildParams the first time it adds "pp". The click, view-through and AT_MS paths
     * share it, so pp goes out at most once per session.
     */
    private boolean ppSent = false;
    private boolean viewThroughSent = false;
    private boolean vimpSent = false;
    /**
     * Indices 1 to 3 record the quarter-point play-time beacons sent by onUpdate.
     */
    private final boolean[] playTimeSent = new boolean[4];
    final AdSlotSpec requestParams;

    /*
      state related
     */
    FiveAdState state = FiveAdState.NOT_LOADED;
    AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * RecoveryTask clears this at the start of each run.
     */
    AtomicBoolean recovering = new AtomicBoolean(false);

    /*
        creative display
     */
    AdPlayerSdk.Session player = null;
    /**
     * Player quartile flags for onPlayProgress; onReplay does not reset them.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;
    /**
     * Corner overlays: non-null while shown, cleared by onViewThrough, checked by addOverlays so
     * that no corner is added twice.
     */
    @Nullable
    private View topLeftView = null;
    @Nullable
    private View topRightView = null;
    @Nullable
    private FrameLayout bottomRightView = null;

    /*
        overlays
     */
    @Nullable
    OverlayView overlay = null;

    /**
     * The externalError value onUpdate saw last. It lets a given external error trigger onError
     * once, until the value changes.
     */
    @Nullable
    private FiveAdListener.ErrorCode lastError = null;

    /**
     * requestParams pairs the global app id with this slot id and goes into every beacon and error
     * report.
     */
    AdSession(Context context, String slotId, FrameLayout container, AdSelector adSelector, UrlBuilder urlBuilder,
              AdController eventDispatcher, AtomicReference<FiveAdListener.ErrorCode> externalError, boolean useDirectLaunch) {
        this.context = context;
        this.slotId = slotId;
        this.container = container;
        this.adSelector = adSelector;
        this.urlBuilder = urlBuilder;
        this.eventDispatcher = eventDispatcher;
        this.externalError = externalError;
        this.useDirectLaunch = useDirectLaunch;

        this.requestParams = new AdSlotSpec(AdSdk.getInstance().environment.appConfig.appId, slotId);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing before onLoaded has stored an ad. The view takes the movie area's size, and its
     * right and bottom margins are whatever the ad unit leaves over: with unit 320x250, area x=0
     * y=35 and movie 320x180, the right margin is 320-0-320=0 and the bottom margin is
     * 250-35-180=35.
     */
    public final void attachView(AdView view) {
        SizedAd currentSizedAd = sizedAd.get();
        if (currentSizedAd == null) {
            return;
        }

        currentView.set(view);
        view.setSoundEnabled(soundEnabled.get());
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                currentSizedAd.movieUnitArea.width, currentSizedAd.movieUnitArea.height);
        layoutParams.setMargins(currentSizedAd.movieUnitArea.x, currentSizedAd.movieUnitArea.y,
                currentSizedAd.adUnitSize.width - currentSizedAd.movieUnitArea.x - currentSizedAd.movieSize.width,
                currentSizedAd.adUnitSize.height - currentSizedAd.movieUnitArea.y - currentSizedAd.movieSize.height);

        // Each of the eight callbacks is built around this view and installed on it before the
        // view joins the container.
        StartCallback start = new StartCallback(view);
        view.startCallback.set(start);
        PauseCallback pause = new PauseCallback(view);
        view.pauseCallback.set(pause);
        ResumeCallback resume = new ResumeCallback(view);
        view.resumeCallback.set(resume);
        TickCallback tick = new TickCallback(view);
        view.tickCallback.set(tick);
        ClickCallback click = new ClickCallback(view);
        view.clickCallback.set(click);
        SeekCallback seekTo = new SeekCallback(view);
        view.seekCallback.set(seekTo);
        ErrorCallback error = new ErrorCallback(view);
        view.errorCallback.set(error);
        ReadyCallback ready = new ReadyCallback(view);
        view.readyCallback.set(ready);

        Runnable loadTask = null;
        // A load task is made only in the native environment, only while no player session exists,
        // and only for an asset whose impression type is OnLoad; otherwise addTextureView gets
        // null.
        if (AdPlayerSdk.getEnvironment() == EnvironmentType.NATIVE && this.player == null) {
            AdData.PlayableAsset playableAsset = currentSizedAd.ad.tracking == null ?
                    null : currentSizedAd.ad.tracking.asset;
            if (playableAsset != null) {
                if (playableAsset.impressionType == AdData.ImpressionType.OnLoad) {
                    loadTask = createLoadTask();
                }
            }
        }
        view.addTextureView(loadTask);
        // Added after its texture view: in a shown window, attaching would add one first, without loadTask.
        container.addView(view, layoutParams);

        // Overlays are added after the video view, so in the FrameLayout they draw above it.
        addOverlays(currentSizedAd);
    }

    /**
     * Adds each corner overlay at most once: a corner is skipped while its field is non-null.
     * onViewThrough removes the overlays and nulls the fields, so a replay can add them again.
     */
    private void addOverlays(SizedAd currentSizedAd) {
        AdView video = currentView.get();
        if (currentSizedAd == null || video == null) {
            return;
        }
        // If selectDisplayRegion gives null, no corner is added.
        AdData.AdCreative display = AdDisplayResolver.findCreative(currentSizedAd.ad, slotId);
        AdData.AdCreative.DisplayRegion crop = currentSizedAd.selectDisplayRegion(display);

        if (topLeftView == null && crop != null &&
                (crop.topLeftTiming == AdData.AdCreative.DisplayTiming.ALL_TIME ||
                        crop.topLeftTiming == AdData.AdCreative.DisplayTiming.BEFORE_VIEW_THROUGH)) {
            // The corner size is the ad unit width times the ratio, truncated to an int: width 320
            // with ratio 0.1 gives 32.
            final int topLeftSize = (int) (currentSizedAd.adUnitSize.width * crop.topLeftRatio);
            synchronized (lock) {
                topLeftView = ColorParser.createLeftOverlay(context, video, this);
                container.addView(topLeftView, ColorParser.layoutParams(
                        AdData.AdCreative.Corner.TOP_LEFT, topLeftSize, 0, currentSizedAd.adUnitSize.width,
                        currentSizedAd.adUnitSize.height));
            }
        }
        if (topRightView == null && crop != null && (crop.topRightTiming == AdData.AdCreative.DisplayTiming.ALL_TIME ||
                crop.topRightTiming == AdData.AdCreative.DisplayTiming.BEFORE_VIEW_THROUGH)) {
            final int topRightSize = (int) (currentSizedAd.adUnitSize.width * crop.topRightRatio);
            synchronized (lock) {
                topRightView = ColorParser.createRightOverlay(context, video, this);
                container.addView(topRightView, ColorParser.layoutParams(
                        AdData.AdCreative.Corner.TOP_RIGHT, topRightSize, 0, currentSizedAd.adUnitSize.width,
                        currentSizedAd.adUnitSize.height));
            }
        }
        // Like the other corners, this one is added only for ALL_TIME or BEFORE_VIEW_THROUGH
        // timing. Its bounds come from the movie's bottom-right corner rather than from the ad
        // unit size.
        if (bottomRightView == null && crop != null &&
                (crop.bottomRightTiming == AdData.AdCreative.DisplayTiming.ALL_TIME ||
                        crop.bottomRightTiming == AdData.AdCreative.DisplayTiming.BEFORE_VIEW_THROUGH)) {
            final int bottomRightSize = (int) (crop.bottomRightRatio * currentSizedAd.adUnitSize.width);
            // The bottom-right holder is created and given its sound control outside the lock, and
            // only the addView is locked.
            bottomRightView = new FrameLayout(context);
            ColorParser.bindSoundControl(context, bottomRightView, this);
            synchronized (lock) {
                container.addView(bottomRightView, ColorParser.layoutParams(
                        AdData.AdCreative.Corner.BOTTOM_RIGHT, bottomRightSize, 0,
                        currentSizedAd.movieUnitArea.x + currentSizedAd.movieSize.width,
                        currentSizedAd.movieUnitArea.y + currentSizedAd.movieSize.height));
            }
        }
    }

    /*
     * Load flow
     */

    public final boolean load() {
        // Returns true only when the state moved from NOT_LOADED to LOADING and the OS is new
        // enough. Every refusal goes through onError, which sets ERROR, including the OS check
        // that runs after LOADING was already set.
        FiveAdListener.ErrorCode local = externalError.get();
        if (local != null) {
            onError(local, 0, null);
            return false;
        } else {
            synchronized (lock) {
                if (state != FiveAdState.NOT_LOADED) {
                    onError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
                    return false;
                }
                state = FiveAdState.LOADING;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                onError(FiveAdListener.ErrorCode.UNSUPPORTED_OS_VERSION, 0, null);
                return false;
            }

            // The session starts with the SDK-wide sound choice, which also reaches any player and
            // view.
            setSoundEnabled(AdSdk.getInstance().isSoundEnabled());
            return true;
        }
    }

    /**
     * The ad and its triggers are stored before the state check, so an INVALID_STATE report here
     * still carries the ad data.
     */
    public final void onLoaded(SizedAd currentSizedAd) {
        sizedAd.set(currentSizedAd);

        if (currentSizedAd.ad.beacons != null) {
            triggers.addAll(currentSizedAd.ad.beacons);
        }

        if (currentSizedAd.ad.clickInfo != null) {
            if (currentSizedAd.ad.clickInfo.beacons != null) {
                triggers.addAll(currentSizedAd.ad.clickInfo.beacons);
            }
        }

        synchronized (lock) {
            if (state != FiveAdState.LOADING) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
                return;
            }
            state = FiveAdState.LOADED;
        }

        // After the move to LOADED, the LOAD beacon goes first, then the LOADED tracking URLs,
        // then the listener's onLoad.
        eventDispatcher.sendBeacon(
                currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                soundEnabled.get(), 0, BeaconType.LOAD, AdSession.defaultPlayMode(), null);
        onEvent(AdData.BeaconKind.LOADED);
        AdEventListener userListener = listener.get();
        if (userListener != null) {
            userListener.onLoad();
        }
    }

    /*
        error flow
     */

    public void onError(FiveAdListener.ErrorCode error, @Nullable Integer position, @Nullable String internalMessage) {
        // Sets ERROR unconditionally, even after CLOSED, and reports the external error instead of
        // the given one when one is set.
        synchronized (lock) {
            state = FiveAdState.ERROR;
        }

        new StringBuilder().append("error: ").append(error).append(", ").append(internalMessage);
        FiveAdListener.ErrorCode eventToDispatch = externalError.get();
        if (eventToDispatch == null) {
            eventToDispatch = error;
        }
        SizedAd currentSizedAd = sizedAd.get();
        eventDispatcher.reportError(requestParams, slotId, eventToDispatch, internalMessage,
                currentSizedAd == null ? null : currentSizedAd.ad, currentSizedAd == null ? null : currentSizedAd.adFormat,
                currentSizedAd == null ? null : currentSizedAd.impressionTimestampMs, soundEnabled.get(), position);
        onEvent(AdData.BeaconKind.ERROR);
        // The ad is marked failed with adSelector only when it has click info and is not a
        // content-delivery ad.
        if (currentSizedAd != null && currentSizedAd.ad.clickInfo != null) {
            if (!currentSizedAd.isContentDelivery) {
                adSelector.markFailed(currentSizedAd.ad.key);
            }
        }
        AdEventListener userListener = listener.get();
        if (userListener != null) {
            userListener.onError(eventToDispatch);
        }
    }

    /*
        interaction part
     */

    public void onClick(int position) {
        // Click trackers go out at once on the caller's thread, and CLICK_BEACON is an immediate
        // kind, so every click sends them. The redirect then runs on a new thread with the
        // listener, sound and ad captured now.
        if (sizedAd.get() == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, LOG_TAG + ": sizedAd is null on onClick()");
            return;
        }

        final SizedAd currentSizedAd = this.sizedAd.get();
        if (currentSizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, LOG_TAG + ": sizedAd is null on onClick()");
        } else {
            final AdEventListener eventListener = listener.get();
            boolean currentSoundEnabled = soundEnabled.get();
            final String currentSlotId = this.slotId;
            final AdData.ClickInfo clickInfo = currentSizedAd.ad.clickInfo;
            onEvent(AdData.BeaconKind.CLICK_BEACON);

            new Thread(new ClickRedirect(
                    this, clickInfo, currentSizedAd, currentSlotId, currentSoundEnabled, position, eventListener)).start();
        }
    }

    /**
     * Closing is allowed from LOADED, SHOWING or ERROR. After CLOSED is set, the order is: CLOSE
     * beacon, trackers, player STOPPED event, view release, removing the container from its
     * parent, the listener's onClose, and last the player stop.
     */
    public void onClose(int position) {
        synchronized (lock) {
            if (state != FiveAdState.LOADED && state != FiveAdState.SHOWING && state != FiveAdState.ERROR) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, position, null);
                return;
            }
            state = FiveAdState.CLOSED;
        }
        SizedAd currentSizedAd = sizedAd.get();
        if (currentSizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, LOG_TAG + ": sizedAd is null on onClose()");
        } else {
            eventDispatcher.sendBeacon(currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                    soundEnabled.get(), position, BeaconType.CLOSE, defaultPlayMode(), null);
            onEvent(AdData.BeaconKind.CLOSE);
            sendPlayerEventAt(AdPlayerSdk.AdEventType.AD_EVT_STOPPED, position);
            AdView view = currentView.getAndSet(null);

            if (view != null) {
                view.release();
            }
            ViewUtils.removeFromParent(container);
            AdEventListener userListener = listener.get();
            if (userListener != null) {
                userListener.onClose();
            }
            if (hasPlayer()) {
                AdPlayerSdk.runSafely("stop tracking", new AdPlayerSdk.EventCallback() {
                    @Override
                    public void call() throws PlayerException {
                        player.stop();
                    }
                });
            }
        }
    }

    /**
     * Called with the playback position in milliseconds.
     */
    public void onUpdate(int position) {
        SizedAd currentSizedAd = sizedAd.get();
        if (currentSizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, LOG_TAG + ": sizedAd is null on onUpdate()");
            return;
        }

        // detect external error
        FiveAdListener.ErrorCode local;
        // An external error is reported once per distinct value. lastError is refreshed on every
        // call, so an error that is cleared and then set again is reported again.
        if ((local = externalError.get()) != null && lastError != local) {
            onError(local, position, null);
        }
        lastError = local;

        // VIMP is sent once, when the position reaches a positive threshold (threshold 2000 fires
        // at position 2000), and the dispatcher is flushed right away.
        if (currentSizedAd.ad.vimpThresholdMs != null && currentSizedAd.ad.vimpThresholdMs > 0 && position >= currentSizedAd.ad.vimpThresholdMs) {
            if (!vimpSent) {
                vimpSent = true;
                eventDispatcher.sendBeacon(currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                        soundEnabled.get(), position, BeaconType.VIMP, AdSession.defaultPlayMode(), null);
                eventDispatcher.flush();
            }
        }

        // Ads shorter than 10 s send no play-time beacons. For 20000 ms the beacons go at 5000,
        // 10000 and 15000 (>=), and a jump in position can send several in one call.
        if (currentSizedAd.ad.durationMs >= 10000) {
            for (int i = 1; i < 4; ++i) {
                if (position >= currentSizedAd.ad.durationMs * i / 4) {
                    if (!playTimeSent[i]) {
                        playTimeSent[i] = true;
                        eventDispatcher.sendBeacon(currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                                soundEnabled.get(), position, BeaconType.PLAY_TIME, defaultPlayMode(), null);
                    }
                }
            }
        }

        Math.min(position, currentSizedAd.ad.durationMs);

        onPlayProgress(position);
    }

    /**
     * Called at the end of playback, including the end of each replay.
     */
    public void onViewThrough(int position) {
        SizedAd currentSizedAd = sizedAd.get();
        if (currentSizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, LOG_TAG + ": sizedAd is null on onViewThrough()");
            return;
        }

        // pp is added only when the click info's pp trigger is VIEW_THROUGH and pp has not gone
        // out yet.
        Map<String, String> param = buildParams(
                currentSizedAd.ad.clickInfo, currentSizedAd.ad.clickInfo != null && currentSizedAd.ad.clickInfo.ppTrigger != null &&
                        currentSizedAd.ad.clickInfo.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.VIEW_THROUGH);

        // The view-through beacon and VT_100 trackers go out once per session, not again after a
        // replay.
        if (!viewThroughSent) {
            viewThroughSent = true;
            eventDispatcher.sendBeacon(currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                    soundEnabled.get(), position, BeaconType.VIEW_THROUGH, defaultPlayMode(), param);
            onEvent(AdData.BeaconKind.VT_100);
        }

        // Removing the corners and nulling their fields lets addOverlays in onReplay add them
        // again.
        if (sizedAd.get() != null && currentView.get() != null) {
            synchronized (lock) {
                if (topLeftView != null) {
                    container.removeView(topLeftView);
                    topLeftView = null;
                }
            }
            synchronized (lock) {
                if (topRightView != null) {
                    container.removeView(topRightView);
                    topRightView = null;
                }
            }
            synchronized (lock) {
                if (bottomRightView != null) {
                    container.removeView(bottomRightView);
                    bottomRightView = null;
                }
            }
        }

        currentView.get();
        // The ad is counted as viewed here when its view-count timing is null, NONE or
        // VIEW_THROUGH, and only for ads that are not content delivery.
        if ((currentSizedAd.ad.viewCountTiming == null || currentSizedAd.ad.viewCountTiming == ViewCountTiming.NONE ||
                currentSizedAd.ad.viewCountTiming == ViewCountTiming.VIEW_THROUGH)) {
            if (!currentSizedAd.isContentDelivery) {
                adSelector.markViewed(currentSizedAd.ad.key);
                eventDispatcher.flush();
            }
        }

        AdEventListener userListener = listener.get();
        if (userListener != null) {
            userListener.onViewThrough();
        }

        AdData.AdCreative ad = getAdDisplay();
        AdData.AdCreative.ReplayMode replayMode = ad == null ? AdData.AdCreative.ReplayMode.NONE :
                (ad.replaySetting == null ? AdData.AdCreative.ReplayMode.NONE : ad.replaySetting.mode);

        // REPLAY_WITH_BEACON goes through replay(), which sends the REPLAY beacon and REWIND
        // trackers; REPLAY_WITHOUT_BEACON restarts without them.
        switch (replayMode) {
            case REPLAY_WITH_BEACON:
                replay(position);
                break;
            case REPLAY_WITHOUT_BEACON:
                onReplay(position, false);
                break;
            default:
                break;
        }

        // COMPLETE is sent after the replay branch, so on a replay the player receives PLAYING
        // before COMPLETE.
        sendPlayerEvent(AdPlayerSdk.AdEventType.AD_EVT_COMPLETE, null);
    }

    public void replay(int position) {
        onReplay(position, true);
    }

    /**
     * Any open overlay is closed and dropped before the corners come back. isManual decides
     * whether the REPLAY beacon and REWIND trackers go out. The player gets PLAYING at position 0.
     */
    private void onReplay(int position, boolean isManual) {
        SizedAd currentSizedAd = sizedAd.get();
        if (currentSizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, LOG_TAG + ": sizedAd is null on onReplay()");
            return;
        }

        if (overlay != null) {
            overlay.close();
        }
        overlay = null;
        addOverlays(currentSizedAd);
        if (isManual) {
            eventDispatcher.sendBeacon(currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                    soundEnabled.get(), position, BeaconType.REPLAY, AdSession.defaultPlayMode(), null);
            onEvent(AdData.BeaconKind.REWIND);
        }
        sendPlayerEventAt(AdPlayerSdk.AdEventType.AD_EVT_PLAYING, 0);

        AdView view = currentView.get();
        if (view != null) {
            view.replay();
        }

        AdEventListener userListener = listener.get();
        if (userListener != null) {
            userListener.onReplay();
        }
    }

    /**
     * Called from onUpdate on every position update.
     */
    private void onPlayProgress(int position) {
        SizedAd currentSizedAd = sizedAd.get();
        if (currentSizedAd == null) {
            return;
        }

        AdData creativeData = currentSizedAd.ad;
        if (creativeData.clickInfo != null) {
            if (creativeData.clickInfo.ppTrigger != null) {
                // For an AT_MS pp trigger, a PLAY_TIME beacon with pp goes out once the position
                // passes timeMs strictly. buildParams sets ppSent then, so later updates skip this
                // branch.
                if (creativeData.clickInfo.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.AT_MS && !ppSent) {
                    if (creativeData.clickInfo.ppTrigger.timeMs != null) {
                        if (position > creativeData.clickInfo.ppTrigger.timeMs) {
                            Map<String, String> param = buildParams(creativeData.clickInfo, true);
                            eventDispatcher.sendBeacon(currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                                    soundEnabled.get(), position, BeaconType.PLAY_TIME, defaultPlayMode(), param);
                        }
                    }
                }
            }
        }

        // Quarter trackers use strict comparisons: with duration 30000, VT_25 fires at 7501 and
        // not at 7500. sendEventOnce drops URLs already sent, so checking on every update sends
        // each one once.
        for (AdData.Beacon trigger : triggers) {
            if (trigger.kind == AdData.BeaconKind.VT_25 && position > creativeData.durationMs * 1 / 4 ||
                    trigger.kind == AdData.BeaconKind.VT_50 && position > creativeData.durationMs * 2 / 4 ||
                    trigger.kind == AdData.BeaconKind.VT_75 && position > creativeData.durationMs * 3 / 4 ||
                    trigger.kind == AdData.BeaconKind.TIME_IN_MS && trigger.timeMs != null && position > trigger.timeMs) {
                sendEventOnce(trigger.kind, trigger.url);
            }
        }

        // Each player quartile event is sent once. The comparisons are strict, unlike the >= used
        // for play-time beacons in onUpdate.
        if (hasPlayer()) {
            if (position > creativeData.durationMs * 1 / 4 && !firstQuartileSent) {
                firstQuartileSent = true;
                sendPlayerEventAt(AdPlayerSdk.AdEventType.AD_EVT_FIRST_QUARTILE, position);
            }
            if (position > creativeData.durationMs * 2 / 4 && !midPointSent) {
                midPointSent = true;
                sendPlayerEventAt(AdPlayerSdk.AdEventType.AD_EVT_MID_POINT, position);
            }
            if (position > creativeData.durationMs * 3 / 4 && !thirdQuartileSent) {
                thirdQuartileSent = true;
                sendPlayerEventAt(AdPlayerSdk.AdEventType.AD_EVT_THIRD_QUARTILE, position);
            }
        }
    }

    /*
     * helper functions
     */

    @Nullable
    final SizedAd getSizedAd() {
        return sizedAd.get();
    }

    /**
     * Returns a new mutable map each time, and callers add their own keys to it. pp is added once
     * per session, and only when sendPp is true.
     */
    @NonNull
    final Map<String, String> buildParams(@Nullable AdData.ClickInfo clickInfo, boolean sendPp) {
        Map<String, String> param = new HashMap<>();
        // set pp parameter
        if (!ppSent && clickInfo != null) {
            if (clickInfo.ppTrigger != null) {
                if (sendPp) {
                    ppSent = true;
                    param.put("pp", clickInfo.ppTrigger.value);
                }
            }
        }
        return param;
    }

    /**
     * Does nothing until an ad is loaded. Every trigger of the given kind is passed to
     * sendEventOnce.
     */
    public final void onEvent(AdData.BeaconKind eventType) {
        if (sizedAd.get() == null ) {
            return;
        }

        for (AdData.Beacon trigger : triggers) {
            if (trigger.kind == eventType) {
                sendEventOnce(eventType, trigger.url);
            }
        }
    }

    /**
     * Immediate kinds always send. Other kinds send a URL only the first time it is added to the
     * kind's set, and the set is created on first use.
     */
    private void sendEventOnce(AdData.BeaconKind eventType, String url) {
        if (immediateEvents.contains(eventType)) {
            eventDispatcher.sendUrl(url);
        } else {
            if (!eventBeacons.containsKey(eventType)) {
                eventBeacons.put(eventType, new HashSet<String>());
            }
            Set<String> sent = eventBeacons.get(eventType);
            if (sent.add(url)) {
                eventDispatcher.sendUrl(url);
            }
        }
    }

    public final FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    // return creativeKey
    public final String getCreativeId() {
        SizedAd currentSizedAd = sizedAd.get();
        return currentSizedAd == null ? null : currentSizedAd.ad.creativeKey;
    }

    final void setListener(AdEventListener listener) {
        this.listener.set(listener);
    }

    /*
     * Player related
     */

    final void sendPlayerEventAt(final AdPlayerSdk.AdEventType event, int currentPosition) {
        // Wraps an int position into the nullable form sendPlayerEvent takes.
        sendPlayerEvent(event, currentPosition);
    }

    /**
     * Off the main thread, the call posts itself to the main looper and the player check runs
     * again there. A PlayerException from the player is swallowed.
     */
    final void sendPlayerEvent(final AdPlayerSdk.AdEventType event, final Integer currentPosition) {
        if (player == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                AdPlayerSdk.EventParams params;
                if (currentPosition != null) {
                    params = new AdPlayerSdk.EventParams(event, currentPosition.intValue());
                } else {
                    params = new AdPlayerSdk.EventParams(event);
                }
                player.sendEvent(params);
            } catch (PlayerException ignored) {
                // ignored
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendPlayerEvent(event, currentPosition);
                }
            });
        }
    }

    private boolean hasPlayer() {
        return player != null;
    }

    /*
     * Sound related
     */

    private void applySound(boolean enabled, @Nullable FrameLayout anchor) {
        // Stores the setting, applies it to the view, rebinds the sound control on the anchor when
        // one is given, and sets the player volume to full or muted.
        AdView video = currentView.get();
        soundEnabled.set(enabled);
        if (video != null) {
            video.setSoundEnabled(enabled);
        }

        if (anchor != null) {
            ColorParser.bindSoundControl(context, anchor, this);
        }

        if (hasPlayer()) {
            final Double volume = enabled ? AdPlayerSdk.EventParams.FULL_VOLUME : AdPlayerSdk.EventParams.MUTED_VOLUME;
            AdPlayerSdk.runSafely("sound toggle to: " + volume, new AdPlayerSdk.EventCallback() {
                @Override
                public void call() throws PlayerException {
                    player.setVolume(volume);
                }
            });
        }
    }

    /**
     * The anchor is the open overlay's container if there is one, otherwise the bottom-right
     * corner, which may be null, in which case no control is rebound.
     */
    public final void setSoundEnabled(boolean enabled) {
        applySound(enabled, overlay != null ? overlay.getContainer() : bottomRightView);
    }

    /**
     * Unlike setSoundEnabled, this also saves the choice through adSelector, creating a holder
     * if none exists.
     */
    public final void updateSound(boolean enabled, @Nullable FrameLayout anchor) {
        // The stored preference is read, changed and saved under lock, so concurrent toggles save
        // one after the other.
        synchronized (lock) {
            AdCreative sound = adSelector.getUserPreference();
            if (sound == null) {
                sound = new AdCreative();
            }
            sound.sound = enabled ? AdData.BeaconSetting.ENABLED : AdData.BeaconSetting.DISABLED;

            adSelector.saveUserPreference(sound);
        }
        applySound(enabled, anchor);
    }

    /*
     * Creative Data
     */

    @Nullable
    public final AdData.AdCreative getAdDisplay() {
        SizedAd currentSizedAd = sizedAd.get();
        return currentSizedAd == null ? null : AdDisplayResolver.findCreative(currentSizedAd.ad, slotId);
    }

    /*
     * player hooks
     */

    final Runnable createLoadTask() {
        // Captures the SizedAd at creation. When it runs, it returns early unless the ad has a
        // tracking asset and a view with a media player exists. On success the player field is
        // set, which turns on every hasPlayer path.
        final SizedAd sized = sizedAd.get();
        return new Runnable() {
            @Override
            public void run() {
                if (sized.ad == null || sized.ad.tracking == null || sized.ad.tracking.asset == null) {
                    return;
                }

                AdView view = currentView.get();
                if (view == null) {
                    return;
                }

                if (view.getMediaPlayer() == null) {
                    return;
                }

                AdData.PlayableAsset playableAsset = sized.ad.tracking.asset;

                try {
                    AdPlayerSdk.PlayerFactory factory = AdPlayerSdk.PlayerFactory.getInstance();
                    player = factory.createSession(new AdPlayerSdk.PlayerRequest(playableAsset.source));

                    Map<String, String> params = new HashMap<>();
                    for (AdData.BeaconEntry entry : playableAsset.entries) {
                        params.put(replaceMacros(entry.key), replaceMacros(entry.value));
                    }

                    // A positive duration from the view is used. Otherwise the ad duration
                    // is used: 0 with ad duration 15000 gives 15000.
                    final Integer durationMs = view.durationMs > 0 ? Integer.valueOf(view.durationMs) : sized.ad.durationMs;

                    player.start(params, durationMs, view);

                    if (playableAsset.impressionType == AdData.ImpressionType.Impression) {
                        sendPlayerEvent(AdPlayerSdk.AdEventType.AD_EVT_START, null);
                    }
                } catch (PlayerException ignored) {
                    /*
                        ignore all errors from player here
                     */
                }
            }
        };
    }

    /**
     * Macros are replaced only when the string contains "{{": with slot id "s1", "id={{SLOT_ID}}"
     * becomes "id=s1". Placeholders not listed here stay as they are.
     */
    final String replaceMacros(final String rawSource) {
        String out = rawSource;
        if (out.contains("{{")) {
            SizedAd currentSizedAd = sizedAd.get();
            out = out.replace("{{CAMPAIGN_ID}}", Integer.toString(currentSizedAd.ad.key.campaignId));
            out = out.replace("{{CREATIVE_ID}}", Integer.toString(currentSizedAd.ad.key.creativeId));
            out = out.replace("{{APP_ID}}", AdSdk.getInstance().environment.appConfig.appId);
            out = out.replace("{{SLOT_ID}}", slotId);
        }
        return out;
    }

    /**
     * Starts the activity from whatever executor runs it, here AdSdk's post.
     */
    private static final class IntentLauncher implements Runnable {
        private final Context context;
        private final Intent intent;

        IntentLauncher(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            context.startActivity(intent);
        }
    }

    /**
     * Starts the activity on the calling thread, which for ClickRedirectStep is the main thread.
     */
    final void openBrowser(Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Sends a REDIRECT beacon for the click position without opening any page.
     */
    final void sendRedirectBeacon(int position) {
        SizedAd currentSizedAd = sizedAd.get();
        if (currentSizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, LOG_TAG + ": sizedAd is null on sendRedirectBeacon()");
            return;
        }

        eventDispatcher.sendBeacon(currentSizedAd.ad, currentSizedAd.adFormat, requestParams, slotId, currentSizedAd.impressionTimestampMs,
                soundEnabled.get(), position, BeaconType.REDIRECT, defaultPlayMode(), null);
    }

    /**
     * The activity start goes through AdSdk's post, and the click listener is notified separately
     * through AdListenerNotifier on the main thread.
     */
    final void launchIntent(Intent intent, AdEventListener listener) {
        AdSdk.getInstance().post(new IntentLauncher(this.context, intent));
        mainHandler.post(new AdListenerNotifier(this, listener));
    }

    /**
     * The listener is called synchronously on the caller's thread, which is the click thread
     * started by onClick.
     */
    static void launchWithSlot(String slotId, Intent intent, AdEventListener listener) {
        AdSdk.getInstance().launchRedirect(slotId, intent);
        if (listener != null) listener.onClick();
    }

    /**
     * Every beacon sent by this class and ClickRedirect uses this mode.
     */
    static PlayMode defaultPlayMode() {
        return PlayMode.NORMAL;
    }
}
