/*
 * Binds a click on one tab in the tab strip to the plugin, passing the tab and the clicked view;
 * kind 0 switches to that tab, and any other value closes it.
 */
package io.gartenix.mobile;

import android.view.View;

public final class TabClickListener implements View.OnClickListener {
    // Selects which plugin action onClick() performs.
    public final int kind;
    public final DappBrowserPlugin plugin;
    public final DappBrowserPlugin.Tab tab;

    public TabClickListener(DappBrowserPlugin plugin, DappBrowserPlugin.Tab tab, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.tab = tab;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: this.plugin.switchToTab(this.tab, view); return;
            default: this.plugin.closeStripTab(this.tab, view); return;
        }
    }
}
