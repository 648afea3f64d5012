package com.elvovia.ad;

import android.support.annotation.Nullable;

final class AdDisplayResolver {

    /**
     * Returns the creative named by the first rule that applies to the slot, or null. A rule
     * without slot ids applies to every slot.
     */
    @Nullable
    static AdData.AdCreative findCreative(AdData ad, String slotId) {
        for (AdData.AdRule rule : ad.rules) {
            if (rule.slotIds != null && !rule.slotIds.contains(slotId)) {
                continue;
            }
            for (AdData.AdCreative creative : ad.creatives) {
                if (creative.id != null && creative.id.intValue() == rule.creativeId) {
                    return creative;
                }
            }
        }
        return null;
    }
}
