/*
 * Lets one listener class serve the browser overlay's buttons: kind, fixed at construction, picks
 * the plugin action, and the clicked view is passed through.
 */
package io.gartenix.mobile;

import android.view.View;

public final class DappBrowserClickListener implements View.OnClickListener {
    // Selects which plugin action onClick() performs.
    public final int kind;
    public final DappBrowserPlugin plugin;

    public DappBrowserClickListener(DappBrowserPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: this.plugin.closeActiveTab(view); return;
            case 1: this.plugin.goBack(view); return;
            case 2: this.plugin.goForward(view); return;
            case 3: this.plugin.reloadActive(view); return;
            case 4: this.plugin.openLauncher(view); return;
            // Any kind other than 0 to 4 hides the overlay.
            default: this.plugin.hideOverlay(view); return;
        }
    }
}
