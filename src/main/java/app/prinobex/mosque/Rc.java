package app.prinobex.mosque;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** Helper: WebView camera permission handling and forwarding of rc= links to the page. */
public final class Rc {
    /**
     * Weak so this helper never keeps the activity alive; a cleared reference means camera
     * requests are denied.
     */
    static WeakReference<Activity> activity;

    private Rc() {}

    private static final int REQ = 7741; // camera permission request code
    // camera request waiting for the runtime permission result
    private static PermissionRequest pending;

    /** Grants a WebView camera request, asking for the CAMERA permission first if needed. */
    public static void perm(PermissionRequest req) {
        try {
            String[] res = req.getResources();
            boolean cam = false;
            for (String r : res) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) cam = true;
            // Requests without video capture are denied entirely; only video capture is ever
            // granted, even if more was requested.
            if (!cam) { req.deny(); return; }
            Activity act = (activity != null) ? activity.get() : null;
            if (act == null) { req.deny(); return; }
            if (Build.VERSION.SDK_INT >= 23 && act.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Only one request is held; a later one overwrites it before the result arrives.
                pending = req;
                act.requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ);
            } else {
                req.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            }
        } catch (Throwable e) { try { req.deny(); } catch (Throwable ignore) {} }
    }

    /** Completes the pending camera request once the permission result arrives. */
    public static void permResult(int code, int[] granted) {
        if (code != REQ || pending == null) return;
        // Cleared first so a repeated result cannot answer the same request twice.
        PermissionRequest req = pending; pending = null;
        try {
            // Only CAMERA is requested, so the first result entry decides.
            if (granted != null && granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED)
                req.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            else req.deny();
        } catch (Throwable ignore) {}
    }

    /** Stores the new intent on the activity and passes links containing "rc=" to the page. */
    public static void newIntent(Activity self, Intent i) {
        if (i == null) return;
        try {
            // Replaces the stored intent so later getIntent() calls see this link.
            self.setIntent(i);
            final String dl = i.getDataString();
            if (dl != null && dl.contains("rc=")) {
                final WebView w = (MwqStore.webView != null) ? MwqStore.webView.get() : null;
                // Runs on the WebView's thread; JSONObject.quote makes the link a JS string
                // literal, and the call is skipped if the page defines no __rcLink.
                if (w != null) w.post(new Runnable() { public void run() {
                    try { w.evaluateJavascript("window.__rcLink&&__rcLink(" + JSONObject.quote(dl) + ")", null); } catch (Throwable ig) {} } });
            }
        } catch (Throwable ignore) {}
    }
}
