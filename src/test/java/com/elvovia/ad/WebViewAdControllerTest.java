/*
 * Robolectric tests that add a WebView beside the example ad view, register it with AdSdk and then
 * act as the page script. Each message is a JSON object whose "_" field is the MessageType value.
 * It is URL-encoded into a path under PAGE after "/_/_fivewv_/_" and passed to the view's client's
 * shouldInterceptRequest, and the reply body is read back as text or bytes. setUp chooses the ad
 * variant by test name and tearDown closes the harness. The tests cover the tag script, ad
 * requests and resources, beacons and redirects, the ping image, the environment, release,
 * viewability and error codes.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An HTML ad tag's requests in a WebView registered with the SDK, as its page's script sends them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewAdControllerTest {
    /**
     * The page origin that each message path is appended to.
     */
    private static final String PAGE = "http://127.0.0.1/tag";
    /**
     * Starts with a comma so it can follow the "_" type field. sl carries the example slot id, af
     * the CUSTOM_LAYOUT format value, and ldr the text that the environment reply returns as
     * adRequest.a.
     */
    private static final String SLOT_FIELDS = ",\"sl\":\"" + ExampleActivity.SLOT_ID + "\",\"af\":"
            + FiveAdFormat.CUSTOM_LAYOUT.value + ",\"ldr\":\"sample-app\"";

    private final File folder = ExampleHarness.folder();
    private ExampleHarness harness;
    private WebView webView;
    private WebViewClient client;
    /**
     * Lets setUp pick the ad variant from the running test's method name.
     */
    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        // The sample ad, with a shared and a non-shared resource from the stand-in.
        String json = read(new File(folder, "ad.json")).replace("\"rules\":",
                "\"sharedResources\":[{\"url\":\"$SERVER/webview.js\"}],"
                        + "\"nonSharedResources\":[{\"url\":\"$SERVER/t.gif\"}],\"rules\":");
        if (test.getMethodName().startsWith("anAppRedirect")) {
            json = json.replace("REDIRECT_IN_BROWSER", "REDIRECT_TO_APP\", \"appUrl\": \"sampleapp://open");
        }
        harness = new ExampleHarness(folder, json);
        // On the device the web view covers its parent; Robolectric's WebView never takes a frame.
        webView = new WebView(harness.activity) {
            @Override
            public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
                // Assumes the view is already attached to a parent.
                final View parent = (View) getParent();
                r.set(0, 0, parent.getWidth(), parent.getHeight());
                return true;
            }
        };
        ((ViewGroup) harness.activity.adView.getParent()).addView(webView);
        AdSdk.registerWebView(webView);
        // The client is read after registration, so it is the one the SDK installed.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void registeredWebViewGetsScriptAdResourcesBeaconsAndViewability() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The tag script request is answered with the local webview.js, read from the configured
        // script URL. The last test points that URL elsewhere to see the fallback.
        assertEquals(read(new File(folder, "webview.js")),
                body(ask("https://cdn.fivecdm.com/adsbyfive.js")));

        final JSONObject adResponse = new JSONObject(body(send(MessageType.AD_REQUEST, SLOT_FIELDS)));
        final String iid = adResponse.getString("iid");
        assertTrue(iid.startsWith("1-1"));
        assertEquals("sample-1", adResponse.getJSONObject("ad").getString("creativeKey"));
        // Shared resources come before non-shared ones, which the JavaScript-then-GIF order of
        // mimeTypes relies on.
        final JSONArray rs = adResponse.getJSONArray("rs");
        assertEquals(2, rs.length());
        final String[] mimeTypes = {"text/javascript", "image/gif"};
        for (int i = 0; i < 2; i++) {
            final JSONObject r = rs.getJSONObject(i);
            // key and r.src hold the resource's remote URL. s.src is a message path that the
            // interceptor serves from the cached file.
            assertEquals(r.getString("key"), r.getJSONObject("r").getString("src"));
            final String src = r.getJSONObject("s").getString("src");
            assertTrue(src.startsWith("/_/_fivewv_/_"));
            final WebResourceResponse file = ask(PAGE + src);
            assertEquals(mimeTypes[i], file.getMimeType());
            // Stripping the base URL and its slash leaves the file name in the harness folder.
            final String name = r.getString("key").substring(harness.server.baseUrl().length() + 1);
            assertArrayEquals(Files.readAllBytes(new File(folder, name).toPath()), bytes(file));
        }

        // The request count is taken first so the wait can expect exactly one more /ad request
        // after the impression beacon.
        final int adRequests = harness.server.requests("/ad").size();
        assertEquals("", body(send(MessageType.BEACON, beacon(iid, BeaconType.IMPRESSION))));
        assertTrue(harness.await("/bc", 1).get(0).path.contains("tp=" + BeaconType.IMPRESSION.code));
        harness.await("/ad", adRequests + 1);

        // The sample ad redirects in the browser, which opens the redirect beacon at the stand-in.
        assertEquals("", body(send(MessageType.BEACON, beacon(iid, BeaconType.REDIRECT))));
        final Intent browser = startedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(harness.server.baseUrl() + "/bc?"));
        assertTrue(browser.getDataString().contains("tp=" + BeaconType.REDIRECT.code));

        // A PING_GIF message is answered with a decodable 1 by 1 image.
        final WebResourceResponse gif = client.shouldInterceptRequest(webView,
                request(PAGE + "/_/_fivewv_/_" + URLEncoder.encode("{\"_\":" + MessageType.PING_GIF.value + "}", "UTF-8")));
        final byte[] image = bytes(gif);
        final Bitmap pixel = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(1, pixel.getWidth());
        assertEquals(1, pixel.getHeight());

        // ENV_REQUEST needs no extra fields.
        final JSONObject env = new JSONObject(body(send(MessageType.ENV_REQUEST, "")));
        assertEquals("sample-app", env.getJSONObject("adRequest").getString("a"));
        assertEquals(0, env.getJSONArray("webViewMediaIds").length());

        assertEquals("", body(send(MessageType.RELEASE_AD, ",\"iid\":\"" + iid + "\"")));
        // After RELEASE_AD, the same resource path answers INTERNAL_ERROR, so release drops the
        // ad's resources from lookup.
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, ask(PAGE + rs.getJSONObject(0).getJSONObject("s").getString("src")));

        // After 400 ms idle the controller has loaded a javascript: URL marking the document
        // viewable. Hiding the view and idling again flips the flag to false.
        ExampleHarness.idle(400);
        assertEquals("javascript:window.five__document_viewable = true;", shadowOf(webView).getLastLoadedUrl());
        webView.setVisibility(View.INVISIBLE);
        ExampleHarness.idle(400);
        assertEquals("javascript:window.five__document_viewable = false;", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void anAppRedirectOpensOnlyActivitiesForBrowsableLinks() throws Exception {
        // Same message as in the first test, but setUp switched this ad to an app redirect.
        final String iid = new JSONObject(body(send(MessageType.AD_REQUEST, SLOT_FIELDS))).getString("iid");
        assertEquals("", body(send(MessageType.BEACON, beacon(iid, BeaconType.REDIRECT))));
        final Intent app = startedActivity();
        assertEquals("sampleapp", app.getScheme());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        // the SDK starts it from the application context, which needs a new task
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void badRequestsAndResourceLookupsAnswerTheirErrorCode() throws Exception {
        // Paths without the message prefix return null, so the WebView loads them itself.
        assertNull(ask(PAGE + "/page.js"));
        // Bad percent-encoding, non-JSON text, an unknown type and an ad request without a slot
        // all answer INTERNAL_ERROR.
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, ask(PAGE + "/_/_fivewv_/_%zz"));
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, ask(PAGE + "/_/_fivewv_/_notjson"));
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, send("{\"_\":99}"));
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, send(MessageType.AD_REQUEST, ",\"af\":1"));
        // An unknown slot gets its own code and is also reported to the server's /error path with
        // ec set to it.
        assertError(FiveAdListener.ErrorCode.BAD_SLOT_ID, send(MessageType.AD_REQUEST, SLOT_FIELDS.replace("sample-slot", "nope")));
        assertTrue(harness.await("/error", 1).get(0).path.contains("ec=" + FiveAdListener.ErrorCode.BAD_SLOT_ID.toInt()));
        // A beacon for an unknown iid is rejected.
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, send(MessageType.BEACON, beacon("nope", BeaconType.VIMP)));
        assertEquals("", body(send(MessageType.LOG, ",\"m\":\"x\"")));

        final String iid = new JSONObject(body(send(MessageType.AD_REQUEST, SLOT_FIELDS))).getString("iid");
        // Reads the selected ad from SDK state to learn where its non-shared resource was stored.
        final AdData ad = (AdData) AdSdk.getInstance().adParams.adSelector
                .selectToShow(FiveAdFormat.CUSTOM_LAYOUT, ExampleActivity.SLOT_ID).value;
        final String nonShared = ad.getNonSharedResources().get(0).localPath;
        // The kind names the list the file is looked up in.
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, send(MessageType.SDK_SPECIFIED,
                lookup(iid, ResourceType.STREAM_SHARED_RESOURCE, nonShared)));
        // A lookup with no iid or lp is rejected.
        assertError(FiveAdListener.ErrorCode.INTERNAL_ERROR, send(MessageType.SDK_SPECIFIED, ",\"__\":9"));
        // With the file gone, a lookup of the right kind answers STORAGE_ERROR instead of
        // INTERNAL_ERROR.
        assertTrue(new File(nonShared).delete());
        assertError(FiveAdListener.ErrorCode.STORAGE_ERROR, send(MessageType.SDK_SPECIFIED,
                lookup(iid, ResourceType.STREAM_NON_SHARED_RESOURCE, nonShared)));

        // A tag script that cannot be fetched is left to the web view.
        AdSdk.getInstance().environment.appConfig.webViewScriptUrl = "http://127.0.0.1:1/webview.js";
        // Port 1 on loopback makes the fetch fail, and the interceptor then returns null.
        assertNull(ask("https://cdn.fivecdm.com/adsbyfive.js"));

        // The interceptor's own request form lets the web view load what it cannot read.
        assertNull(AdSdk.getInstance().webViewAdController.interceptor.shouldInterceptRequest(webView, request(null)));
    }

    private static String beacon(String iid, BeaconType type) {
        // v, its and pt have fixed values, and only the iid and the beacon code t vary.
        return SLOT_FIELDS + ",\"iid\":\"" + iid + "\",\"t\":" + type.code + ",\"v\":1,\"its\":1000,\"pt\":0";
    }

    private static String lookup(String iid, ResourceType kind, String lp) {
        // JSONObject.quote escapes the path so it stays a valid JSON string.
        return ",\"__\":" + kind.value + ",\"iid\":\"" + iid + "\",\"lp\":" + JSONObject.quote(lp);
    }

    private WebResourceResponse ask(String url) {
        // Uses the String overload of shouldInterceptRequest. request builds a WebResourceRequest
        // for the other overload.
        return client.shouldInterceptRequest(webView, url);
    }

    private WebResourceResponse send(MessageType type, String fields) throws Exception {
        return send("{\"_\":" + type.value + fields + "}");
    }

    private WebResourceResponse send(String json) throws Exception {
        // URL-encoding keeps quotes, braces and colons intact inside the path.
        return ask(PAGE + "/_/_fivewv_/_" + URLEncoder.encode(json, "UTF-8"));
    }

    /** The activity the ad starts, waiting up to 5 s for it. */
    private static Intent startedActivity() {
        Intent started = null;
        // 250 passes of 20 ms give 5 s. idle(0) runs pending main-thread work so a posted start
        // can happen, and null is returned if nothing starts.
        for (int i = 0; i < 250 && started == null; i++) {
            ExampleHarness.sleep(20);
            ExampleHarness.idle(0);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    private static void assertError(FiveAdListener.ErrorCode code, WebResourceResponse response) throws Exception {
        // Error replies are exactly {"errorCode":n}, with n from toInt.
        assertEquals("{\"errorCode\":" + code.toInt() + "}", body(response));
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            // A null url gives a null Uri, which the last error test uses.
            public Uri getUrl() { return url == null ? null : Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(WebResourceResponse response) throws IOException {
        final InputStream in = response.getData();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
