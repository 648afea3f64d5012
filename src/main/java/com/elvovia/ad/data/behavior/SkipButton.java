package com.elvovia.ad.data.behavior;

/**
 * The sound overlay: primaryId shows while sound is on, secondaryId while it is off.
 */
public final class SkipButton {
    public String primaryId;
    public String secondaryId;
    public ElementPosition position;
    public Alignment alignment;
    public ElementVisibility visibility;
}
