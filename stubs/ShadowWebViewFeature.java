// Stand-in for the Chromium features behind androidx.webkit, which Robolectric lacks: the
// message listener, the document-start script and profiles, which ShadowWebViewCompat plays.
package stubs;

import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    private static final Set<String> SUPPORTED = Set.of(WebViewFeature.WEB_MESSAGE_LISTENER,
        WebViewFeature.DOCUMENT_START_SCRIPT, WebViewFeature.MULTI_PROFILE);

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return SUPPORTED.contains(feature);
    }
}
