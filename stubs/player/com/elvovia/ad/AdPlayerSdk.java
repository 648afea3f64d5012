/*
 * Nothing in this stub throws PlayerException, so runSafely's catch never runs here, and each
 * Session call only records its argument: start keeps the ids and ignores duration and view, and
 * stop sets a flag. The static state is shared across callers, and nothing here clears sessions or
 * resets trackerState.
 */
package com.elvovia.ad;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the outside video-viewability measurement SDK that the library wraps.
 * It sends nothing anywhere: initialize makes it READY, and it keeps the sessions created, each
 * session's ids, events, volumes and stop in fields a test can read.
 */
final class AdPlayerSdk {
    static volatile TrackerState trackerState = TrackerState.NOT_READY;
    static volatile EnvironmentType environment = EnvironmentType.NATIVE;
    static final List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());

    static void initialize(Context context, boolean sendAdId) {
        trackerState = TrackerState.READY;
    }

    static TrackerState getTrackerState() {
        return trackerState;
    }

    static EnvironmentType getEnvironment() {
        return environment;
    }

    static void runSafely(String label, EventCallback callback) {
        try {
            callback.call();
        } catch (PlayerException e) {
            // the label only names the call that failed
        }
    }

    interface EventCallback {
        void call() throws PlayerException;
    }

    enum AdEventType {
        AD_EVT_START, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT, AD_EVT_THIRD_QUARTILE, AD_EVT_COMPLETE,
        AD_EVT_PAUSED, AD_EVT_PLAYING, AD_EVT_STOPPED, AD_EVT_ENTER_FULLSCREEN, AD_EVT_EXIT_FULLSCREEN
    }

    static final class PlayerFactory {
        private static final PlayerFactory INSTANCE = new PlayerFactory();

        static PlayerFactory getInstance() {
            return INSTANCE;
        }

        Session createSession(PlayerRequest request) throws PlayerException {
            Session session = new Session(request);
            sessions.add(session);
            return session;
        }
    }

    static final class PlayerRequest {
        final String url;

        PlayerRequest(String url) {
            this.url = url;
        }
    }

    static final class EventParams {
        static final Double FULL_VOLUME = 1.0;
        static final Double MUTED_VOLUME = 0.0;

        final AdEventType type;
        final Integer position;

        EventParams(AdEventType type) {
            this.type = type;
            this.position = null;
        }

        EventParams(AdEventType type, int position) {
            this.type = type;
            this.position = position;
        }
    }

    static final class Session {
        final PlayerRequest request;
        final List<EventParams> events = Collections.synchronizedList(new ArrayList<EventParams>());
        final List<Double> volumes = Collections.synchronizedList(new ArrayList<Double>());
        volatile Map<String, String> ids;
        volatile boolean stopped;

        Session(PlayerRequest request) {
            this.request = request;
        }

        void start(Map<String, String> ids, Integer durationMs, View view) throws PlayerException {
            this.ids = ids;
        }

        void sendEvent(EventParams params) throws PlayerException {
            events.add(params);
        }

        void setVolume(Double volume) throws PlayerException {
            volumes.add(volume);
        }

        void stop() throws PlayerException {
            stopped = true;
        }
    }
}
