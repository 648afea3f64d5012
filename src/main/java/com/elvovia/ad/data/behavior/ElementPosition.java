package com.elvovia.ad.data.behavior;

/**
 * An element's size as fractions of the screen, per orientation.
 */
public final class ElementPosition {
    public double portraitWidth;
    public double portraitHeight;
    public double landscapeWidth;
    public double landscapeHeight;
}
