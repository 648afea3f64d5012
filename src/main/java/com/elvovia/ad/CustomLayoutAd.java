/*
 * Ad for the CUSTOM_LAYOUT format. show asks the presenter to start loading, has the selector pick
 * an ad for this slot, and passes it to BaseAd.loadAd. Selector errors and a missing creative are
 * reported through the presenter. The accessors read the loaded ad's description and the
 * presenter's click URL.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

class CustomLayoutAd extends BaseAd {

    private static final String logTag = CustomLayoutAd.class.getName();

    private static final FiveAdFormat format = FiveAdFormat.CUSTOM_LAYOUT;
    private final AdSelector adSelector;

    public CustomLayoutAd(Context context, String slotId, AdContainerView adView, AdParams params) {
        super(context, slotId, adView, params);
        this.adSelector = params.adSelector;
    }

    public final String getAdTag() {
        return this.controller.getClickUrl();
    }

    /**
     * Never returns null: it gives an empty string before any ad is loaded or when the ad has no
     * description.
     */
    @NonNull
    public final String getAdDescription() {
        if (this.currentAd == null || this.currentAd.ad == null) {
            return "";
        }
        if (this.currentAd.ad.description == null) {
            return "";
        }
        return this.currentAd.ad.description;
    }

    public final void show() {
        // When startLoading returns false, show ends without reporting anything.
        boolean isLoaded = this.controller.startLoading();
        if (!isLoaded) {
            return;
        }

        AdSelection adSelection = this.adSelector.selectToShow(CustomLayoutAd.format, this.getSlotId());
        if (adSelection.hasError()) {
            // A selection error is reported at position 0 with no message.
            this.controller.reportError((FiveAdListener.ErrorCode) adSelection.error, 0, null);
            return;
        }

        AdData ad = (AdData) adSelection.value;
        AdData.AdCreative adCreative = AdDisplayResolver.findCreative(ad, this.getSlotId());

        // Loads the ad only when it is non-null and has a creative for this slot. Otherwise the
        // reported message names the format, the slot and the chosen ad.
        if (ad != null && adCreative != null) {
            this.loadAd(AdContainerView.createAdViewParams(ad));
        } else {
            this.controller.reportError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    0,
                    logTag
                            + ": selectToShow("
                            + CustomLayoutAd.format
                            + ", "
                            + this.getSlotId()
                            + ") chose ad"
                            + ad
                            + ", but config is corrupted."
            );
        }
    }
}
