/*
 * Plain JUnit tests of TaskQueue.parseAdResponse and parseMediaConfig on JSON written with single
 * quotes, which org.json accepts. MINIMAL holds the fields every ad needs, SPEC is a behaviour
 * spec reused in two places, and RESPONSE joins them with most optional sections filled. The tests
 * check how keys map to model fields, what absent or null keys become, when isValid turns true,
 * which inputs reject the whole response, and AdCreative.parse's null results.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvovia.ad.data.behavior.Alignment;
import com.elvovia.ad.data.behavior.OrientationMode;
import com.elvovia.ad.data.behavior.TapAction;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/**
 * The ad server's JSON read through TaskQueue into the model (keys are field names, enums by name).
 */
public class TaskQueueTest {

    /**
     * Has no braces, so tests splice it into "{'ads':[{" + MINIMAL + ... }. Dropping the key makes
     * parsing fail, as one bad case below shows.
     */
    private static final String MINIMAL = "'key':{'campaignId':1,'creativeId':2},'size':{'type':'W320_H180','width':320,"
            + "'height':180},'durationMs':15000,'delivery':{'defaultDeliveryName':'a.mp4'}";

    /**
     * A complete object used as both the end action's callToAction and the button config's
     * placement, so both places must parse the same way.
     */
    private static final String SPEC = "{'orientation':'FIX_TO_PORTRAIT','soundEnabled':true,'tapAction':'REDIRECT',"
            + "'closeBanner':{'viewId':'close','position':{'portraitWidth':0.1},'alignment':'TOP_RIGHT','visibility':'ALWAYS'}}";

    /**
     * One response touching ads, creatives, layouts, the full-screen config, media config,
     * operations and playable items, so a single parse exercises each reader.
     */
    private static final String RESPONSE = "{'ads':[{" + MINIMAL + ",'vimpThresholdMs':2000,"
            + "'redirectType':'REDIRECT_IN_BROWSER','includedSlotIds':['s1'],'viewCountTiming':'VIEW_THROUGH',"
            + "'beacons':[{'kind':'VT_25','url':'http://b/25'},{'kind':'TIME_IN_MS','url':'http://b/t','timeMs':3000}],"
            + "'clickInfo':{'redirectUrl':'http://r','beacons':[{'kind':'CLICK_BEACON','url':'http://b/c'}],"
            + "  'ppTrigger':{'type':'AT_MS','timeMs':5000,'value':'x'}},"
            + "'tracking':{'asset':{'source':'http://m','entries':[{'key':'k','value':'{{SLOT_ID}}'}],'impressionType':'OnLoad'}},"
            + "'rules':[{'creativeId':7,'slotIds':['s1']}],"
            + "'creatives':[{'id':7,"
            + "  'customLayout':{'width':320,'height':180,"
            + "    'events':[{'type':'OPEN_URL','x':1,'y':2,'width':80,'height':40,'zIndex':2,'url':'http://o',"
            + "      'condition':{'displayCondition':{'type':'START_END','startMs':1000},'soundCondition':'ALWAYS','playCondition':'ONLY_WHEN_PLAYING'}}],"
            + "    'resources':[{'zIndex':1,'content':{'type':'TEXT','text':{'text':'a<br>b','gravity':'CENTER','textColor':'#fff'}}}]},"
            + "  'replaySetting':{'mode':'REPLAY_WITH_BEACON'},"
            + "  'fullScreenLayout':{'endAction':{'type':'CALL_TO_ACTION','callToAction':" + SPEC + "},"
            + "    'buttonConfig':{'type':'BUTTON_PLACEMENT_CONFIG','placement':" + SPEC + "},"
            + "    'sound':{'mode':'CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN'},'settings':{'continuePlayback':true,'sound':'ENABLE'},"
            + "    'portrait':{'webLayout':{'html':{'width':1,'height':1},'closeOnRedirect':true}},'landscape':{}}}]}],"
            + "'mediaConfig':{'webViewMediaIds':['m1'],'slotRules':[{'slotId':'s1','formats':['IN_FEED'],'suppressionRate':0.25}],"
            + "  'sdkSettings':{'adIdSettings':{'enabled':true}}},"
            + "'operations':[{'type':'SET_NEXT_PLAYABLE_TIMESTAMP_MS','key':{'campaignId':1,'creativeId':2},'value':1700000000000}],"
            + "'playableItems':{'1-2':[{'n':3}]}}";

