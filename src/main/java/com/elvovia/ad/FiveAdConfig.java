package com.elvovia.ad;

import java.util.EnumSet;
import java.util.Set;

/**
 * The app's settings, given to AdSdk.initialize.
 */
public class FiveAdConfig {
    public final String appId;
    // the formats the app shows; all by default.
    public Set<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);
    // the ad server's base URL.
    public String serverUrl;
    // the script that web-view ad tags get in place of their own.
    public String webViewScriptUrl = "https://cdn.fivecdm.com/adsbyfivewv.js";

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
