/*
 * Routes each URL the web view loads through the controller's request interceptor first. A
 * non-null response from the interceptor is served as is; null falls back to WebViewClient's
 * default loading.
 */
package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * An override of WebViewClient which intercepts network request.
 */
final class InterceptingWebViewClient extends WebViewClient {

    // owner
    final WebViewAdController controller;
    final WebViewRequestInterceptor interceptor;

    InterceptingWebViewClient(final WebViewAdController controller, final WebViewRequestInterceptor interceptor) {
        super();
        this.controller = controller;
        this.interceptor = interceptor;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The interceptor returns null for URLs it does not handle, and that null is the signal to
        // let the web view fetch the URL normally.
        WebResourceResponse resourceResponse = interceptor.shouldInterceptRequest(view, url);
        if (resourceResponse == null) {
            // Delegate the handling to super
            return super.shouldInterceptRequest(view, url);
        } else {
            return resourceResponse;
        }
    }
}
