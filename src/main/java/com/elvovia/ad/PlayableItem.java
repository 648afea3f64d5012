package com.elvovia.ad;

/**
 * An item of the frequency-cap store, kept as the JSON it came in.
 */
final class PlayableItem {
    String json;
}
