package com.elvovia.ad.data.creative;

/**
 * A movie element's source. A null url is the ad's own movie.
 */
public final class ResourceSource {
    public String url;
}
