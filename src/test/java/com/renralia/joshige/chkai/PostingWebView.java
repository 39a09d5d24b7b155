/*
 * Robolectric shadow of WebView that keeps ShadowWebView's load tracking and adds postUrl capture,
 * so tests can read the target and body of a form post from two public fields.
 */
package com.renralia.joshige.chkai;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView, which also keeps the last page posted to (Robolectric's drops posts). */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Each call overwrites both fields, so only the latest post survives; the body is decoded
        // with the platform default charset.
        postedUrl = url;
        postedData = new String(postData);
    }
}
