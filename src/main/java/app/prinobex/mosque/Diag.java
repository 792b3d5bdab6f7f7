package app.prinobex.mosque;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Persistent diagnostic log. Records key app lifecycle and system events (screen off/on,
 * memory pressure, crashes, WebView render process loss, free RAM) into a small rolling
 * log kept in shared preferences, so it survives app restarts.
 *
 * The log is capped at {@link #MAX} lines.
 */
public final class Diag {
    /**
     * Oldest lines beyond this count are dropped on each write. A message containing newlines
     * counts as several lines toward the cap.
     */
    private static final int MAX = 60;
    private static boolean installed = false;
    private static Context appContext;
    private Diag() {}

    /**
     * Synchronized so two callers can't read the same old log and overwrite each other's line. Any
     * Throwable is swallowed, so logging never throws, even from the crash handler.
     */
    static synchronized void log(Context c, String msg) {
        try {
            SharedPreferences sp =
                    c.getSharedPreferences("diag", Context.MODE_PRIVATE);
            String old = sp.getString("log", "");
            String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
                    .format(new Date()) + "  " + msg;
            // An empty log takes the line without a leading newline, so split never yields an
            // empty first entry.
            String all = old.length() == 0 ? line : old + "\n" + line;
            String[] parts = all.split("\n");
            // Keeps only the newest MAX lines. For example, 61 parts start the copy at index 1,
            // which drops only the oldest line.
            if (parts.length > MAX) {
                StringBuilder sb = new StringBuilder();
                for (int i = parts.length - MAX; i < parts.length; i++) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(parts[i]);
                }
                all = sb.toString();
            }
            sp.edit().putString("log", all).commit(); // sync write: survives kills
        } catch (Throwable ignored) {}
    }

    /**
     * Returns an empty string both when nothing was logged and when reading fails.
     */
    static String get(Context c) {
        try {
            return c.getSharedPreferences("diag", Context.MODE_PRIVATE)
                    .getString("log", "");
        } catch (Throwable t) { return ""; }
    }

    static void clear(Context c) {
        try {
            c.getSharedPreferences("diag", Context.MODE_PRIVATE)
                    .edit().remove("log").commit();
        } catch (Throwable ignored) {}
    }

    // current memory snapshot – tells us whether the display was killed for lack of RAM
    private static String mem(Context c) {
        try {
            ActivityManager am = (ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // A shift by 20 turns bytes into whole megabytes, rounding down. For example,
            // 1,610,612,736 bytes becomes 1536.
            return " ram=" + (mi.availMem >> 20) + "/" + (mi.totalMem >> 20)
                    + "MB" + (mi.lowMemory ? " LOW" : "");
        } catch (Throwable t) { return ""; }
    }

    // schedule a relaunch of MainActivity after a short delay (the app restarts itself)
    private static void relaunch(Context c, long delayMs) {
        try {
            // FLAG_CANCEL_CURRENT replaces any pending relaunch with the same request code, so
            // repeated calls leave a single alarm. FLAG_IMMUTABLE is only added on API 23 and up.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT
                    | (Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pi = PendingIntent.getActivity(c, 7731,
                    new Intent(c, MainActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK), flags);
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(
                    AlarmManager.RTC, System.currentTimeMillis() + delayMs, pi);
        } catch (Throwable ignored) {}
    }

    /**
     * Logs a start entry and, once per process, installs the recorders:
     *  - UncaughtExceptionHandler → records the crash, schedules a relaunch of
     *    MainActivity, then hands over to the previous handler.
     *  - SCREEN_OFF/ON and system event receiver, memory-pressure callbacks.
     *  - ActivityLifecycleCallbacks → every time an activity is shown/hidden, and
     *    whether it was closed or destroyed for a rebuild.
     */
    public static synchronized void install(final Activity a) {
        final Context app = a.getApplicationContext();
        // The start entry is logged on every call, before the once-per-process guard.
        log(app, "start" + mem(app));
        // Receivers and handlers are registered only once per process; without this guard every
        // new activity would add duplicates and each event would be logged several times.
        if (installed) return;
        installed = true;
        appContext = app;

        // 1) app-level crash recorder (prev handler runs too: record + keep prior behavior)
        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        // Order matters here. The previous handler usually ends the process, so the crash line and
        // the relaunch alarm must come before it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                String msg = String.valueOf(e);
                // Capped at 160 characters so one crash can't crowd out the rest of the log.
                if (msg.length() > 160) msg = msg.substring(0, 160);
                Diag.log(app, "app error: " + msg);
                // the process is dying: schedule an automatic relaunch a few seconds
                // from now so the crash recovers by itself
                Diag.relaunch(app, 3000);
                if (prev != null) prev.uncaughtException(t, e);
            }
        });

        // 2) screen on/off + system events
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_SHUTDOWN);
            f.addAction(Intent.ACTION_TIME_CHANGED);
            f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent in) {
                    String act = in.getAction();
                    if (act == null) return;
                    // Logs the last dotted segment in lower case. For example,
                    // android.intent.action.SCREEN_OFF is logged as "screen_off".
                    String n = act.substring(act.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                    Diag.log(app, n);
                }
            }, f);
        } catch (Throwable ignored) {}

        // 3) memory-pressure callbacks
        try {
            app.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override public void onTrimMemory(int level) {
                    // Trim levels are numeric. This check skips only RUNNING_MODERATE, so
                    // UI_HIDDEN and the background levels are logged too.
                    if (level >= TRIM_MEMORY_RUNNING_LOW)
                        Diag.log(app, "low memory " + level + mem(app));
                }
                @Override public void onConfigurationChanged(Configuration c) {}
                @Override public void onLowMemory() {
                    Diag.log(app, "low memory!" + Diag.mem(app));
                }
            });
        } catch (Throwable ignored) {}

        // 4) activity show/hide + rebuild flag
        try {
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity x, Bundle b) {}
                @Override public void onActivityStarted(Activity x) {}
                @Override public void onActivityResumed(Activity x) { Diag.log(app, "shown"); }
                @Override public void onActivityPaused(Activity x) { Diag.log(app, "hidden"); }
                @Override public void onActivityStopped(Activity x) {}
                @Override public void onActivitySaveInstanceState(Activity x, Bundle b) {}
                @Override public void onActivityDestroyed(Activity x) {
                    // isFinishing() is false when the activity is destroyed without closing, for
                    // example by a configuration change.
                    Diag.log(app, x.isFinishing() ? "closed" : "rebuilt");
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Walks the ContextWrapper chain down to an Activity. Returns null for a context that isn't
     * backed by an activity, such as the application context.
     */
    private static Activity act(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * Handles a WebView whose render process is gone: logs it, removes and destroys the
     * view and restarts MainActivity.
     * Returns true so the app is NOT killed.
     */
    public static boolean gone(WebView v, Object detail) {
        Context ctx = v.getContext();
        Context app = ctx.getApplicationContext();
        String kind = "";
        try {
            // RenderProcessGoneDetail exists only from API 26. The parameter is typed Object so
            // older callers can pass null.
            if (Build.VERSION.SDK_INT >= 26 && detail != null)
                kind = ((RenderProcessGoneDetail) detail)
                        .didCrash() ? " (crash)" : " (memory)";
        } catch (Throwable ignored) {}
        log(app, "display stopped" + kind + mem(app));
        // detach + destroy the dead webview so it can't be reused
        try { if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v); } catch (Throwable ignored) {}
        try { v.destroy(); } catch (Throwable ignored) {}
        // rebuild MainActivity: a fresh activity + content are created cleanly;
        // if starting it fails, a timed relaunch is scheduled instead.
        final Activity a = act(ctx);
        try {
            Intent it = new Intent(app, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The new task is started before the old activity finishes, so the app never drops to
            // having no activity.
            if (a != null) { a.startActivity(it); a.finish(); }
            else app.startActivity(it);
        } catch (Throwable t) {
            relaunch(app, 1000);                           // alarm fallback
            try { if (a != null) a.finish(); } catch (Throwable ignored) {}
        }
        return true; // we recovered; do not crash the app
    }
}
