package com.elvovia.ad;

/**
 * Receives the playback progress: the current position and the ad's length, both in ms.
 */
interface ActionListener {
    void onProgress(int positionMs, int durationMs);
}
