package com.elvovia.ad;

/**
 * Tells the listener of a click once the redirect has been handed off.
 */
final class AdListenerNotifier implements Runnable {
    final AdEventListener listener;

    AdListenerNotifier(AdSession session, AdEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener != null) {
            this.listener.onClick();
        }
    }
}
