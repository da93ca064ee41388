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
        // Kinds 0 to 2 select show, state reply and hide. Any other value closes the browser, so
        // an unknown kind never does nothing.
        switch (this.kind) {
            case 0: DappBrowserPlugin.showBrowser(this.plugin, this.call); return;
            case 1: DappBrowserPlugin.replyState(this.plugin, this.call); return;
            case 2: DappBrowserPlugin.hideBrowser(this.plugin, this.call); return;
            default: DappBrowserPlugin.closeBrowser(this.plugin, this.call); return;
        }
    }
}
