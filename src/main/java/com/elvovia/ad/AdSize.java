package com.elvovia.ad;

/**
 * The movie's nominal size, in the same units as CropArea.
 */
public final class AdSize {
    public AdSizeType type;
    public int width;
    public int height;

    public boolean isPortrait() {
        return height > width;
    }

    public enum AdSizeType {
        W320_H180,
        W640_H360,
        W300_H250,
        W600_H500,
        FREE_SIZE
    }
}
