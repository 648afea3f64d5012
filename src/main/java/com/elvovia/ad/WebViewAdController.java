/*
 * Connects ad JavaScript running in a WebView to the SDK by answering specially shaped URL
 * requests. registerWebView enables JavaScript, installs an InterceptingWebViewClient backed by
 * the nested AdRequestInterceptor, and starts a ViewabilityChecker loop on the main-thread
 * handler. The interceptor decodes URL-encoded JSON from the request path, dispatches on its "_"
 * message type, and answers with JSON, a local file or an empty body. An ad request stores the
 * selected AdData in the shared synchronized ads map under a fresh instance id. Beacon and
 * resource messages look that id up, and a release message removes it, so those messages only
 * succeed between selection and release.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the communication between Android layer and JS ad layer.
 */
class WebViewAdController {
    // constants
    static final String TAG = WebViewAdController.class.getName();

    // owner
    final AtomicReference<MediaConfig> mediaConfigRef;
    final Context context;
    final AdSelector adSelector;
    final AdController eventReporter;
    final ApiClient assetLoader;
    final UrlBuilder urlBuilder;
    /**
     * Bound to the main looper. ViewabilityChecker reposts itself here every 200 ms, so
     * viewability checks and the javascript: URLs they load run on the UI thread.
     */
    final Handler handler;

    // runtime states
    final Rect visibleRect = new Rect();

    // url filter
    WebViewRequestInterceptor interceptor = null;

    // ads keyed by instance id
    final Map<String, AdData> ads = Collections.synchronizedMap(new HashMap<String, AdData>());

    WebViewAdController(
            final AtomicReference<MediaConfig> mediaConfigRef,
            final Context context,
            final AdSelector adSelector,
            final AdController eventReporter,
            final UrlBuilder urlBuilder,
            final ApiClient assetLoader) {
        this.mediaConfigRef = mediaConfigRef;
        this.context = context;
        this.adSelector = adSelector;
        this.eventReporter = eventReporter;
        this.urlBuilder = urlBuilder;
        this.assetLoader = assetLoader;
        this.handler = new Handler(Looper.getMainLooper());
        // The interceptor gets this controller's ads map itself, so instances it registers or
        // releases are seen through the controller's field as well.
        this.interceptor = new AdRequestInterceptor(mediaConfigRef, context, adSelector, eventReporter, urlBuilder, assetLoader, ads);
    }

    /**
     * Lets the ad js in the given web view talk to the SDK and tells it when the view is viewable.
     */
    void registerWebView(final WebView webView) {
        // The ad script and the javascript: URLs that ViewabilityChecker loads to report
        // viewability both need JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Installing the client replaces any client the view already had. Every registered view
        // shares the one interceptor and therefore the one ads map.
        webView.setWebViewClient(new InterceptingWebViewClient(this, interceptor));
        // The first run is posted rather than called directly, and each run schedules the next one
        // 200 ms later on the same handler.
        handler.post(new ViewabilityChecker(this, webView));
    }

