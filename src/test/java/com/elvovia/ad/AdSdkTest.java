/*
 * Runs AdSdk.initialize against AdServerStub, which serves a temporary folder holding the ad
 * response and two resources and records each request it gets. Each test starts the SDK with the
 * stub's base URL, polls the selector for slot S1 until an ad shows up, then checks the stub's
 * request log, the files stored under the app's files directory and the selection and load errors.
 * Requests add up on one stub across several starts within a test, so request counts are totals.
 * RESPONSE and ad() also build the ad JSON used by other tests.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.stub.AdServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AdSdk.initialize against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * Written as i.png and later compared byte for byte with the stored copy.
     */
    static final byte[] IMAGE = {1, 2, 3};
    // Ad 1-2 comes first but is capped by the response's operation, so slot S1 gets ad 1-1.
    static final String RESPONSE = "{\"ads\":[" + ad(2, "") + "," + ad(1, ",\"nonSharedResources\":[{\"url\":"
            + "\"$SERVER/i.png\"}],\"sharedResources\":[{\"url\":\"$SERVER/s.js\"}]") + "],"
            + "\"mediaConfig\":{\"slotRules\":[{\"slotId\":\"S1\",\"formats\":[\"IN_FEED\"],\"suppressionRate\":0},"
            + "{\"slotId\":\"S2\",\"formats\":[\"IN_FEED\"],\"suppressionRate\":1}]},\"operations\":[{\"type\":"
            + "\"SET_NEXT_PLAYABLE_TIMESTAMP_MS\",\"key\":{\"campaignId\":1,\"creativeId\":2},\"value\":4102444800000}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServerStub server;

    /**
     * Every ad has one creative with id 1, an inFeed layout and one rule for creative 1, whatever
     * creativeId its key gets; more is pasted in raw before the closing brace, so it must be empty
     * or start with a comma.
     */
    static String ad(int creativeId, String more) {
        return "{\"key\":{\"campaignId\":1,\"creativeId\":" + creativeId + "},\"size\":{\"type\":\"W320_H180\","
                + "\"width\":320,\"height\":180},\"durationMs\":15000,\"delivery\":{},\"expiresAt\":4102444800000,"
                + "\"creatives\":[{\"id\":1,\"inFeed\":{}}],\"rules\":[{\"creativeId\":1}]" + more + "}";
    }

    @Before
    public void setUp() throws Exception {
        // The response and both resources go into the folder before the stub is created over it.
        Files.write(folder.newFile("ad.json").toPath(), RESPONSE.getBytes(StandardCharsets.UTF_8));
        Files.write(folder.newFile("i.png").toPath(), IMAGE);
        Files.write(folder.newFile("s.js").toPath(), "x()".getBytes(StandardCharsets.UTF_8));
        server = new AdServerStub(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call initializes the AdSdk singleton again with a fresh config for app1 and returns the
     * new instance.
     */
    private AdSdk start(String url) {
        final FiveAdConfig config = new FiveAdConfig("app1");
        config.serverUrl = url;
        AdSdk.initialize(RuntimeEnvironment.getApplication(), config);
        return AdSdk.getInstance();
    }

    private static AdSelection select(AdSdk sdk, String slotId) {
        return sdk.adParams.adSelector.selectToShow(FiveAdFormat.IN_FEED, slotId);
    }

    private static AdData awaitAd(AdSdk sdk) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, while S1's selection reports an error, then selects
        // once more and returns that selection's value.
        for (int i = 0; i < 500 && select(sdk, "S1").hasError(); i++) {
            Thread.sleep(20);
        }
        return (AdData) select(sdk, "S1").value;
    }

    @Test
    public void initializeLoadsAndStoresAdsAndEachResourceOnce() throws Exception {
        final AdSdk sdk = start(server.baseUrl());
        final AdData ad = awaitAd(sdk);

        // Ad 1-2 comes first but is capped, so 1-1 is chosen.
        assertEquals(new AdData.AdKey(1, 1), ad.key);
        assertEquals(TrackerState.READY, AdPlayerSdk.getTrackerState());
        // One ad request carries the app id a=app1, and each resource is fetched once.
        assertEquals(1, server.requests("/ad?a=app1").size());
        assertEquals(1, server.requests("/i.png").size());
        assertEquals(1, server.requests("/s.js").size());
        // The non-shared image is stored locally under a path that keeps the .png extension.
        final String path = ad.getNonSharedResources().get(0).localPath;
        assertTrue(path.endsWith(".png"));
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(ad.getSharedResources().get(0).cached);
        // Stored state lives under files/elvovia_ad: one file per ad named campaign-creative, the
        // media config and the caps holding the operation's timestamp.
        final File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "elvovia_ad");
        assertTrue(new File(root, "ads/1-1.json").isFile());
        assertTrue(new File(root, "media_config.json").isFile());
        assertTrue(new String(Files.readAllBytes(new File(root, "frequency_caps.json").toPath()),
                StandardCharsets.UTF_8).contains("4102444800000"));
        assertNull(sdk.adParams.errorRef.get());
    }

    @Test
    public void selectToShowFollowsTheSlotRulesAndTheCap() throws Exception {
        final AdSdk sdk = start(server.baseUrl());
        awaitAd(sdk);

        assertEquals(new AdData.AdKey(1, 1), ((AdData) select(sdk, "S1").value).key);
        // S2's rule has suppression rate 1, S3 has no rule, and S1's rule lists only IN_FEED.
        assertEquals(FiveAdListener.ErrorCode.SUPPRESSED, select(sdk, "S2").error);
        assertEquals(FiveAdListener.ErrorCode.BAD_SLOT_ID, select(sdk, "S3").error);
        assertEquals(FiveAdListener.ErrorCode.BAD_SLOT_ID,
                sdk.adParams.adSelector.selectToShow(FiveAdFormat.BOUNCE, "S1").error);
    }

    @Test
    public void secondInitializeRestoresTheCachedAdAndSoundWithoutDownloadingAgain() throws Exception {
        final AdSdk firstSdk = start(server.baseUrl());
        final AdData first = awaitAd(firstSdk);
        // A creative carrying only a disabled sound setting is saved as the user preference.
        final AdCreative mute = new AdCreative();
        mute.sound = AdData.BeaconSetting.DISABLED;
        firstSdk.adParams.adSelector.saveUserPreference(mute);
        // From here the stub answers ad requests with 500, so the second SDK can only use what the
        // first one stored.
        server.setAdResponse(500, "");

        final AdSdk sdk = start(server.baseUrl());
        // Selected right away with no polling, so the ad comes from storage, as a new object.
        final AdData restored = (AdData) select(sdk, "S1").value;

        assertFalse(sdk.isSoundEnabled());
        assertNotNull(restored);
        assertNotSame(first, restored);
        // Restored resources point at the same local file, and nothing is downloaded again.
        assertEquals(first.getNonSharedResources().get(0).localPath, restored.getNonSharedResources().get(0).localPath);
        assertEquals(1, server.requests("/i.png").size());
        assertEquals(1, server.requests("/s.js").size());
    }

    /**
     * adRequests is the total of /ad requests the stub should have seen, counting earlier starts
     * in the same test.
     */
    private FiveAdListener.ErrorCode awaitError(AdSdk sdk, int adRequests) throws InterruptedException {
        server.await("/ad", adRequests, 10000);
        for (int i = 0; i < 500 && sdk.adParams.errorRef.get() == null; i++) {
            Thread.sleep(20);
        }
        // a failed round is followed by a second one, and then the load ends
        assertEquals(adRequests, server.requests("/ad").size());
        return sdk.adParams.errorRef.get();
    }

    @Test
    public void failedAdRequestsEndInTheirErrorCodeAfterTwoRounds() throws Exception {
        // Each start adds two rounds, hence 2, 4 and 6: a 401 maps to BAD_APP_ID, an empty 200
        // body to NO_FILL and a body that isn't JSON to INTERNAL_ERROR.
        server.setAdResponse(401, "");
        assertEquals(FiveAdListener.ErrorCode.BAD_APP_ID, awaitError(start(server.baseUrl()), 2));
        server.setAdResponse(200, "");
        assertEquals(FiveAdListener.ErrorCode.NO_FILL, awaitError(start(server.baseUrl()), 4));
        server.setAdResponse(200, "not json");
        assertEquals(FiveAdListener.ErrorCode.INTERNAL_ERROR, awaitError(start(server.baseUrl()), 6));

        // A stub started and stopped at once gives a URL that no longer answers, which should end
        // in NETWORK_ERROR.
        final AdServerStub gone = new AdServerStub(folder.getRoot());
        final String url = gone.baseUrl();
        gone.stop();
        final AdSdk sdk = start(url);
        for (int i = 0; i < 500 && sdk.adParams.errorRef.get() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(FiveAdListener.ErrorCode.NETWORK_ERROR, sdk.adParams.errorRef.get());
    }

    @Test
    public void beaconsCarryTpAndSmAndAFailedOneIsRetriedBeforeLaterOnes() throws Exception {
        final AdSdk sdk = start(server.baseUrl());
        final AdData ad = awaitAd(sdk);
        // The stub fails the next beacon request.
        server.failBeacons(1);
        final AdSlotSpec spec = new AdSlotSpec("app1", "S1");

        // Impression beacon with play time 1000 in normal mode; its first attempt fails.
        sdk.adParams.adController.sendBeacon(ad, FiveAdFormat.IN_FEED, spec, "S1", 5L, true, 1000,
                BeaconType.IMPRESSION, PlayMode.NORMAL, null);
        server.await("/bc", 1, 10000);
        // Sent after the failure; three requests follow in all: the failed impression, its retry,
        // then this close beacon.
        sdk.adParams.adController.sendBeacon(ad, FiveAdFormat.IN_FEED, spec, "S1", 5L, true, 2000,
                BeaconType.CLOSE, PlayMode.FULL_SCREEN, null);
        final List<AdServerStub.Request> beacons = server.await("/bc", 3, 10000);

        assertEquals(3, beacons.size());
        // The retry repeats the failed request's path, with pt=1000, tp=2 for the impression and
        // sm=1 for normal play.
        assertEquals(beacons.get(0).path, beacons.get(1).path);
        assertTrue(beacons.get(1).path.contains("pt=1000") && beacons.get(1).path.contains("tp=2")
                && beacons.get(1).path.contains("sm=1"));
        // The close beacon comes after the retry, with tp=9 and sm=2 for full-screen play.
        assertTrue(beacons.get(2).path.contains("tp=9") && beacons.get(2).path.contains("sm=2"));
    }
}
