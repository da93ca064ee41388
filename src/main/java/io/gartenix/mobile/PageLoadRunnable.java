/*
 * Carries a URL and title to one of two plugin actions. The two constructors share parameter types
 * in a different order, and that order alone sets kind: (plugin, call, url, title) gives 0 and
 * openTab, while (plugin, url, title, call) gives 1 and respondTo.
 */
package io.gartenix.mobile;

import com.getcapacitor.PluginCall;

public final class PageLoadRunnable implements Runnable {
    // Selects which plugin action run() performs; set by the chosen constructor.
    public final int kind;
    public final DappBrowserPlugin plugin;
    public final PluginCall call;
    public final String title;
    public final String url;

    public PageLoadRunnable(DappBrowserPlugin plugin, PluginCall call, String url, String title) {
        this.kind = 0;
        this.plugin = plugin;
        this.url = url;
        this.title = title;
        this.call = call;
    }

    public PageLoadRunnable(DappBrowserPlugin plugin, String url, String title, PluginCall call) {
        this.kind = 1;
        this.plugin = plugin;
        this.url = url;
        this.title = title;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.plugin.openTab(this.call, this.url, this.title);
                return;
            default:
                // Both actions receive the arguments in the same call, url, title order.
                this.plugin.respondTo(this.call, this.url, this.title);
                return;
        }
    }
}
