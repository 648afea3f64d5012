package com.elvovia.ad;

/**
 * Receives the playback progress: the current position and the ad's length, both in ms.
 */
interface ActionListener {
    void onLayoutChanged(int positionMs, int durationMs);
}
