/*
 * Plain holder of a full-screen ad's orientation, sound, skip, tap and end actions, and its
 * overlay elements.
 */
package com.elvovia.ad.data.behavior;

public final class BasicSpec {
    public OrientationMode orientation;
    public boolean soundEnabled;
    public boolean skippable;
    public TapAction tapAction;
    public EndAction endAction;
    public ElementConfig elementConfig;
    public CloseBanner closeBanner;
    public HelpBanner helpBanner;
    public SoundToggle soundToggle;
}
