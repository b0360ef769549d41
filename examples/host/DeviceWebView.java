/*
 * Each load override lets Robolectric record the load first, then adds the web view to the shared
 * LOADED list once; UnityHost clears that list on start and copies it under the same lock to find
 * pages to report and fetch.
 */
package host;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, remembering every web view that loads something, shown or not, so the
 * host example can play its engine.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    /**
     * Shared by every shadow instance and thread, so every read and write locks on the list
     * itself.
     */
    static final List<WebView> LOADED = new ArrayList<>();

    @RealObject
    private WebView view;

    private void remember() {
        synchronized (LOADED) {
            // A view that loads several pages stays listed once.
            if (!LOADED.contains(view)) {
                LOADED.add(view);
            }
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The shadow records the URL before the view is listed, so a reader never sees a listed
        // view without it.
        super.loadUrl(url);
        remember();
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        remember();
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        remember();
    }
}
