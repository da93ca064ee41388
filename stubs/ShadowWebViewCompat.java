// Stand-in for androidx.webkit's WebViewCompat on a Chromium WebView, which Robolectric lacks:
// it records each WebView's message listeners, document-start scripts and profile, delivers a
// page's message to a listener, and keeps what is posted back to that page.
package stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new HashMap<>();
    private static final Map<WebView, List<String>> scripts = new HashMap<>();
    private static final Map<WebView, List<String>> posted = new HashMap<>();
    private static final Map<WebView, String> profiles = new HashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName,
        Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(webView, w -> new HashMap<>()).put(jsObjectName, listener);
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
        Set<String> allowedOriginRules) {
        scripts(webView).add(script);
        return () -> scripts(webView).remove(script);
    }

    @Implementation
    protected static void setProfile(WebView webView, String profileName) {
        profiles.put(webView, profileName);
    }

    /** The page in webView posts data to its object jsObjectName; false if nothing listens. */
    public static boolean postFromPage(WebView webView, String jsObjectName, String data, Uri origin,
        boolean isMainFrame) {
        WebViewCompat.WebMessageListener listener = listeners.getOrDefault(webView, Map.of()).get(jsObjectName);
        if (listener == null) return false;
        List<String> replies = posted(webView);
        listener.onPostMessage(webView, new WebMessageCompat(data), origin, isMainFrame, new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                replies.add(message);
            }

            @Override
            public void postMessage(byte[] message) {
                replies.add(new String(message));
            }
        });
        return true;
    }

    /** What was posted back to the page in webView, oldest first. */
    public static List<String> posted(WebView webView) {
        return posted.computeIfAbsent(webView, w -> new ArrayList<>());
    }

    public static List<String> scripts(WebView webView) {
        return scripts.computeIfAbsent(webView, w -> new ArrayList<>());
    }

    public static String profile(WebView webView) {
        return profiles.get(webView);
    }

    @Resetter
    public static void reset() {
        listeners.clear();
        scripts.clear();
        posted.clear();
        profiles.clear();
    }
}
