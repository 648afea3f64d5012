package com.elvovia.ad.data.behavior;

public final class HelpBanner {
    // the name of the view's resource id.
    public String viewId;
    public ElementPosition position;
    public Alignment alignment;
    public ElementVisibility visibility;
}
