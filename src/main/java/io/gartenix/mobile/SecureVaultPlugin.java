package io.gartenix.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Tells the wallet page when the app comes to the front or leaves it, as the listener events
 * appForeground and appBackground, so the page can lock the vault.
 */
@CapacitorPlugin(name = "SecureVault")
public class SecureVaultPlugin extends Plugin {
    // The instance the bridge loaded; null until then, so an earlier call does nothing.
    private static SecureVaultPlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (loaded == this) loaded = null;
    }

    public static void notifyAppForeground() {
        notifyPage("appForeground");
    }

    public static void notifyAppBackground() {
        notifyPage("appBackground");
    }

    private static void notifyPage(String event) {
        SecureVaultPlugin plugin = loaded;
        if (plugin != null) plugin.notifyListeners(event, new JSObject());
    }
}
