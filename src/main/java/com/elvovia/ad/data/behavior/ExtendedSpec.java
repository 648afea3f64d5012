/*
 * Holds the settings of BasicSpec plus a SkipButton and, for each orientation, a layout size and
 * an image asset, all as plain public fields.
 */
package com.elvovia.ad.data.behavior;

import com.elvovia.ad.AdData;
import com.elvovia.ad.data.ImageAsset;

public final class ExtendedSpec {
    public OrientationMode orientation;
    public boolean soundEnabled;
    public boolean skippable;
    public TapAction tapAction;
    public EndAction endAction;
    public ElementConfig elementConfig;
    public CloseBanner closeBanner;
    public HelpBanner helpBanner;
    public SkipButton skipButton;
    public SoundToggle soundToggle;
    public AdData.AdCreative.AdLayout portraitSize;
    public AdData.AdCreative.AdLayout landscapeSize;
    public ImageAsset portraitImage;
    public ImageAsset landscapeImage;
}
