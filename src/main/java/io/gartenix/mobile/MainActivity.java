/*
 * Hosts the app's web bridge with screen capture blocked, and tells SecureVaultPlugin each time
 * the activity starts or stops being visible.
 */
package io.gartenix.mobile;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, where the bridge is built from the registered
    // list.
    registerPlugin(SecureVaultPlugin.class);
    registerPlugin(DappBrowserPlugin.class);
    super.onCreate(savedInstanceState);
    // Block screenshots and screen recording.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Override
  public void onStart() {
    super.onStart();
    SecureVaultPlugin.notifyAppForeground();
  }

  @Override
  public void onStop() {
    super.onStop();
    SecureVaultPlugin.notifyAppBackground();
  }
}
