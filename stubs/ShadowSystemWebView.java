// Stand-in for the installed system WebView, which Robolectric lacks: it reports an installed
// WebView package, and an https page that a WebView loads "loads": the page's client hears it
// start and finish and the page enters the history, with no network and nothing rendered; going
// back or forward in that history tells the client of the page it returns to. It keeps whether
// the WebView is paused.
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
    @RealObject private WebView webView;
    private boolean paused;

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

    @Implementation
    @Override
    protected void goBack() {
        boolean moves = canGoBack();
        super.goBack();
        if (moves) revisit();
    }

    @Implementation
    @Override
    protected void goForward() {
        boolean moves = canGoForward();
        super.goForward();
        if (moves) revisit();
    }

    @Implementation
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Implementation
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    private void revisit() {
        WebViewClient client = getWebViewClient();
        if (client != null) client.doUpdateVisitedHistory(webView, getOriginalUrl(), false);
    }
}