    /**
     * Handles the ad request initiated from web view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static final class AdRequestInterceptor implements WebViewRequestInterceptor {

        // owner
        private final AtomicReference<MediaConfig> mediaConfigRef;
        final Context context;
        private final AdSelector adSelector;
        final AdController eventReporter;
        private final ApiClient assetLoader;
        private final UrlBuilder urlBuilder;

        // layout metrics
        private final LayoutMetrics layoutMetrics;

        // ads keyed by instance id
        private final Map<String, AdData> ads;

        /**
         * Returns null to let the web view load the URL itself, or returns a synthesized response.
         * The script URL is checked first, then the message marker, and any other URL passes
         * through. Inside the message path, every decoding, parsing or handler failure becomes a
         * JSON error response rather than a normal network load.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // If url contains js get request, return our implementation.
            if (url.contains("//cdn.fivecdm.com/adsbyfive.js")) {
                // The SDK serves its own copy of the script, fetched through the asset loader from
                // the configured script URL, in place of what the page requested.
                Asset a = assetLoader.get(AdSdk.getInstance().environment.appConfig.webViewScriptUrl);
                // A script that could not be fetched is left to the web view to load.
                if (a.getData() == null) {
                    return null;
                }
                return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(a.getData()));
            }
            // If it's not intercepted resource, return null.
            if (!url.contains("_/_fivewv_/_")) {
                return null;
            }

            // Messages end in "/_" followed by the URL-encoded JSON, as encodeRequestUrl builds
            // them. URLEncoder turns any '/' in the JSON into %2F, so the last '/' is the one
            // before '_', and adding 2 starts right after it. For example,
            // ".../_/_fivewv_/_%7B%22a%22%3A1%7D" yields the body "%7B%22a%22%3A1%7D", which
            // decodes to {"a":1}.
            String body = url.substring(url.lastIndexOf('/') + 2);
            String decodedBody;
            try {
                decodedBody = URLDecoder.decode(body, "UTF-8");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            JSONObject reqJson;
            try {
                reqJson = new JSONObject(decodedBody);
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            try {
                // If reading "_" fails, or no case below matches, control reaches the
                // INTERNAL_ERROR response after this try. A null type makes the switch throw, and
                // that is caught too.
                final MessageType messageType = MessageType.fromValue(reqJson.getInt("_"));
                switch (messageType) {
                    case AD_REQUEST:
                        return handleAdRequest(reqJson);
                    case BEACON:
                        return handleBeacon(reqJson);
                    case PING_GIF:
                        // A ping is answered with a fixed in-memory image body, so no file or
                        // network access is needed.
                        return new WebResourceResponse("image/gif", "binary", new ByteArrayInputStream(new byte[]{
                                (byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0D, (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x08, (byte)0x04, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xB5, (byte)0x1C, (byte)0x0C, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0B, (byte)0x49, (byte)0x44, (byte)0x41, (byte)0x54, (byte)0x78, (byte)0x9C, (byte)0x63, (byte)0xFA, (byte)0xCF, (byte)0x00, (byte)0x00, (byte)0x02, (byte)0x07, (byte)0x01, (byte)0x02, (byte)0x9A, (byte)0x1C, (byte)0x31, (byte)0x71, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x49, (byte)0x45, (byte)0x4E, (byte)0x44, (byte)0xAE, (byte)0x42, (byte)0x60, (byte)0x82
                        }));
                    case SDK_SPECIFIED:
                        return handleResourceRequest(reqJson);
                    case RELEASE_AD:
                        return handleReleaseAd(reqJson);
                    case ENV_REQUEST:
                        // An empty list is passed to the URL builder. Its result goes under
                        // "adRequest", next to the media's web-view ids.
                        Object adRequest = urlBuilder.buildAdRequest(new ArrayList<>());
                        Map<String, Object> envReqMap = new HashMap<String, Object>();
                        envReqMap.put("adRequest", adRequest);
                        MediaConfig mediaConfig = mediaConfigRef.get();
                        // A missing config or a missing id list yields an empty array, so the
                        // "webViewMediaIds" key is always present in the reply.
                        JSONArray jsonArr = (mediaConfig == null || mediaConfig.webViewMediaIds == null) ? new JSONArray() : new JSONArray(mediaConfig.webViewMediaIds);
                        envReqMap.put("webViewMediaIds", jsonArr);
                        JSONObject respJson = new JSONObject(envReqMap);
                        return new WebResourceResponse("application/json", "UTF-8",
                                new ByteArrayInputStream(respJson.toString().getBytes(Charsets.UTF_8)));
                    // Log and error messages from the script are acknowledged with an empty body
                    // and are not otherwise handled here.
                    case LOG:
                        return emptyResponse();
                    case ERROR:
                        return emptyResponse();
                }
            } catch (Throwable e) {
                // falls through to the error response
            }
            // Reached when a handler throws out of the switch, or when the type matches no case.
            return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }

        /**
         * Reads "af" (format) and "sl" (slot id), with "ldr" optional, and turns them into a
         * selected ad plus the list of resources the script should fetch. A missing "af" or "sl"
         * gives INTERNAL_ERROR. If the selector fails, its own error code is reported to
         * eventReporter and returned to the script.
         */
        private WebResourceResponse handleAdRequest(JSONObject req) {
            FiveAdFormat fiveAdFormat;
            try {
                fiveAdFormat = FiveAdFormat.fromValue(req.getInt("af"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            AdSlotSpec adSlotSpec = parseLoaderInfo(req);
            String slotId;
            try {
                slotId = req.getString("sl");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final JSONObject resp;
            // Select the ad to show via adSelector.
            AdSelection as = adSelector.selectToShow(fiveAdFormat, slotId);

            if (as.hasError()) {
                FiveAdListener.ErrorCode errorCode = (FiveAdListener.ErrorCode) as.error;
                eventReporter.reportError(adSlotSpec, slotId, errorCode, null, null, null, null, null, null);
                return errorResponse(errorCode);
            }

            final AdData ad = (AdData) as.value;

            // The instance id puts the ad key in front of a random UUID, so the same ad selected
            // twice gets two distinct entries. For example, key "k1" yields "k1" followed by the
            // 36-character UUID text.
            String iid = ad.key + UUID.randomUUID().toString();
            // The ad is stored before the response is built, so later beacon, resource and release
            // messages that carry this iid can find it.
            this.ads.put(iid, ad);
            try {
                resp = new JSONObject();
                resp.put("iid", iid);
                resp.put("ad", new JSONObject(ad.json));
                JSONArray rs = new JSONArray();
                // Each resource entry offers two sources. "s" is an SDK message URL that serves
                // the locally stored file through handleResourceRequest, and "r" is the remote
                // URL. "key" repeats the remote URL.
                for (AdData.AdStreamResource res : ad.getSharedResources()) {
                    String src = res.url;
                    String lp = res.localPath;

                    JSONObject resObj = new JSONObject();
                    resObj.put("key", src);
                    JSONObject sObj = new JSONObject();
                    JSONObject reqParams = new JSONObject();
                    reqParams.put("_", MessageType.SDK_SPECIFIED.value);
                    reqParams.put("__", ResourceType.STREAM_SHARED_RESOURCE.value);
                    reqParams.put("iid", iid);
                    reqParams.put("lp", lp);
                    // The embedded message carries the iid and the local path.
                    // handleResourceRequest later serves a path only if it is listed for that iid.
                    sObj.put("src", encodeRequestUrl(reqParams));
                    resObj.put("s", sObj);
                    JSONObject rObj = new JSONObject();
                    rObj.put("src", res.url);
                    resObj.put("r", rObj);

                    rs.put(resObj);
                }

                // Non-shared resources use the same entry shape. Only the "__" resource type
                // differs, which tells handleResourceRequest which list to search.
                for (AdData.AdNonSharedResource res : ad.getNonSharedResources()) {
                    String src = res.url;
                    String lp = res.localPath;

                    JSONObject resObj = new JSONObject();
                    resObj.put("key", src);
                    JSONObject sObj = new JSONObject();
                    JSONObject reqParams = new JSONObject();
                    reqParams.put("_", MessageType.SDK_SPECIFIED.value);
                    reqParams.put("__", ResourceType.STREAM_NON_SHARED_RESOURCE.value);
                    reqParams.put("iid", iid);
                    reqParams.put("lp", lp);
                    sObj.put("src", encodeRequestUrl(reqParams));
                    resObj.put("s", sObj);
                    JSONObject rObj = new JSONObject();
                    rObj.put("src", res.url);
                    resObj.put("r", rObj);

                    rs.put(resObj);
                }
                resp.put("rs", rs);

                return new WebResourceResponse("application/json", "UTF-8",
                        new ByteArrayInputStream(resp.toString().getBytes(Charsets.UTF_8)));
            } catch (Throwable t) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
        }

        /**
         * The MIME type is guessed from the path's extension and is null when the extension is
         * unknown. The file is opened here and read later by the web view. A failure to open it,
         * for example a missing file, yields STORAGE_ERROR JSON instead.
         */
        private static WebResourceResponse resourceResponse(final String lp) {
            try {
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(lp);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                return new WebResourceResponse(mimeType, "binary", new FileInputStream(new File(lp)));
            } catch (Throwable t) {
                return errorResponse(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }

        private static WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }

        /**
         * The script receives errors as a JSON body of the form {"errorCode": n}, carrying the
         * code's integer value, not as a failed load.
         */
        private static WebResourceResponse errorResponse(FiveAdListener.ErrorCode errorCode) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("errorCode", errorCode.toInt());
            JSONObject respJson = new JSONObject(map);
            return new WebResourceResponse("application/json", "UTF-8",
                    new ByteArrayInputStream(respJson.toString().getBytes(Charsets.UTF_8)));
        }

        /**
         * Only a JSONException, such as a missing "ldr", falls back to an empty spec. Anything
         * AdSlotSpec itself throws propagates to the caller. From handleAdRequest or handleBeacon
         * it then reaches the dispatcher's catch and becomes INTERNAL_ERROR.
         */
        private static AdSlotSpec parseLoaderInfo(JSONObject req) {
            try {
                return new AdSlotSpec(req.getString("ldr"));
            } catch (JSONException e) {
                // No loader information in the request, so use an empty loaderInfo.
                return new AdSlotSpec("", "");
            }
        }

        /**
         * Produces the path shape that shouldInterceptRequest recognises by its marker and splits
         * at the last '/'. UTF-8 is a charset Java must support.
         */
        private static String encodeRequestUrl(JSONObject jsonObj) {
            try {
                return "/_/_fivewv_/_" + URLEncoder.encode(jsonObj.toString(), "UTF-8");
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        /**
         * Reads t, sl, af, iid, v, its and pt in turn, and any missing one gives INTERNAL_ERROR.
         * "ldr" is optional. The iid must still be registered in ads. Redirect beacons are handled
         * on another thread and answered at once; all other types are sent immediately.
         */
        private WebResourceResponse handleBeacon(JSONObject req) {
            BeaconType beaconType;
            try {
                beaconType = BeaconType.fromValue(req.getInt("t"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final AdSlotSpec adSlotSpec = parseLoaderInfo(req);
            final String slotId;
            try {
                slotId = req.getString("sl");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final FiveAdFormat fiveAdFormat;
            try {
                fiveAdFormat = FiveAdFormat.fromValue(req.getInt("af"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final String iid;
            try {
                iid = req.getString("iid");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final boolean soundEnabled;
            try {
                // Sound counts as enabled only when "v" is exactly 1. Values such as 0 or 2 both
                // mean off.
                soundEnabled = (req.getInt("v") == 1);
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final long timestamp;
            try {
                timestamp = req.getLong("its");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            final int playtime;
            try {
                playtime = req.getInt("pt");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            // An iid that was already released, or was never issued, has no entry here.
            final AdData ad = ads.get(iid);

            if (ad == null) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            if (beaconType == BeaconType.REDIRECT) {
                // The beacon URL is built on a new thread, and the resulting action is then posted
                // to the main looper.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // Build the redirect URL carrying the redirect beacon parameters.
                        Map<String, String> urlProps = new HashMap<String, String>();
                        // These two properties reach the URL builder together with the beacon
                        // fields. The values are the codes of the redirect beacon type and of
                        // normal play mode, written as strings.
                        urlProps.put("tp", BeaconType.REDIRECT.code + "");
                        urlProps.put("sm", PlayMode.NORMAL.code + "");
                        final Uri uri = Uri.parse(urlBuilder.buildBeaconUrl("bc", ad, fiveAdFormat, adSlotSpec, slotId, timestamp, soundEnabled, playtime, urlProps));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                // The action depends on the ad's redirect type. A browser redirect
                                // opens the beacon URL. An in-webview redirect does nothing here.
                                // BEACON only sends the beacon, and an app redirect opens appUrl
                                // when one is set.
                                if (ad.redirectType == AdData.RedirectType.REDIRECT_IN_BROWSER) {
                                    // Launch activity
                                    context.startActivity(intent);
                                } else if (ad.redirectType == AdData.RedirectType.REDIRECT_IN_WEBVIEW) {
                                    // Nothing to do for in-webview redirects
                                } else if (ad.redirectType == AdData.RedirectType.BEACON) {
                                    // No redirect needed, but we send the beacon.
                                    eventReporter.sendBeacon(ad, fiveAdFormat, adSlotSpec, slotId,
                                            timestamp, soundEnabled, playtime, BeaconType.REDIRECT, PlayMode.NORMAL, null);
                                } else if (ad.redirectType == AdData.RedirectType.REDIRECT_TO_APP) {
                                    // Without an app URL, the beacon URL is opened exactly as for
                                    // a browser redirect.
                                    final String appUrl = ad.appUrl;
                                    if (appUrl == null) {
                                        context.startActivity(intent);
                                    } else {
                                        // If appUrl is not null, send the beacon.
                                        eventReporter.sendBeacon(ad, fiveAdFormat, adSlotSpec, slotId,
                                                timestamp, soundEnabled, playtime, BeaconType.REDIRECT, PlayMode.NORMAL, null);
                                        // Then open custom url, falling back to the browser
                                        try {
                                            // A malformed intent URI throws here, and the catch
                                            // below falls back to opening the beacon URL.
                                            Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                            // Only activities that accept browsable links may open it.
                                            appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            // Clearing the component and the selector stops the
                                            // parsed URI from naming a specific target. The system
                                            // then resolves it from its action, data and
                                            // categories.
                                            appIntent.setComponent(null);
                                            appIntent.setSelector(null);
                                            // Started from the application context, so it needs a new task.
                                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(appIntent);
                                        } catch (Throwable t) {
                                            // Also reached when no activity can handle appIntent
                                            // and startActivity throws. The beacon URL is opened
                                            // instead.
                                            context.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }).start();
                // The script is answered before the thread finishes, so the reply says nothing
                // about the redirect's outcome.
                return emptyResponse();
            }
            // Every non-redirect beacon is handed to the reporter with the type taken from the
            // message.
            eventReporter.sendBeacon(ad, fiveAdFormat, adSlotSpec, slotId,
                    timestamp, soundEnabled, playtime, beaconType, PlayMode.NORMAL, null);
            // flush is called right away for these three beacon types only. Other types are just
            // passed to sendBeacon.
            if (beaconType == BeaconType.IMPRESSION ||
                    beaconType == BeaconType.VIMP ||
                    beaconType == BeaconType.VIEW_THROUGH) {
                eventReporter.flush();
            }
            return emptyResponse();
        }

        /**
         * Serves a local file only when "lp" exactly matches a local path listed under the same
         * iid, in the list that matches the "__" resource type. A missing field, an unknown iid or
         * an unlisted path gives INTERNAL_ERROR.
         */
        private WebResourceResponse handleResourceRequest(JSONObject req) {
            final ResourceType rt;
            try {
                rt = ResourceType.fromValue(req.getInt("__"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            switch (rt) {
                case STREAM_NON_SHARED_RESOURCE:
                {
                    String iid;
                    String key;
                    try {
                        iid = req.getString("iid");
                        key = req.getString("lp");
                    } catch (Throwable e) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    AdData ad = this.ads.get(iid);
                    if (ad == null) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    for (AdData.AdNonSharedResource res : ad.getNonSharedResources()) {
                        // The match is an exact string comparison. For example, lp "/data/x/a.mp4"
                        // is served only if a listed resource has that exact localPath.
                        if (res.localPath.equals(key)) {
                            return resourceResponse(key);
                        }
                    }
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }
                case STREAM_SHARED_RESOURCE:
                {
                    String iid;
                    String key;
                    try {
                        iid = req.getString("iid");
                        key = req.getString("lp");
                    } catch (Throwable e) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    AdData ad = this.ads.get(iid);
                    if (ad == null) {
                        return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }
                    for (AdData.AdStreamResource res : ad.getSharedResources()) {
                        if (res.localPath.equals(key)) {
                            return resourceResponse(key);
                        }
                    }
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }
            }
            // Resource types other than the two stream kinds get an empty body.
            return emptyResponse();
        }

        /**
         * Forgets the instance, so later messages with this iid get INTERNAL_ERROR. Releasing an
         * unknown iid changes nothing and still gets an empty answer.
         */
        private WebResourceResponse handleReleaseAd(JSONObject req){
            String iid;
            try {
                iid = req.getString("iid");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            this.ads.remove(iid);
            return emptyResponse();
        }

        /**
         * Private, so only the enclosing controller creates it, passing in its own synchronized
         * ads map.
         */
        private AdRequestInterceptor(
                final AtomicReference<MediaConfig> mediaConfigRef,
                final Context context,
                final AdSelector adSelector,
                final AdController eventReporter,
                final UrlBuilder urlBuilder,
                final ApiClient assetLoader,
                final Map<String, AdData> ads) {
            this.mediaConfigRef = mediaConfigRef;
            this.context = context;
            this.adSelector = adSelector;
            this.eventReporter = eventReporter;
            this.urlBuilder = urlBuilder;
            this.assetLoader = assetLoader;
            this.ads = ads;
            // Read from the SDK singleton's environment once, at construction.
            this.layoutMetrics = AdSdk.getInstance().environment.layoutMetrics;
        }

        /**
         * On newer APIs the web view passes a request object. Only its URL is used, through the
         * string overload, and any failure returns null so the web view loads the request itself.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
            try {
                return shouldInterceptRequest(view, webResourceRequest.getUrl().toString());
            } catch (Throwable t) {
                // let the web view load the request itself
            }
            return null;
        }
    }
}
