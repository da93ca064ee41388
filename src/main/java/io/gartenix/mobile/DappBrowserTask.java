/*
 * Defers one browser action that answers a plugin call until the runnable is run; kind picks the
 * action, and the call is handed over unchanged.
 */
package io.gartenix.mobile;

import com.getcapacitor.PluginCall;

public final class DappBrowserTask implements Runnable {
    // Selects which plugin action run() performs.
    public final int kind;
    public final DappBrowserPlugin plugin;
    public final PluginCall call;

    public DappBrowserTask(DappBrowserPlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: this.plugin.showBrowser(this.call); return;
            case 1: this.plugin.replyState(this.call); return;
            case 2: this.plugin.hideBrowser(this.call); return;
            // Kinds other than 0 to 2 close the browser.
            default: this.plugin.closeBrowser(this.call); return;
        }
    }
}
