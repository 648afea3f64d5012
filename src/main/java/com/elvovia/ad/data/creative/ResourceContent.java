package com.elvovia.ad.data.creative;

import com.elvovia.ad.AdData;
import com.elvovia.ad.data.ImageAsset;

/**
 * What one layout element shows. type tells which of the other fields is used.
 */
public final class ResourceContent {
    public AdData.AdCreative.ResourceType type;
    public AdData.AdCreative.TextResource text;
    public ImageAsset image;
    public AdData.AdCreative.HtmlResource html;
    public AdData.AdCreative.AnimatedImageResource animated;
    public AdData.AdCreative.AdStyle progressBar;
    public AdData.AdCreative.AdStyle countdown;
    public AdData.AdCreative.MovieResource movie;
    public ResourceSource source;
}
