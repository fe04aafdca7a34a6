// Stand-in for the WebView's document-start scripts (androidx.webkit WebViewCompat), which
// Robolectric's WebView lacks: each WebView keeps the scripts added to it, until removed.
package chat.aster.app.stubs;

import android.webkit.WebView;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<>();

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView w, String script, Set<String> origins) {
        List<String> l;
        synchronized (SCRIPTS) { l = SCRIPTS.computeIfAbsent(w, k -> new CopyOnWriteArrayList<>()); }
        l.add(script);
        return () -> l.remove(script);
    }

    /** The document-start scripts in force in [w]. */
    public static List<String> scripts(WebView w) {
        synchronized (SCRIPTS) { return SCRIPTS.getOrDefault(w, List.of()); }
    }
}