    @Test
    public void parsesAnAdResponseIntoTheModel() throws JSONException {
        AdResponse response = new TaskQueue().parseAdResponse(RESPONSE);

        assertEquals(1, response.ads.size());
        AdData ad = response.ads.get(0);
        // AdKey compares by value, and its text form "1-2" matches the playableItems key read at
        // the end.
        assertEquals(new AdData.AdKey(1, 2), ad.key);
        assertEquals("1-2", ad.key.toString());
        // the ad's own JSON is kept for the web view.
        assertEquals(15000, new JSONObject(ad.json).getInt("durationMs"));
        assertEquals(AdSize.AdSizeType.W320_H180, ad.size.type);
        assertFalse(ad.size.isPortrait());
        assertEquals("a.mp4", ad.delivery.defaultDeliveryName);
        // vimpThresholdMs is boxed, so its absence can be null, which the next test checks.
        assertEquals(Long.valueOf(2000), ad.vimpThresholdMs);
        assertEquals(AdData.RedirectType.REDIRECT_IN_BROWSER, ad.redirectType);
        assertEquals(Collections.singletonList("s1"), ad.includedSlotIds);
        assertEquals(ViewCountTiming.VIEW_THROUGH, ad.viewCountTiming);

        // Index 1 is the TIME_IN_MS beacon with a timeMs, while the VT_25 beacon at index 0 has
        // none.
        assertEquals(AdData.BeaconKind.TIME_IN_MS, ad.beacons.get(1).kind);
        assertEquals(Integer.valueOf(3000), ad.beacons.get(1).timeMs);
        assertEquals("http://r", ad.clickInfo.redirectUrl);
        assertEquals("http://b/c", ad.clickInfo.beacons.get(0).url);
        assertEquals(AdData.ClickInfo.ClickBeaconType.AT_MS, ad.clickInfo.ppTrigger.type);
        assertEquals(Integer.valueOf(5000), ad.clickInfo.ppTrigger.timeMs);
        assertEquals("x", ad.clickInfo.ppTrigger.value);
        // The placeholder is kept literally, and parsing does not substitute it.
        assertEquals("{{SLOT_ID}}", ad.tracking.asset.entries.get(0).value);
        assertEquals(AdData.ImpressionType.OnLoad, ad.tracking.asset.impressionType);
        assertEquals(Collections.singletonList("s1"), ad.rules.get(0).slotIds);

        AdData.AdCreative creative = ad.creatives.get(0);
        assertEquals(7, creative.id.intValue());
        assertEquals(AdData.AdCreative.ReplayMode.REPLAY_WITH_BEACON, creative.replaySetting.mode);
        AdData.AdCreative.AdLayout layout = creative.customLayout;
        assertEquals(320, layout.width.intValue());
        AdData.AdCreative.AdEvent event = layout.events.get(0);
        assertEquals(AdEventType.OPEN_URL, event.type);
        // Compares boxed values in the order x, y, width, height, zIndex.
        assertEquals(Arrays.asList(1, 2, 80, 40, 2), Arrays.asList(event.x, event.y, event.width, event.height, event.zIndex));
        assertEquals("http://o", event.url);
        assertEquals(AdData.AdCreative.DisplayTiming.START_END, event.condition.displayCondition.type);
        assertEquals(Integer.valueOf(1000), event.condition.displayCondition.startMs);
        // endMs is absent in the input, so it stays null rather than defaulting to a number.
        assertNull(event.condition.displayCondition.endMs);
        assertEquals(AdData.AdCreative.PlayCondition.ONLY_WHEN_PLAYING, event.condition.playCondition);
        AdData.AdCreative.AdResource resource = layout.resources.get(0);
        assertEquals(AdData.AdCreative.ResourceType.TEXT, resource.content.type);
        assertEquals(AdData.AdCreative.TextGravity.CENTER, resource.content.text.gravity);
        // Markup inside text stays as written.
        assertEquals("a<br>b", resource.content.text.text);

        AdData.Config config = creative.fullScreenLayout;
        assertEquals(AdData.Config.EndActionType.CALL_TO_ACTION, config.endAction.type);
        // endAction.callToAction and buttonConfig.placement are both read from SPEC.
        assertEquals(OrientationMode.FIX_TO_PORTRAIT, config.endAction.callToAction.orientation);
        assertEquals(TapAction.REDIRECT, config.buttonConfig.placement.tapAction);
        assertTrue(config.buttonConfig.placement.soundEnabled);
        assertEquals(Alignment.TOP_RIGHT, config.buttonConfig.placement.closeBanner.alignment);
        assertEquals(0.1, config.buttonConfig.placement.closeBanner.position.portraitWidth, 0);
        assertEquals(AdData.Config.SoundMode.CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN, config.sound.mode);
        assertTrue(config.settings.continuePlayback);
        assertEquals(AdData.Config.SoundMode.ENABLE, config.settings.sound);
        assertTrue(config.portrait.webLayout.closeOnRedirect);
        // An empty landscape object leaves webLayout null.
        assertNull(config.landscape.webLayout);

        MediaConfig mediaConfig = response.mediaConfig;
        assertEquals(Collections.singletonList(FiveAdFormat.IN_FEED), mediaConfig.slotRules.get(0).formats);
        assertEquals(0.25, mediaConfig.slotRules.get(0).suppressionRate, 0);
        assertTrue(mediaConfig.sdkSettings.adIdSettings.enabled);
        // the config's own JSON reads back to the same config, as the cache stores it.
        assertEquals(Collections.singletonList("m1"),
                new TaskQueue().parseMediaConfig(mediaConfig.json).webViewMediaIds);

        PlayableOp op = response.operations.get(0);
        assertEquals(PlayableOp.OpType.SET_NEXT_PLAYABLE_TIMESTAMP_MS, op.type);
        assertEquals(ad.key, op.key);
        // The value is above the int range, so the field must be a long to hold it.
        assertEquals(1700000000000L, op.value);
        // Each playable item keeps its own JSON text under the ad key's string form.
        assertEquals(3, new JSONObject(response.playableItems.get("1-2").get(0).json).getInt("n"));
    }

