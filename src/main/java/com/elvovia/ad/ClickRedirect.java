/*
 * Handles the off-main-thread part of a click. run() adds pp and the redirect target to the beacon
 * parameters, builds the beacon URL, wraps it in a VIEW intent, and hands that intent to
 * AdSession.launchIntent, AdSession.launchWithSlot or a ClickRedirectStep posted to the main
 * handler.
 */
package com.elvovia.ad;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * Runs on the background thread started by onClick. It builds the redirect beacon URL and hands
 * navigation off to one of three launch paths.
 */
final class ClickRedirect implements Runnable {
    final AdSession session;
    final AdData.ClickInfo clickInfo;
    final SizedAd sizedAd;
    final String slotId;
    final boolean soundEnabled;
    final int position;
    final AdEventListener listener;
    /**
     * The constructor always sets this to true; ClickRedirectStep checks it before calling
     * onClick.
     */
    final boolean notifyListener;

    ClickRedirect(
            AdSession session,
            AdData.ClickInfo clickInfo,
            SizedAd sizedAd,
            String slotId,
            boolean soundEnabled,
            int position,
            AdEventListener listener
    ) {
        this.session = session;
        this.clickInfo = clickInfo;
        this.sizedAd = sizedAd;
        this.slotId = slotId;
        this.soundEnabled = soundEnabled;
        this.position = position;
        this.listener = listener;
        this.notifyListener = true;
    }

    @Override
    public void run() {
        // pp goes into the parameters only for a pp trigger of type CLICK.
        Map<String, String> param = session.buildParams(clickInfo, clickInfo != null && clickInfo.ppTrigger != null &&
                clickInfo.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.CLICK);
        // When there is click info without a redirect URL, nothing is launched and the listener is
        // not told. With null click info the URL is built without "to".
        if (clickInfo != null) {
            if (clickInfo.redirectUrl == null) {
                return;
            }
            param.put("to", clickInfo.redirectUrl);
        }

        // tp and sm carry the REDIRECT beacon type code and the play mode code.
        param.put("tp", "" + BeaconType.REDIRECT.code);
        param.put("sm", "" + AdSession.defaultPlayMode().code);
        String url = session.urlBuilder.buildBeaconUrl(
                "bc", sizedAd.ad, sizedAd.adFormat, session.requestParams, slotId,
                sizedAd.impressionTimestampMs, soundEnabled, position, param
        );
        Uri resolved = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, resolved);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // An app id equal to "YOUR_APP_ID" always takes launchIntent, whatever useDirectLaunch
        // says.
        if (AdSdk.getInstance().environment.appConfig.appId.equals("YOUR_APP_ID")) {
            session.launchIntent(intent, listener);
        } else {
            // The direct path notifies the listener right away on this thread, while the step path
            // leaves launching and notifying to the main thread.
            if (session.useDirectLaunch) {
                AdSession.launchWithSlot(slotId, intent, listener);
            } else {
                ClickRedirectStep task = new ClickRedirectStep(this, intent, url);
                session.mainHandler.post(task);
            }
        }
    }
}
