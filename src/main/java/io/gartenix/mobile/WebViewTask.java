/*
 * Runs one plugin action on a stored target whose type depends on kind: a Tab for 0, a WebView for
 * 1, and the plugin itself otherwise.
 */
package io.gartenix.mobile;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    // Selects which plugin action run() performs and how target is cast.
    public final int kind;
    public final Object target;

    public WebViewTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // A target that does not match its kind throws ClassCastException here.
        switch (this.kind) {
            case 0: DappBrowserPlugin.refreshTab((DappBrowserPlugin.Tab) this.target); return;
            case 1: DappBrowserPlugin.silenceMedia((WebView) this.target); return;
            default: ((DappBrowserPlugin) this.target).fitSystemBars(); return;
        }
    }
}
