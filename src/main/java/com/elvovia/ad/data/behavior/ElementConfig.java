package com.elvovia.ad.data.behavior;

/**
 * Whether ON_TAP elements are shown at once, and their fade-in delay.
 */
public final class ElementConfig {
    public boolean visible;
    public Integer delayMs;
}