    @Test
    public void absentListsAreEmptyAndMutableWhileNullableFieldsStayNull() throws JSONException {
        // clickInfo is present but empty, excludedSlotIds is an explicit JSON null, and most
        // optional sections are missing.
        AdResponse response = new TaskQueue().parseAdResponse(
                "{'ads':[{" + MINIMAL + ",'clickInfo':{},'excludedSlotIds':null,"
                        + "'creatives':[{'id':1,'customLayout':{'width':1,'height':1}}]}]}");
        AdData ad = response.ads.get(0);

        // Absent lists come back empty, never null.
        assertTrue(ad.rules.isEmpty());
        assertTrue(ad.getSharedResources().isEmpty());
        assertTrue(ad.getNonSharedResources().isEmpty());
        AdData.AdCreative.AdLayout layout = ad.creatives.get(0).customLayout;
        assertTrue(layout.events.isEmpty());
        // Adding to a defaulted list would throw if the default were immutable.
        layout.resources.add(new AdData.AdCreative.AdResource());
        assertTrue(response.operations.isEmpty());
        assertTrue(response.playableItems.isEmpty());

        // null where the code tests for null: every slot, no beacons, no threshold, no targeting.
        assertNull(ad.includedSlotIds);
        // An explicit JSON null reads the same as a missing key.
        assertNull(ad.excludedSlotIds);
        assertNull(ad.beacons);
        assertNull(ad.clickInfo.beacons);
        assertNull(ad.vimpThresholdMs);
        assertNull(ad.targeting);
        assertNull(ad.testConfig);
        assertNull(ad.viewCountTiming);
        assertNull(response.mediaConfig);
        // parseMediaConfig returns null on null input instead of throwing.
        assertNull(new TaskQueue().parseMediaConfig(null));

        // targeting keeps its raw JSON value: a package name or an expression object.
        String packageTarget = "{'ads':[{" + MINIMAL + ",'targeting':'com.example','testConfig':{}}]}";
        // An empty testConfig object yields an object whose testOnly is null.
        AdData targeted = new TaskQueue().parseAdResponse(packageTarget).ads.get(0);
        assertEquals("com.example", targeted.targeting);
        assertNull(targeted.testConfig.testOnly);
        String expression = "{'ads':[{" + MINIMAL + ",'targeting':{'op':'n','v':['com.example']}}]}";
        AdData expr = new TaskQueue().parseAdResponse(expression).ads.get(0);
        // An object-valued targeting is kept as a JSONObject, while a string value stays a String.
        assertEquals("n", ((JSONObject) expr.targeting).getString("op"));
    }

