// Stand-in for the installed system WebView, which Robolectric lacks: it reports an installed
// WebView package, and an https page that a WebView loads "loads": the page's client hears it
// start and finish and the page enters the history, with no network and nothing rendered.
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "140.0.0.0";
        return info;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        boolean loads = url != null && url.startsWith("https://");
        if (loads) performSuccessfulPageLoadClientCallbacks();
        else performNoPageLoadClientCallbacks();
        super.loadUrl(url, additionalHttpHeaders);
        if (loads) pushEntryToHistory(url);
    }
}
