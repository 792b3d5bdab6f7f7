package app.prinobex.mosque;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.WeakHashMap;

/** Autostart toggle ("cfg"/"auto") and the overlay-permission prompt it needs. */
public final class AutoStart {
    private AutoStart() {}

    /** Store the page's autostart toggle. On the first sync from an activity, a report of
     *  auto=false while auto was saved as on is not stored; instead the page's setting is
     *  corrected back to on. */
    public static void set(Activity a, boolean on) {
        SharedPreferences p = a.getSharedPreferences("cfg", Activity.MODE_PRIVATE);
        final boolean was = p.getBoolean("auto", false);
        boolean first;
        // The map holds its keys weakly, so tracking the first call per activity instance does not
        // keep the activity alive. A recreated activity counts as first again.
        synchronized (SYNCED) { first = !SYNCED.containsKey(a); SYNCED.put(a, Boolean.TRUE); }
        if (first && !on && was) {
            // heal the page's S.autostart
            a.runOnUiThread(new Runnable() { @Override public void run() { fixPage(a); } });
            return;
        }
        // commit() writes synchronously, so the stored value is in place before this method goes
        // on.
        p.edit().putBoolean("auto", on).commit();
        // request() starts an activity, so it is posted to the UI thread; fixPage is posted the
        // same way.
        if (on) a.runOnUiThread(new Runnable() { @Override public void run() { request(a); } });
        else {
            reset(a); // auto turned off → next enable asks again
            // Clears any default-activity choices recorded for this package once autostart is off.
            try { a.getPackageManager().clearPackagePreferredActivities(a.getPackageName()); } catch (Exception e) {}
        }
    }

    private static void fixPage(Activity a) {
        try {
            // Depth-first search from the content root; the first WebView found receives the
            // script.
            WebView w = find(a.findViewById(android.R.id.content));
            if (w != null) w.evaluateJavascript("try{S.autostart=true;applyAuto.v=true;save()}catch(e){}", null);
        } catch (Exception ignored) {}
    }
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { WebView w = find(g.getChildAt(i)); if (w != null) return w; } }
        return null;
    }
    private static final WeakHashMap<Activity, Boolean> SYNCED =
            new WeakHashMap<>(); // per Activity instance — whether set() already ran for it

    /** Whether the app may draw over other apps (always true below API 23 or if the check fails). */
    public static boolean granted(Activity a) {
        // Defaults to true so that a failing check never triggers the prompt.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            try { ok = Settings.canDrawOverlays(a); } catch (Exception e) {}
        }
        return ok;
    }
    /** Re-arm the one-time "open the overlay switch" prompt (call when auto goes OFF). */
    public static void reset(Activity a) {
        try { a.getSharedPreferences("cfg", Activity.MODE_PRIVATE).edit().remove("ovl_asked").apply(); } catch (Exception e) {}
    }
    /** Ask ONCE (per auto-on cycle): open the app's page in the overlay settings. */
    public static void request(Activity a) {
        // Only API 29 and above prompt. Below that, or once granted, ovl_asked is left unchanged.
        if (Build.VERSION.SDK_INT < 29 || granted(a)) return;
        SharedPreferences p = a.getSharedPreferences("cfg", Activity.MODE_PRIVATE);
        if (p.getBoolean("ovl_asked", false)) return;
        // Marked as asked before launching, so even a failed launch does not prompt again until
        // reset().
        p.edit().putBoolean("ovl_asked", true).commit();
        MwqStore.openSettings(a, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    }

}
