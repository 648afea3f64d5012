package com.elvovia.ad;

/**
 * Hears an ad's state changes. The presenter calls the first six; the player listeners call
 * onAdStart, onAdPause, onAdResume and onAdStall.
 */
public interface AdEventListener {
    void onLoad();

    void onError(FiveAdListener.ErrorCode errorCode);

    void onClick();

    void onClose();

    void onViewThrough();

    void onReplay();

    void onAdStart();

    void onAdPause();

    void onAdResume();

    void onAdStall();
}
