package com.elvovia.ad.data.behavior;

import java.util.List;

/**
 * The control bar: seek bar with buttons on either side.
 */
public final class SoundToggle {
    public ElementVisibility visibility;
    public boolean customIcons;
    public boolean seekable;
    public List<ControlButton> leftButtons;
    public List<EndControlButton> rightButtons;
    public String backgroundColor;
}
