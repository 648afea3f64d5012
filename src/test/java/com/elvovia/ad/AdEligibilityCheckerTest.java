/*
 * Checks AdEligibilityChecker's rules under Robolectric: slot rules chosen by slot and format,
 * slot and creative fit, activity by expiry, disabling and rule references, targeting expressions
 * over installed packages, frequency caps and format sizes. Each test builds an ad as JSON,
 * overlays a few top-level fields and runs it through TaskQueue's response parser, so the checker
 * sees ads as the parser produces them. The checker shares its config and cap store with the test,
 * so a test can change the allowed formats or set a cap and see isEligible react. JUnit makes a
 * new test instance for each test, so these changes don't carry over.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slot rules and the eligibility and targeting rules of AdEligibilityChecker. */
@RunWith(RobolectricTestRunner.class)
public class AdEligibilityCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FiveAdConfig config = new FiveAdConfig("app1");
    /**
     * Passed to the checker below, so a next-playable time set here is what isEligible reads.
     */
    private final FrequencyCapStore caps = new FrequencyCapStore();
    private final AdEligibilityChecker checker = new AdEligibilityChecker(context, config, new Random(), caps);

    /** A valid ad of size W320_H180 for any slot, with the given fields replaced. */
    private static AdData ad(String fields) throws Exception {
        // Starts from AdSdkTest's ad for creative 1: one creative with only an inFeed layout, one
        // rule naming creative 1, size W320_H180 and a fixed expiresAt.
        final JSONObject ad = new JSONObject(AdSdkTest.ad(1, ""));
        // Adds empty layouts so the same creative also fits W320_H180 and both interstitial
        // formats; a format with no layout here, such as VIDEO_REWARD, is expected to fail.
        ad.getJSONArray("creatives").getJSONObject(0).put("w320h180", new JSONObject())
                .put("interstitialLandscape", new JSONObject()).put("interstitialPortrait", new JSONObject());
        // fields is a list of JSON members without braces, such as "disabled":true; the empty
        // string gives {} and leaves the ad as it is.
        final JSONObject more = new JSONObject("{" + fields + "}");
        // Each key replaces the whole top-level value, so "rules":[...] drops the default rule
        // instead of adding to it.
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            ad.put(key, more.get(key));
        }
        // Parsed through the real response parser, and the single ad is taken back out.
        return new TaskQueue().parseAdResponse("{\"ads\":[" + ad + "]}").ads.get(0);
    }

    private boolean eligible(String fields, FiveAdFormat format) throws Exception {
        return checker.isEligible(ad(fields), "S", format);
    }

    private boolean targets(String targeting) throws Exception {
        return checker.isActive(ad("\"targeting\":" + targeting));
    }

    /**
     * For example size("W640_H360", 640, 360) gives
     * "size":{"type":"W640_H360","width":640,"height":360}, the member that replaces the default
     * size.
     */
    private static String size(String type, int w, int h) {
        return "\"size\":{\"type\":\"" + type + "\",\"width\":" + w + ",\"height\":" + h + "}";
    }

    @Test
    public void theFirstSuppressionRuleForTheSlotAndFormatDecides() throws Exception {
        // Slot S has two rules for IN_FEED in order, rate 1 then rate 0; slot T allows IN_FEED and
        // BOUNCE with rate 0.
        final MediaConfig mc = new TaskQueue().parseMediaConfig("{\"slotRules\":["
                + "{\"slotId\":\"S\",\"formats\":[\"IN_FEED\"],\"suppressionRate\":1},"
                + "{\"slotId\":\"S\",\"formats\":[\"IN_FEED\"],\"suppressionRate\":0},"
                + "{\"slotId\":\"T\",\"formats\":[\"IN_FEED\",\"BOUNCE\"],\"suppressionRate\":0}]}");

        // Only the first matching rule counts, so its rate of 1 suppresses even though a later
        // rule for S says 0.
        assertEquals(FiveAdListener.ErrorCode.SUPPRESSED, checker.getErrorCode("S", FiveAdFormat.IN_FEED, mc));
        // A null code means the slot may show.
        assertNull(checker.getErrorCode("T", FiveAdFormat.BOUNCE, mc));
        // A slot whose rules don't list the format gets the same code as an unknown slot.
        assertEquals(FiveAdListener.ErrorCode.BAD_SLOT_ID, checker.getErrorCode("S", FiveAdFormat.BOUNCE, mc));
        assertEquals(FiveAdListener.ErrorCode.BAD_SLOT_ID, checker.getErrorCode("U", FiveAdFormat.IN_FEED, mc));
        // Without a media config the code reports no cached ad.
        assertEquals(FiveAdListener.ErrorCode.NO_CACHED_AD, checker.getErrorCode("S", FiveAdFormat.IN_FEED, null));
    }

    @Test
    public void slotsCreativesAndFormatsMustFit() throws Exception {
        assertTrue(eligible("", FiveAdFormat.IN_FEED));
        // exclusion wins over inclusion
        assertFalse(eligible("\"excludedSlotIds\":[\"S\"],\"includedSlotIds\":[\"S\"]", FiveAdFormat.IN_FEED));
        // An include list that leaves out S keeps the ad from S.
        assertFalse(eligible("\"includedSlotIds\":[\"T\"]", FiveAdFormat.IN_FEED));
        // A rule can tie creative 1 to other slots only.
        assertFalse(eligible("\"rules\":[{\"creativeId\":1,\"slotIds\":[\"T\"]}]", FiveAdFormat.IN_FEED));
        assertFalse(eligible("", FiveAdFormat.VIDEO_REWARD));
        assertFalse(eligible("\"testConfig\":{\"testOnly\":false}", FiveAdFormat.IN_FEED));
        // The app config's format set also gates eligibility: with only BOUNCE allowed, an
        // otherwise fitting IN_FEED ad is refused.
        config.formats = EnumSet.of(FiveAdFormat.BOUNCE);
        assertFalse(eligible("", FiveAdFormat.IN_FEED));
    }

    @Test
    public void expiredDisabledAndUnreferencedAdsAreInactive() throws Exception {
        // expiresAt is in milliseconds; a minute ahead keeps the ad active, one millisecond past
        // makes it inactive.
        assertTrue(checker.isActive(ad("\"expiresAt\":" + (System.currentTimeMillis() + 60000))));
        assertFalse(checker.isActive(ad("\"expiresAt\":" + (System.currentTimeMillis() - 1))));
        assertFalse(checker.isActive(ad("\"disabled\":true")));
        // The only rule names creative 2, which the ad doesn't have, so no creative is usable.
        assertFalse(checker.isActive(ad("\"rules\":[{\"creativeId\":2}]")));
    }

    @Test
    public void targetingMatchesPackagesAndNotAndOrExpressions() throws Exception {
        // Installs com.present in Robolectric's package manager; com.absent stays uninstalled.
        final PackageInfo info = new PackageInfo();
        info.packageName = "com.present";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.present";
        shadowOf(context.getPackageManager()).installPackage(info);

        // A bare string matches when that package is installed; n negates its single operand, a
        // needs all operands and o needs any.
        assertTrue(targets("\"com.present\""));
        assertFalse(targets("\"com.absent\""));
        assertTrue(targets("{\"op\":\"n\",\"v\":[\"com.absent\"]}"));
        assertFalse(targets("{\"op\":\"a\",\"v\":[\"com.present\",\"com.absent\"]}"));
        // An empty a matches and an empty o doesn't, as with an empty all and an empty any.
        assertTrue(targets("{\"op\":\"a\",\"v\":[]}"));
        assertTrue(targets("{\"op\":\"o\",\"v\":[\"com.absent\",{\"op\":\"n\",\"v\":[\"com.absent\"]}]}"));
        assertFalse(targets("{\"op\":\"o\",\"v\":[]}"));
        // malformed expressions and operands never match
        assertFalse(targets("{\"op\":\"n\",\"v\":[\"com.absent\",\"com.present\"]}"));
        assertFalse(targets("{\"op\":\"x\",\"v\":[]}"));
        assertFalse(targets("5"));
        // The number 5 alone doesn't match, so its negation does.
        assertTrue(targets("{\"op\":\"n\",\"v\":[5]}"));
    }

    @Test
    public void aCappedAdWaitsUntilTheCapEnds() throws Exception {
        final AdData ad = ad("");
        // A cap ending a minute from now blocks the ad; once the end is past, it is eligible
        // again.
        caps.setNextPlayableTimestamp(ad.key, System.currentTimeMillis() + 60000);
        assertFalse(checker.isEligible(ad, "S", FiveAdFormat.IN_FEED));
        caps.setNextPlayableTimestamp(ad.key, System.currentTimeMillis() - 1);
        assertTrue(checker.isEligible(ad, "S", FiveAdFormat.IN_FEED));
    }

    @Test
    public void eachFormatTakesItsOwnSizes() throws Exception {
        // A W640_H360 movie fits the W320_H180 format while W300_H250 doesn't.
        assertTrue(eligible(size("W640_H360", 640, 360), FiveAdFormat.W320_H180));
        assertFalse(eligible(size("W300_H250", 300, 250), FiveAdFormat.W320_H180));
        assertTrue(eligible(size("W600_H500", 600, 500), FiveAdFormat.INTERSTITIAL_LANDSCAPE));
        // FREE_SIZE is refused for INTERSTITIAL_LANDSCAPE and IN_FEED alike.
        assertFalse(eligible(size("FREE_SIZE", 320, 180), FiveAdFormat.INTERSTITIAL_LANDSCAPE));
        assertFalse(eligible(size("FREE_SIZE", 320, 180), FiveAdFormat.IN_FEED));
        // a portrait movie needs a portrait layout for INTERSTITIAL_PORTRAIT
        assertTrue(eligible(size("W320_H180", 320, 180), FiveAdFormat.INTERSTITIAL_PORTRAIT));
        // The same size type with width 180 and height 320, a portrait movie, is refused.
        assertFalse(eligible(size("W320_H180", 180, 320), FiveAdFormat.INTERSTITIAL_PORTRAIT));
    }
}
