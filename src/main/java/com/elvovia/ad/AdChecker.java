package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * Decides whether a slot may be served and whether an ad qualifies. Implemented by
 * AdEligibilityChecker.
 */
interface AdChecker {

    @Nullable
    FiveAdListener.ErrorCode getErrorCode(String slotId, FiveAdFormat format, MediaConfig mediaConfig);

    boolean isEligible(AdData ad, String slotId, FiveAdFormat format);

    boolean isActive(AdData ad);
}
