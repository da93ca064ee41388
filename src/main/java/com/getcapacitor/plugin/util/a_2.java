package com.getcapacitor.plugin.util;

import android.webkit.WebView;

/** The WebView settings of API 26 (O) and later. */
public final class a_2 {
    private a_2() {}

    /** Turns Safe Browsing on for this WebView. */
    public static void o(WebView webView) {
        webView.getSettings().setSafeBrowsingEnabled(true);
    }
}
