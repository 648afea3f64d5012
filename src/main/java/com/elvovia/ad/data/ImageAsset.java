package com.elvovia.ad.data;

/**
 * A cached image. url is one of the ad's non-shared resources; path is its local file, set by the
 * cache, not by the server.
 */
public final class ImageAsset {
    public String url;
    public String path;
}
