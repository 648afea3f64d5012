/*
 * Holds one ad-server answer in mutable fields; the lists and the map start empty, and mediaConfig
 * starts null.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One answer of the ad server.
 */
final class AdResponse {
    List<AdData> ads = new ArrayList<>();
    MediaConfig mediaConfig;
    List<PlayableOp> operations = new ArrayList<>();
    Map<String, List<PlayableItem>> playableItems = new HashMap<>();
}
