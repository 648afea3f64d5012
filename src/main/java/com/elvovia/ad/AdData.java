/*
 * Holds one served ad as a tree of public fields and nested types: creatives and their layouts,
 * beacons, click handling, measurement inputs and the resources to cache. Other code changes the
 * tree after it is read: AdCache sets localPath and cached on resources, and walks the tree by
 * reflection to give each ImageAsset with a matching URL its cached path. isValid reads those
 * cached flags to decide whether the ad can be shown. AdKey gives the ad value-based identity, and
 * its text form names the ad's files on disk.
 */
package com.elvovia.ad;

import com.elvovia.ad.data.ImageAsset;
import com.elvovia.ad.data.behavior.BasicSpec;
import com.elvovia.ad.data.behavior.ExtendedSpec;
import com.elvovia.ad.data.behavior.PlayerSpec;
import com.elvovia.ad.data.creative.ResourceContent;

import java.util.ArrayList;
import java.util.List;

/**
 * One served ad, with its creatives, beacons and click data. TaskQueue fills it from the ad's
 * JSON, whose keys are the field names below; json keeps that JSON as received.
 */
public final class AdData {

    /**
     * AdCache.writeAd saves this text as the ad's file, and readAdResponse parses it again, so it
     * must stay a complete JSON object.
     */
    public String json;
    /**
     * AdKey.toString, e.g. "12-34", is used as the ad's file and directory name in the cache.
     */
    public AdKey key;
    public String creativeKey;
    public String description;
    public String clickUrl;
    public String appUrl;
    public RedirectType redirectType;
    /**
     * Boxed, so a missing duration stays null; a primitive int field would hold 0 instead.
     */
    public Integer durationMs;
    // null or not above 0 means no viewable-impression threshold.
    public Long vimpThresholdMs;
    // epoch milliseconds.
    public long expiresAt;
    /**
     * Primitive, so it can never be null.
     */
    public boolean disabled;
    // A package name (String) or an expression object {"op":"n|a|o","v":[...]}; null targets all.
    public Object targeting;
    public TestConfig testConfig;
    // null allows every slot.
    public List<String> includedSlotIds;
    public List<String> excludedSlotIds;
    /**
     * Starts as an empty list. AdDisplayResolver.findCreative looks here for the id that a
     * matching rule names.
     */
    public List<AdCreative> creatives = new ArrayList<>();
    /**
     * Read in order; the first rule that applies to the slot and names an existing creative
     * decides, e.g. rules {creativeId:2, slotIds:["a"]} then {creativeId:1} give creative 1 for
     * slot "b".
     */
    public List<AdRule> rules = new ArrayList<>();
    public AdSize size;
    public Delivery delivery;
    /**
     * AdCache.linkImages sets this image's path when a stored resource has the same URL.
     */
    public ImageAsset thumbnail;
    public int creativeType;
    public List<Beacon> beacons;
    public ClickInfo clickInfo;
    public Tracking tracking;
    public ViewCountTiming viewCountTiming;
    /**
     * Cached under the shared media directory by URL, so these files can serve several ads.
     */
    public List<AdStreamResource> sharedResources = new ArrayList<>();
    /**
     * Cached under this ad's own media directory and removed with it by AdCache.removeAd.
     */
    public List<AdNonSharedResource> nonSharedResources = new ArrayList<>();

    /**
     * Returns the list itself, so changes made by callers change this ad.
     */
    public List<AdStreamResource> getSharedResources() {
        return sharedResources;
    }

    public List<AdNonSharedResource> getNonSharedResources() {
        return nonSharedResources;
    }

    /**
     * An ad can be shown once every resource it streams is in the cache.
     */
    public boolean isValid() {
        // Returns false at the first uncached resource; an ad with no resources is valid.
        for (AdStreamResource res : sharedResources) {
            if (!res.cached) return false;
        }
        for (AdNonSharedResource res : nonSharedResources) {
            if (!res.cached) return false;
        }
        return true;
    }

    /**
     * The ad's identity. Caps, counts and the web-view iid are kept under it.
     */
    public static final class AdKey {
        public int campaignId;
        public int creativeId;

        /**
         * Leaves both ids 0.
         */
        public AdKey() {
        }

        public AdKey(int campaignId, int creativeId) {
            this.campaignId = campaignId;
            this.creativeId = creativeId;
        }

        @Override
        public boolean equals(Object o) {
            // null or any other type is unequal.
            if (!(o instanceof AdKey)) return false;
            AdKey other = (AdKey) o;
            return campaignId == other.campaignId && creativeId == other.creativeId;
        }

        @Override
        public int hashCode() {
            // e.g. AdKey(1, 2) gives 33, the same as AdKey(0, 33); equals still tells them apart.
            return 31 * campaignId + creativeId;
        }

