package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The per-app config the ad server sends. json keeps the text it was parsed from, so the cache
 * can write it back.
 */
public final class MediaConfig {
    public String json;
    public Collection<String> webViewMediaIds = new ArrayList<>();
    public List<SuppressionRule> slotRules = new ArrayList<>();
    public SdkSettings sdkSettings;

    /**
     * Suppresses the given formats of a slot at the given rate (0 to 1).
     */
    public static final class SuppressionRule {
        public String slotId;
        public Collection<FiveAdFormat> formats = new ArrayList<>();
        public Double suppressionRate;
    }

    public static final class SdkSettings {
        public AdIdSettings adIdSettings;
    }

    public static final class AdIdSettings {
        public boolean enabled;
    }
}
