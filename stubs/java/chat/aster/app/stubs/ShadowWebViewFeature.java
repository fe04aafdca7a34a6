// Stand-in for the device's WebView support glue: Robolectric has no WebView APK, so
// androidx.webkit finds no feature. This device's WebView has the proxy override and document-start
// scripts (what ShadowProxyController and ShadowWebViewCompat carry out); no other feature.
package chat.aster.app.stubs;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.PROXY_OVERRIDE.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
