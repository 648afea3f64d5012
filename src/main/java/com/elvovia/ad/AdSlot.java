package com.elvovia.ad;

/**
 * A held ad, as named in the ad request and kept by the frequency-cap store.
 */
final class AdSlot {
    final AdData ad;

    AdSlot(AdData ad) {
        this.ad = ad;
    }
}
