package io.gartenix.mobile;

import com.getcapacitor.PluginCall;

public final class IndexedCallTask implements Runnable {
    // Selects which plugin action run() performs.
    public final int kind;
    public final DappBrowserPlugin plugin;
    public final Integer index;
    public final PluginCall call;

    public IndexedCallTask(DappBrowserPlugin plugin, Integer index, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.index = index;
        this.call = call;
    }

    @Override
    public final void run() {
        // Kind 0 closes the tab with this index. Every other value selects it. The boxed index is
        // passed through unchanged, null included.
        switch (this.kind) {
            case 0:
                this.plugin.closeTabById(this.index, this.call);
                return;
            default:
                this.plugin.selectTabById(this.index, this.call);
                return;
        }
    }
}
