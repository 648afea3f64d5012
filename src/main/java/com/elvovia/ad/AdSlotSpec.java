package com.elvovia.ad;

/**
 * The loader context sent with beacons and error reports.
 */
final class AdSlotSpec {
    final String appId;

    AdSlotSpec(String appId, String slotId) {
        this.appId = appId;
    }

    /**
     * From the web view's "ldr" value.
     */
    AdSlotSpec(String ldr) {
        this(ldr, "");
    }
}
