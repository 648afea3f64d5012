package com.elvovia.ad;

/**
 * When an ad's view is counted.
 */
public enum ViewCountTiming {
    NONE,
    START,
    VIEW_THROUGH
}