        @Override
        public String toString() {
            // e.g. AdKey(12, 34) gives "12-34".
            return campaignId + "-" + creativeId;
        }
    }

    public enum RedirectType {
        REDIRECT_IN_BROWSER,
        REDIRECT_IN_WEBVIEW,
        BEACON,
        REDIRECT_TO_APP
    }

    public static final class TestConfig {
        public Boolean testOnly;
    }

    public static final class AdRule {
        /**
         * Matched against AdCreative.id by AdDisplayResolver.findCreative; a rule whose id no
         * creative has is skipped.
         */
        public int creativeId;
        // null applies the rule to every slot.
        public List<String> slotIds;
    }

    public static final class Delivery {
        public String defaultDeliveryName;
        public String contentDeliveryName;
    }

    public static final class Beacon {
        public BeaconKind kind;
        public String url;
        // TIME_IN_MS fires once playback passes timeMs.
        public Integer timeMs;
    }

    public enum BeaconKind {
        LOADED,
        IMPRESSION,
        CLICK_BEACON,
        PAUSE,
        RESUME,
        REWIND,
        VT_25,
        VT_50,
        VT_75,
        VT_100,
        TIME_IN_MS,
        CLOSE,
        ERROR
    }

    // the saved sound preference.
    public enum BeaconSetting {
        ENABLED,
        DISABLED
    }

    public static final class ClickInfo {
        public List<Beacon> beacons;
        // value is sent once as "pp" with the beacon that type names.
        public ClickBeacon ppTrigger;
        public String redirectUrl;

        public enum ClickBeaconType {
            IMPRESSION,
            CLICK,
            VIEW_THROUGH,
            AT_MS
        }

        public static final class ClickBeacon {
            public ClickBeaconType type;
            public Integer timeMs;
            public String value;
        }
    }

    public static final class Tracking {
        /**
         * Reflection in AdCache.linkImages reaches this through tracking like any other field.
         */
        public PlayableAsset asset;
    }

    /**
     * Inputs of the measurement session.
     */
    public static final class PlayableAsset {
        public String source;
        /**
         * Starts as an empty list of key and value pairs.
         */
        public List<BeaconEntry> entries = new ArrayList<>();
        public ImpressionType impressionType;
    }

    public static final class BeaconEntry {
        public String key;
        public String value;
    }

    public enum ImpressionType {
        OnLoad,
        Impression
    }

    /**
     * Cached per URL. localPath is set by the cache, not by the server.
     */
    public static final class AdStreamResource {
        public String url;
        public String localPath;
        /**
         * Set to true by AdCache.loadCached once the file is found, and checked by isValid.
         */
        public boolean cached;
    }

    /**
     * Cached per ad. localPath is set by the cache, not by the server.
     */
    public static final class AdNonSharedResource {
        public String url;
        public String localPath;
        /**
         * Set to true by AdCache.loadCached once the file is found under the ad's directory, and
         * checked by isValid.
         */
        public boolean cached;
    }

    /**
     * The full-screen layout.
     */
    public static final class Config {
        public EndActionConfig endAction;
        public ButtonConfig buttonConfig;
        // the sound after exit.
        public SoundSetting sound;
        // the settings on entering full screen.
        public BehaviorSettings settings;
        public OrientationLayout portrait;
        public OrientationLayout landscape;

        public enum EndActionType {
            CALL_TO_ACTION,
            REPLAY,
            EXIT_FULL_SCREEN,
            CUSTOM_LAYOUT
        }

        public enum ButtonConfigType {
            BUTTON_PLACEMENT_CONFIG,
            CUSTOM_LAYOUT_CONFIG
        }

        public enum SoundMode {
            ENABLE,
            DISABLE,
            CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN
        }

        public static final class EndActionConfig {
            public EndActionType type;
            public PlayerSpec callToAction;
            public ExtendedSpec custom;
        }

        public static final class ButtonConfig {
            public ButtonConfigType type;
            public BasicSpec placement;
            public ExtendedSpec custom;
        }

        public static final class SoundSetting {
            public SoundMode mode;
        }

        public static final class BehaviorSettings {
            public boolean continuePlayback;
            public SoundMode sound;
        }

        public static final class OrientationLayout {
            public WebLayout webLayout;
            public ImageLayout imageLayout;
        }

        public static final class WebLayout {
            public AdCreative.AdLayout html;
            public AdCreative.AdLayout endCardHtml;
            public boolean closeOnRedirect;
        }

        public static final class ImageLayout {
            public boolean closeOnRedirect;
        }
    }

