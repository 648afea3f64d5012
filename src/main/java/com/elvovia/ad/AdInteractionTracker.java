package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an HTML creative in a WebView. The page talks back through a JavaScript object named
 * {@link #BRIDGE_NAME}: {@code click()}, {@code answer(n)}, {@code close()} and
 * {@code error(message)}; load errors are reported too.
 */
final class AdInteractionTracker {

    interface AdInteractionListener {
        void onClick();

        void onAnswer(int answer);

        void onError(Throwable e);

        void onClose();
    }

    static final String BRIDGE_NAME = "adInteraction";

    /**
     * The page calls these on a background thread; the listener is called on the main thread.
     */
    static final class Bridge {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final AdInteractionListener listener;

        Bridge(AdInteractionListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void click() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClick();
                }
            });
        }

        @JavascriptInterface
        public void answer(final int answer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAnswer(answer);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClose();
                }
            });
        }

        @JavascriptInterface
        public void error(final String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new RuntimeException(message));
                }
            });
        }
    }

    /**
     * Loads the creative's markup. baseUrl resolves the page's relative links; null gives
     * about:blank.
     */
    static void bindHtmlView(WebView webView, AdData.AdCreative.HtmlResource html, @Nullable String baseUrl,
                             final AdInteractionListener listener) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(listener), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onError(new RuntimeException(errorCode + " " + description + " " + failingUrl));
            }
        });
        webView.loadDataWithBaseURL(baseUrl, html.html, "text/html", "UTF-8", null);
    }
}
