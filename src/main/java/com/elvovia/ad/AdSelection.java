package com.elvovia.ad;

/**
 * The outcome of AdSelector.selectToShow: the chosen AdData as value, or a FiveAdListener.ErrorCode
 * as error.
 */
final class AdSelection {
    final Object value;
    final Object error;

    private AdSelection(Object value, Object error) {
        this.value = value;
        this.error = error;
    }

    static AdSelection of(AdData ad) {
        return new AdSelection(ad, null);
    }

    static AdSelection error(FiveAdListener.ErrorCode errorCode) {
        return new AdSelection(null, errorCode);
    }

    boolean hasError() {
        return error != null;
    }
}
