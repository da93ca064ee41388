package io.gartenix.mobile;

import com.getcapacitor.PluginCall;

public final class IndexedCallTask implements Runnable {
    // Selects which plugin action run() performs.
    public final int kind;
    public final DappBrowserPlugin plugin;
    public final Integer tabId;
    public final PluginCall call;

    public IndexedCallTask(DappBrowserPlugin plugin, Integer tabId, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.tabId = tabId;
        this.call = call;
    }

    @Override
    public final void run() {
        // Kind 0 closes the tab with this id. Every other value selects it. The boxed id is
        // passed through unchanged, null included.
        switch (this.kind) {
            case 0:
                this.plugin.closeTabById(this.tabId, this.call);
                return;
            default:
                this.plugin.selectTabById(this.tabId, this.call);
                return;
        }
    }
}
