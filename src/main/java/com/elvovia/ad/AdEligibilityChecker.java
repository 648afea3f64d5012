/*
 * Decides whether ads may be shown for a slot and format. getErrorCode matches the slot against
 * the media config's suppression rules and may suppress it at random. isEligible checks one ad in
 * order: it needs a creative for the slot, must be valid and active, must use a configured format,
 * must pass the slot lists, test gating, and the creative and media size rules for the format, and
 * must not be under a running frequency cap. isActive checks expiry, targeting and rule
 * references, and calls matchesTargeting, which evaluates targeting recursively against installed
 * packages.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdEligibilityChecker implements AdChecker {

    private static final String logTag = AdEligibilityChecker.class.toString();

    private final Context context;

    private final FiveAdConfig config;

    /**
     * Supplies the uniform [0,1) draws that getErrorCode compares with each matching rule's
     * suppression rate.
     */
    private final Random random;

    /**
     * Maps an ad key to the epoch-millisecond time its frequency cap ends, or to null when no cap
     * is recorded.
     */
    private final FrequencyCapStore capStore;

    public AdEligibilityChecker(
            Context context,
            FiveAdConfig config,
            Random random,
            FrequencyCapStore capStore) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.capStore = capStore;
    }

    /**
     * returns the error code for the slot and format, or null if an ad may be shown.
     */
    @Override
    @Nullable
    public final FiveAdListener.ErrorCode getErrorCode(final String slotId, final FiveAdFormat format, final MediaConfig mediaConfig) {

        // Without media config no slot can be resolved, so this case is reported as no cached ad
        // before any rule is read.
        if (mediaConfig == null) {
            return FiveAdListener.ErrorCode.NO_CACHED_AD;
        }

        // Rules are scanned in order, and the first rule whose formats contain the format and
        // whose slot id equals slotId decides the result. Later rules for the same pair are never
        // consulted.
        for (MediaConfig.SuppressionRule rule : mediaConfig.slotRules) {
            if (!rule.formats.contains(format)) {
                continue;
            }
            if (!rule.slotId.equals(slotId)) {
                continue;
            }
            // With a rate of 0.25, a draw of 0.1 gives SUPPRESSED and a draw of 0.6 gives null. A
            // rate of 0 never suppresses, and a rate of 1 always does.
            return this.random.nextDouble() < rule.suppressionRate.doubleValue() ? FiveAdListener.ErrorCode.SUPPRESSED : null;
        }

        // No rule covers this slot and format pair, so the slot id is treated as invalid.
        return FiveAdListener.ErrorCode.BAD_SLOT_ID;
    }

    /**
     * Returns false at the first failed check. It returns true only after every check passes,
     * ending with the frequency cap.
     */
    @Override
    public final boolean isEligible(AdData ad, String slotId, FiveAdFormat format) {
        // eligibility checks.
        if (AdDisplayResolver.findCreative(ad, slotId) == null) return false;
        if (!ad.isValid()) return false;
        if (!this.isActive(ad)) return false;
        if (!this.config.formats.contains(format)) return false;
        // A null exclusion list excludes nothing, and a null inclusion list admits every slot. A
        // non-null inclusion list admits only the slots it names, so an empty one admits none.
        if (ad.excludedSlotIds != null && ad.excludedSlotIds.contains(slotId)) return false;
        if (ad.includedSlotIds != null && !ad.includedSlotIds.contains(slotId)) return false;
        // Any non-null testOnly value marks the ad as test-only, whatever that value contains.
        if (ad.testConfig != null) {
            // test-only ads are shown only in the test environment.
            boolean isDisabledOutsideTest =
                    ad.testConfig.testOnly != null
                    && AdPlayerSdk.getEnvironment() != EnvironmentType.TEST;
            if (isDisabledOutsideTest) return false;
        }

        // format based validity checks.
        boolean formatIsValid;
        AdSize adSize = ad.size;
        AdData.AdCreative adCreative = AdDisplayResolver.findCreative(ad, slotId);

        if (adCreative == null) {
            formatIsValid = false;
        } else {
            switch (format) {
                case CUSTOM_LAYOUT:
                    formatIsValid = adCreative.customLayout != null;
                    break;
                case INTERSTITIAL_LANDSCAPE:
                    formatIsValid = adCreative.interstitialLandscape != null;
                    // Landscape interstitials need media in one of the four listed sizes;
                    // FREE_SIZE and every other type fail.
                    formatIsValid = formatIsValid && (
                            adSize.type == AdSize.AdSizeType.W320_H180 ||
                            adSize.type == AdSize.AdSizeType.W640_H360 ||
                            adSize.type == AdSize.AdSizeType.W300_H250 ||
                            adSize.type == AdSize.AdSizeType.W600_H500);
                    break;
                case INTERSTITIAL_PORTRAIT:
                    formatIsValid = adCreative.interstitialPortrait != null;
                    // Media with a portrait size also needs a portrait layout in the interstitial
                    // creative. Media that is not portrait passes this line without one.
                    formatIsValid = formatIsValid && (!(ad.size.isPortrait() && adCreative.interstitialPortrait.portraitLayout == null));
                    formatIsValid = formatIsValid && (adSize.type != AdSize.AdSizeType.FREE_SIZE);
                    break;
                case VIDEO_REWARD:
                    formatIsValid = adCreative.videoReward != null;
                    break;
                case IN_FEED:
                    formatIsValid = adCreative.inFeed != null;
                    formatIsValid = formatIsValid && (adSize.type != AdSize.AdSizeType.FREE_SIZE);
                    break;
                case BOUNCE:
                    formatIsValid = adCreative.bounce != null;
                    // media has valid size
                    formatIsValid = formatIsValid && (
                            adSize.type == AdSize.AdSizeType.W320_H180 ||
                            adSize.type == AdSize.AdSizeType.W640_H360 ||
                            adSize.type == AdSize.AdSizeType.W300_H250 ||
                            adSize.type == AdSize.AdSizeType.W600_H500);
                    break;
                // The fixed-size formats each accept two media sizes: W320_H180 takes W320_H180 or
                // W640_H360, and W300_H250 takes W300_H250 or W600_H500.
                case W320_H180:
                    formatIsValid = adCreative.w320h180 != null;
                    // media has valid size
                    formatIsValid = formatIsValid && (
                            adSize.type == AdSize.AdSizeType.W320_H180 ||
                            adSize.type == AdSize.AdSizeType.W640_H360);
                    break;
                case W300_H250:
                    formatIsValid = adCreative.w300h250 != null;
                    // media has valid size
                    formatIsValid = formatIsValid && (
                            adSize.type == AdSize.AdSizeType.W300_H250 ||
                            adSize.type == AdSize.AdSizeType.W600_H500);
                    break;
                default:
                    // other formats have no format-specific requirement.
                    formatIsValid = true;
                    break;
            }
        }
        if (!formatIsValid) return false;

        Long optionalFrequencyCapEndTime = capStore.getCapEndTime(ad.key);
        // The cap holds only while its end time is strictly in the future. An end time equal to
        // now, or no stored entry, lets the ad through.
        if (optionalFrequencyCapEndTime != null && optionalFrequencyCapEndTime > System.currentTimeMillis()) {
            // currently capped.
            return false;
        }
        return true;
    }

    /**
     * An ad is active when it is not disabled, not past expiresAt, matches any targeting, and has
     * a rule whose creativeId equals some creative's id. Expiry is compared in epoch milliseconds,
     * so an ad that expires exactly now still counts as active.
     */
    @Override
    public final boolean isActive(final AdData ad) {
        if (ad.disabled) return false;
        if (ad.expiresAt < System.currentTimeMillis()) return false;

        if (ad.targeting != null) {
            if (!this.matchesTargeting(ad.targeting)) return false;
        }

        // at least one creative has to be referenced by a rule.
        boolean atLeastOneMatches = false;
        // If either list is empty, the ad is inactive. The inner break leaves the rule loop and
        // the outer check leaves the creative loop at the first match.
        for (AdData.AdCreative creative : ad.creatives) {
            for (AdData.AdRule rule : ad.rules) {
                if (rule.creativeId != creative.id.intValue()) {
                    continue;
                }
                atLeastOneMatches = true;
                break;
            }
            if (atLeastOneMatches) break;
        }
        if (!atLeastOneMatches) return false;

        return true;
    }

    /**
     *  @param targetSpec object representing the targeting rules.
     *  @return whether the device matches the targeting rules. False when the rules are malformed.
     */
    private boolean matchesTargeting(Object targetSpec) {
        // A string operand is a package name, and it matches when the package manager finds that
        // application. An object carries its operator in "op" and its operands in "v". For
        // example, {"op":"a","v":["p",{"op":"n","v":["q"]}]} matches when p is installed and q is
        // not.
        boolean ret = true;

        if (targetSpec instanceof String) {
            String packageName = targetSpec.toString();
            try {
                this.context
                        .getPackageManager()
                        .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                ret = true;
            } catch (PackageManager.NameNotFoundException e) {
                ret = false;
            }
        } else if (targetSpec instanceof JSONObject){
            // A missing "op" or "v", a non-array "v", a wrong operand count for "n", or an unknown
            // operator each throws JSONException. The catch below turns that into false.
            try {
                JSONObject expr = (JSONObject) targetSpec;
                String op = expr.getString("op");
                JSONArray subExp = expr.getJSONArray("v");
                switch (op) {
                    case "n":
                        if (subExp.length() != 1) {
                            throw new JSONException("not operator should take exact one param.");
                        }
                        ret = !this.matchesTargeting(subExp.get(0));
                        break;
                    case "a":
                        // "a" stops at the first operand that fails to match; with no operands,
                        // ret keeps its initial true.
                        for (int i = 0; i < subExp.length(); i++) {
                            if (!this.matchesTargeting(subExp.get(i))) {
                                ret = false;
                                break;
                            }
                        }
                        break;
                    case "o":
                        // "o" starts from false and needs only one matching operand, so an empty
                        // operand list gives false.
                        ret = false;
                        for (int i = 0; i < subExp.length(); i++) {
                            if (this.matchesTargeting(subExp.get(i))) {
                                ret = true;
                                break;
                            }
                        }
                        break;
                    default:
                        throw new JSONException("unsupported operator: " + op);
                }
            }
            catch(JSONException e) {
                // Malformed JSONObject.
                ret = false;
            }
        } else {
            // String or JSONObject not matched.
            ret = false;
        }

        return ret;
    }
}
