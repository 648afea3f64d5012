package com.elvovia.ad;

/**
 * The loader context sent with beacons and error reports.
 */
final class AdSlotSpec {
    final String appId;
    final String slotId;

    AdSlotSpec(String appId, String slotId) {
        this.appId = appId;
        this.slotId = slotId;
    }

    /**
     * From the web view's "ldr" value.
     */
    AdSlotSpec(String ldr) {
        this(ldr, "");
    }
}
