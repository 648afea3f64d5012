package com.elvovia.ad.data.behavior;

/**
 * Whether ON_TAP elements are shown at once, and how long they stay before they fade out.
 */
public final class ElementConfig {
    public boolean visible;
    public Integer delayMs;
}
