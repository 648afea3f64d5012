/*
 * Runs on the main thread, posted by ClickRedirect, and carries out the ad's redirect type with
 * the intent that opens the beacon URL. It then notifies the click listener whatever branch was
 * taken.
 */
package com.elvovia.ad;

import android.content.Intent;

final class ClickRedirectStep implements Runnable {
    final ClickRedirect owner;
    final Intent intent;
    final String url;

    ClickRedirectStep(ClickRedirect owner, Intent intent, String url) {
        this.owner = owner;
        this.intent = intent;
        this.url = url;
    }

    @Override
    public void run() {
        // A browser redirect opens the beacon URL itself, while BEACON only records the redirect
        // without opening anything.
        AdData.RedirectType redirect = owner.sizedAd.ad.redirectType;
        if (redirect == AdData.RedirectType.REDIRECT_IN_BROWSER) {
            owner.session.openBrowser(intent);
        } else if (redirect == AdData.RedirectType.REDIRECT_IN_WEBVIEW) {
        } else if (redirect == AdData.RedirectType.BEACON) {
            owner.session.sendRedirectBeacon(owner.position);
        } else if (redirect == AdData.RedirectType.REDIRECT_TO_APP) {
            // With no app URL, an app redirect falls back to the browser intent.
            String appUrl = owner.sizedAd.ad.appUrl;
            if (appUrl == null) {
                owner.session.openBrowser(intent);
            } else {
                // The beacon URL is not opened on this path, so the redirect beacon is sent
                // directly before the app is launched.
                owner.session.sendRedirectBeacon(owner.position);
                try{
                    Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                    // The parsed intent is limited to browsable targets, with component and
                    // selector cleared and URI read and write grants removed, so the URL alone
                    // cannot pick a specific component or pass URI access.
                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    appIntent.setComponent(null);
                    appIntent.setSelector(null);
                    appIntent.setFlags(appIntent.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    owner.session.context.startActivity(appIntent);
                } catch (Throwable t) {
                    new StringBuilder("failed to open appUrl: ").append(appUrl)
                            .append(", fallback to redirect in browser...");
                    owner.session.openBrowser(intent);
                }
            }
        }

        // Runs after every branch, including those that launched nothing.
        if (owner.listener != null && owner.notifyListener) {
            owner.listener.onClick();
        }
    }
}
