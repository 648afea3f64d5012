/*
 * Whether an element shows all the time or only after a tap.
 */
package com.elvovia.ad.data.behavior;

public enum ElementVisibility {
    ALWAYS,
    ON_TAP
}
