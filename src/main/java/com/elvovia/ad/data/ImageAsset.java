package com.elvovia.ad.data;

/**
 * A cached image. path is the local file, set by the cache, not by the server.
 */
public final class ImageAsset {
    public String path;
}