    @Test
    public void isValidOnceEveryResourceIsCached() throws JSONException {
        // One shared and one non-shared resource, both uncached after parsing.
        AdData ad = new TaskQueue().parseAdResponse("{'ads':[{" + MINIMAL
                + ",'sharedResources':[{'url':'http://s'}],'nonSharedResources':[{'url':'http://n'}]}]}").ads.get(0);
        // isValid needs every resource in both lists cached, so caching only the shared one is not
        // enough.
        assertFalse(ad.isValid());
        ad.getSharedResources().get(0).cached = true;
        assertFalse(ad.isValid());
        ad.getNonSharedResources().get(0).cached = true;
        assertTrue(ad.isValid());
    }

    @Test
    public void badEnumNameMissingRequiredFieldOrWrongTypeRejectsTheResponse() {
        String layout = "'creatives':[{'id':1,'customLayout':";
        // The cases, in order: an unknown enum name, a layout without height, an event without
        // type, an ad without key, a string durationMs, ads as an object instead of an array, and
        // text that is not JSON.
        String[] bad = {
                "{'ads':[{" + MINIMAL + ",'redirectType':'REDIRECT_SOMEWHERE'}]}",
                "{'ads':[{" + MINIMAL + "," + layout + "{'width':1}}]}]}",
                "{'ads':[{" + MINIMAL + "," + layout + "{'width':1,'height':1,'events':[{'x':0}]}}]}]}",
                "{'ads':[{'size':{'width':1,'height':1},'durationMs':1,'delivery':{}}]}",
                "{'ads':[{" + MINIMAL + ",'durationMs':'long'}]}",
                "{'ads':{}}",
                "not json",
        };
        for (String text : bad) {
            // Any one bad field throws JSONException for the whole response, and no partial result
            // is returned.
            try {
                new TaskQueue().parseAdResponse(text);
                fail("accepted " + text);
            } catch (JSONException expected) {
                // rejected as a whole.
            }
        }
    }

    @Test
    public void soundPreferenceParsesOnlyGoodText() {
        // AdCreative.parse returns null for null, empty, truncated or unknown-enum text instead of
        // throwing.
        assertSame(AdData.BeaconSetting.ENABLED, AdCreative.parse("{\"sound\":\"ENABLED\"}").sound);
        assertNull(AdCreative.parse(null));
        assertNull(AdCreative.parse(""));
        assertNull(AdCreative.parse("{\"sound\":"));
        assertNull(AdCreative.parse("{\"sound\":\"LOUD\"}"));
    }
}