    /**
     * One display variant of an ad, picked per slot through the ad's rules.
     */
    public static final class AdCreative {
        /**
         * Boxed; a creative with a null id is never picked by AdDisplayResolver.findCreative.
         */
        public Integer id;
        public AdLayout customLayout;
        public FormatLayout interstitialLandscape;
        public FormatLayout interstitialPortrait;
        public FormatLayout inFeed;
        public FormatLayout bounce;
        public FormatLayout w320h180;
        public FormatLayout w300h250;
        public FormatLayout videoReward;
        /**
         * linkImages walks into this full-screen layout too, so its images can be given cached
         * paths.
         */
        public Config fullScreenLayout;
        public ReplaySetting replaySetting;

        public static final class FormatLayout {
            public DisplayRegion displayRegion;
            public AdLayout portraitLayout;
        }

        public static final class ReplaySetting {
            public ReplayMode mode;
        }

        public enum ReplayMode {
            NONE,
            REPLAY_WITH_BEACON,
            REPLAY_WITHOUT_BEACON
        }

        /**
         * Corner overlays: ratio times the ad-unit width gives the corner's size.
         */
        public static final class DisplayRegion {
            public DisplayTiming topLeftTiming;
            /**
             * e.g. a ratio of 0.2 on a unit 320 wide gives a corner of 64.
             */
            public double topLeftRatio;
            public DisplayTiming topRightTiming;
            public double topRightRatio;
            public DisplayTiming bottomRightTiming;
            public double bottomRightRatio;
        }

        public enum DisplayTiming {
            ALL_TIME,
            BEFORE_VIEW_THROUGH,
            AFTER_VIEW_THROUGH,
            START_MS_TO_BEFORE_VIEW_THROUGH,
            START_END
        }

        public enum Corner {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_RIGHT
        }

        /**
         * A rectangle of the movie, in movie units.
         */
        public static final class CropArea {
            public int x;
            public int y;
            public int width;
            public int height;

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof CropArea)) return false;
                CropArea other = (CropArea) o;
                // Value equality over all four sides, so two separately parsed areas with the same
                // numbers are equal.
                return x == other.x && y == other.y && width == other.width && height == other.height;
            }

            @Override
            public int hashCode() {
                // e.g. x=1, y=2, width=3, height=4 gives ((1*31+2)*31+3)*31+4 = 31810.
                return ((x * 31 + y) * 31 + width) * 31 + height;
            }
        }

        public static final class AdLayout {
            /**
             * Boxed, so a missing width or height stays null rather than 0.
             */
            public Integer width;
            public Integer height;
            /**
             * Both lists start empty.
             */
            public List<AdEvent> events = new ArrayList<>();
            public List<AdResource> resources = new ArrayList<>();
        }

        public static final class AdEvent {
            public AdEventType type;
            public int x;
            public int y;
            public int width;
            public int height;
            /**
             * The stacking order among the layout's elements.
             */
            public int zIndex;
            public String url;
            public ElementCondition condition;
        }

        public static final class AdResource {
            public ResourceContent content;
            public int x;
            public int y;
            public int width;
            public int height;
            public int zIndex;
            public ElementCondition condition;
        }

        public static final class ElementCondition {
            /**
             * Three separate conditions, for display timing, sound state and play state.
             */
            public DisplayCondition displayCondition;
            public SoundCondition soundCondition;
            public PlayCondition playCondition;
        }

        public static final class DisplayCondition {
            public DisplayTiming type;
            /**
             * Boxed, so a bound that is not set stays null.
             */
            public Integer startMs;
            public Integer endMs;
        }

        public enum SoundCondition {
            ALWAYS,
            ONLY_WHEN_ENABLED,
            ONLY_WHEN_DISABLED
        }

        public enum PlayCondition {
            ALWAYS,
            ONLY_WHEN_PLAYING,
            ONLY_WHEN_PAUSED
        }

        public enum ResourceType {
            TEXT,
            IMAGE,
            MOVIE,
            HTML,
            ANIMATED_IMAGE,
            PROGRESS_BAR,
            COUNT_CIRCLE
        }

        public enum TextGravity {
            CENTER,
            START,
            END
        }

        public static final class TextResource {
            public String text;
            public TextGravity gravity;
            public String textColor;
            public String backgroundColor;
            public String style;
            public Integer padding;
            public Integer textSize;
        }

        public static final class HtmlResource {
            public String html;
        }

        public static final class AnimatedImageResource {
            /**
             * AdCache.linkImages walks this list, so each frame whose URL matches a stored
             * resource gets its cached path.
             */
            public List<ImageAsset> frames = new ArrayList<>();
            public int frameDelayMs;
        }

        public static final class AdStyle {
            /**
             * AdContentView passes this to Color.parseColor, so it must be a colour string that
             * method accepts, such as "#RRGGBB".
             */
            public String textColor;
        }

        public static final class MovieResource {
            /**
             * The part of the movie to show, in the units CropArea uses.
             */
            public CropArea area;
        }
    }
}
