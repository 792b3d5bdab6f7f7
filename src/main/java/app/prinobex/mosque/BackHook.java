package app.prinobex.mosque;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/** Hardware Back: first asks the page's window.__back(); only if the page doesn't handle it
 *  (or there is no WebView) does {@link MainActivity#nativeBack()} run. */
public final class BackHook {

    public static void go(final MainActivity activity) {
        final WebView wv = MwqStore.webView != null ? MwqStore.webView.get() : null;
        // Without a WebView, native back handling runs directly.
        if (wv == null) { activity.nativeBack(); return; }
        try {
            // The result arrives as a JSON string, so only the literal "true" counts as handled.
            // null, "false" or any other value falls through to native back handling.
            wv.evaluateJavascript("(function(){try{return window.__back?!!__back():false}catch(e){return false}})()",
                    new ValueCallback<String>() {
                        @Override public void onReceiveValue(String v) {
                            if (!"true".equals(v)) activity.nativeBack();
                        }
                    });
        } catch (Exception e) { activity.nativeBack(); }
    }
}
