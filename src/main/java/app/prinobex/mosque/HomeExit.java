/*
 * Returns the launcher target as a package and class pair. go asks findOriginal for that pair,
 * which first tries the pair remembered in the "cfg" preferences. When that no longer resolves, it
 * scans every HOME handler, drops this app, skipped and disabled homes, scores the rest and stores
 * the winner. go then launches the pair and, if the launch throws, forgets it so the next call
 * scans again.
 */
package app.prinobex.mosque;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

// Finds, remembers and launches the device's other home app (launcher), skipping
// settings, setup-wizard and fallback homes. A system launcher is preferred, then
// the highest resolve priority.
public final class HomeExit {
    private HomeExit() {}

    /**
     * True for a component to skip; names are lowercased and matched by exact package or by
     * substring, so any class whose name contains "fallback" is dropped, whatever its package.
     */
    private static boolean ignored(ActivityInfo ai) {
        final String pkg = ai.packageName == null ? "" : ai.packageName.toLowerCase();
        final String cls = ai.name == null ? "" : ai.name.toLowerCase();
        if (cls.contains("fallbackhome") || cls.contains("fallback")) return true;
        if (pkg.equals("com.android.settings")) return true;
        if (pkg.equals("com.android.tv.settings")) return true;
        if (pkg.equals("com.android.provision")) return true;
        if (pkg.contains("setupwizard")) return true;
        if (pkg.contains("setupwraith") || pkg.contains("tungsten")) return true;
        if (cls.contains("setupwizard") || cls.contains("provision")) return true;
        return false;
    }

    /**
     * Returns {package, class}, or null when nothing qualifies or the query throws; a freshly
     * scanned pick is written back as the remembered home.
     */
    private static String[] findOriginal(final Activity a) {
        PackageManager pm = a.getPackageManager();
        SharedPreferences prefs = a.getSharedPreferences("cfg", Activity.MODE_PRIVATE);

        // Reuse the remembered home if it still resolves
        String cachedPkg = prefs.getString("home_pkg", null);
        String cachedCls = prefs.getString("home_cls", null);
        // Both keys must be present; a pair that no longer resolves, or a check that throws, falls
        // through to the full scan.
        if (cachedPkg != null && cachedCls != null) {
            try {
                ResolveInfo check = pm.resolveActivity(new Intent(Intent.ACTION_MAIN)
                        .setClassName(cachedPkg, cachedCls), 0);
                if (check != null) return new String[]{cachedPkg, cachedCls};
            } catch (Exception ignored) {}
        }

        // otherwise look through every activity that handles HOME
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list;
        try {
            list = pm.queryIntentActivities(probe, 0);
        } catch (Exception e) {
            return null;
        }
        if (list == null) return null;

        String ours = a.getPackageName();
        ResolveInfo best = null;
        long bestScore = Long.MIN_VALUE;
        for (ResolveInfo ri : list) {
            ActivityInfo ai = ri.activityInfo;
            if (ai == null) continue;
            if (ours.equals(ai.packageName)) continue;
            if (ignored(ai)) continue;
            if (!ai.enabled) continue;
            ApplicationInfo app = ai.applicationInfo;
            if (app != null && !app.enabled) continue;
            boolean system = app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // A system home at priority 0 scores 1,000,000,000 while a non-system home at priority
            // 100 scores 100, so the system one wins.
            long score = (system ? 1_000_000_000L : 0L) + ri.priority;
            // Strictly greater, so among equal scores the first in query order is kept.
            if (score > bestScore) { bestScore = score; best = ri; }
        }
        if (best == null) return null;

        String[] sel = new String[]{ best.activityInfo.packageName, best.activityInfo.name };
        // apply writes in the background; the pair is returned at once either way.
        prefs.edit().putString("home_pkg", sel[0]).putString("home_cls", sel[1]).apply();
        return sel;
    }

    // Explicitly open the detected original launcher
    public static boolean go(Activity a) {
        String[] sel = findOriginal(a);
        if (sel == null) return false;
        try {
            a.startActivity(new Intent(Intent.ACTION_MAIN)
                    .setClassName(sel[0], sel[1])
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            return true;
        } catch (Exception e) {
            // Forget the remembered pair so the next go call rescans instead of retrying a
            // component that failed to start.
            a.getSharedPreferences("cfg", Activity.MODE_PRIVATE).edit()
                    .remove("home_pkg").remove("home_cls").apply();
            return false;
        }
    }
}
