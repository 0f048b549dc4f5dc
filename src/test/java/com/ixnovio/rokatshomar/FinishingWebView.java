package com.ixnovio.rokatshomar;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A WebView that finishes each page it loads, as the phone's would; Robolectric's never does. */
@Implements(WebView.class)
public class FinishingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (!url.startsWith("javascript:")) performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
