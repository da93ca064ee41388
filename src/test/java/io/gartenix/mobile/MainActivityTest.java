/*
 * Two Robolectric checks on a MainActivity run through Host: the first asserts that both plugins
 * are registered and that the window carries FLAG_SECURE; the second registers two SecureVault
 * listeners over the bridge, sends the activity out and back, and checks the order of events that
 * reached the wallet page.
 */
package io.gartenix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsAndASecureWindow() {
        Host host = new Host();
        assertNotNull(host.activity.getBridge().getPlugin("SecureVault"));
        assertNotNull(host.browser());
        // FLAG_SECURE is one bit among the window flags, so it is set whenever the mask leaves
        // anything nonzero.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void vaultTellsThePageWhenTheAppLeavesAndComesBack() throws Exception {
        Host host = new Host();
        host.call("SecureVault", "addListener", new JSONObject().put("eventName", "appForeground"));
        host.call("SecureVault", "addListener", new JSONObject().put("eventName", "appBackground"));
        // Leaving and returning is stop then restart, so exactly one background event and one
        // foreground event are expected.
        host.controller.pause().stop();
        host.controller.restart().resume();
        Host.idle();
        StringBuilder order = new StringBuilder();
        // Every wallet message is appended, and one that is not a listener event would add "null
        // ", so the expected string also proves nothing else arrived.
        for (JSONObject message : host.walletMessages(0)) order.append(host.eventName(message)).append(' ');
        assertEquals("appBackground appForeground ", order.toString());
    }
}
