// Stand-in for the WebView's ProxyController (androidx.webkit), which Robolectric lacks: the
// process's proxy override is kept as set, and the callback runs on the caller's executor.
package chat.aster.app.stubs;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProxyController.class)
public class ShadowProxyController {
    /** The override in force in this process, or null. */
    public static volatile ProxyConfig override;

    private static final ProxyController CONTROLLER = new ProxyController() {
        @Override
        public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
            override = config;
            executor.execute(listener);
        }

        @Override
        public void clearProxyOverride(Executor executor, Runnable listener) {
            override = null;
            executor.execute(listener);
        }
    };

    @Implementation
    protected static ProxyController getInstance() {
        return CONTROLLER;
    }
}
