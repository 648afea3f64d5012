package com.elvovia.ad;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A video ad of a fixed format (W320_H180, W300_H250, IN_FEED, ...) shown in a FrameLayout. The
 * movie keeps the ad's aspect ratio and is centred in the container.
 */
public class FixedSizeAd {

    private final Context context;
    private final String slotId;
    private final FrameLayout container;
    private final FiveAdFormat format;
    private final AdSelector adSelector;
    final AdSession session;

    public FixedSizeAd(Context context, String slotId, FrameLayout container, FiveAdFormat format) {
        AdParams params = AdSdk.getInstance().adParams;
        this.context = context;
        this.slotId = slotId;
        this.container = container;
        this.format = format;
        this.adSelector = params.adSelector;
        this.session = new AdSession(context, slotId, container, params.adSelector, params.urlBuilder,
                params.adController, params.errorRef, params.useDirectLaunch);
    }

    public final void setAdStateListener(AdEventListener listener) {
        this.session.setListener(listener);
    }

    /**
     * The ad unit is the container's current size, so the container must have been laid out.
     */
    public final void show() {
        if (!this.session.load()) {
            return;
        }

        AdSelection adSelection = this.adSelector.selectToShow(this.format, this.slotId);
        if (adSelection.hasError()) {
            this.session.onError((FiveAdListener.ErrorCode) adSelection.error, 0, null);
            return;
        }

        AdData ad = (AdData) adSelection.value;
        int width = this.container.getWidth();
        int height = this.container.getHeight();
        // For example, a 320x180 movie in a 300x250 container is 300x168 at y 41. No creative
        // names a crop for these formats, so the whole movie is shown.
        double scale = Math.min((double) width / ad.size.width, (double) height / ad.size.height);
        int movieWidth = (int) (ad.size.width * scale);
        int movieHeight = (int) (ad.size.height * scale);
        SizedAd sizedAd = new SizedAd(ad, this.format, new SizedAd.SizePx(width, height),
                new SizedAd.AreaPx((width - movieWidth) / 2, (height - movieHeight) / 2, movieWidth, movieHeight),
                new SizedAd.SizePx(movieWidth, movieHeight), new SizedAd.AreaPx(0, 0, movieWidth, movieHeight));
        this.session.onLoaded(sizedAd);
        this.session.attachView(new AdView(this.context, sizedAd, this.session));
    }
}
