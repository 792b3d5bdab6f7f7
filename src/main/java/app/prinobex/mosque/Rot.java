/*
 * Forces the screen into one fixed orientation by two routes used together: writing the system
 * rotation settings, and holding an invisible overlay window whose requested orientation the
 * system applies to the display. A mode from 0 to 4 drives both routes, with 0 meaning off. set
 * stores the mode as "rotDev", applies both routes and starts or stops RotService, which reads the
 * mode back through saved. The user's own rotation settings are saved once and put back when the
 * mode returns to 0. Overlay work must run on the main thread, so callers post to the main looper
 * when they are elsewhere.
 */
package app.prinobex.mosque;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Forces native (landscape/portrait) rotation, independent of app orientation. */
final class Rot {

    /**
     * The single overlay window. applyNow creates it once, then only updates its layout, and
     * removes it when the mode goes to 0. It is touched only on the main thread.
     */
    private static View overlayView;
    private static int cur = 0;

    static int orient(int m) {
        switch (m) {
            case 1: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case 2: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case 3: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case 4: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default: return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    static boolean canOverlay(Context c) {
        // Settings.canDrawOverlays exists only from API 23, so older versions report true. A
        // failing check also reports true here, whereas canWrite reports false on failure.
        if (Build.VERSION.SDK_INT < 23) return true;
        try { return Settings.canDrawOverlays(c); } catch (Throwable ig) { return true; }
    }

    static boolean canWrite(Context c) {
        if (Build.VERSION.SDK_INT < 23) return true;
        try { return Settings.System.canWrite(c); } catch (Throwable ig) { return false; }
    }

    static boolean isTv(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        } catch (Throwable ig) {
            return false;
        }
    }

    /**
     * Infers the natural orientation from the current real size and rotation: at ROTATION_0 or
     * ROTATION_180 the screen shape is its natural shape, and at 90 or 270 it is swapped. For
     * example, a phone held sideways reports rotation 90 and a size of 2400x1080, so land is true
     * and the result is false, meaning natural portrait. If the display cannot be read, landscape
     * is assumed.
     */
    static boolean natLand(Context c) {
        try {
            Display d = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point p = new Point();
            d.getRealSize(p);
            int rot = d.getRotation();
            boolean land = p.x > p.y;
            if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) return land;
            return !land;
        } catch (Throwable ig) {
            return true;
        }
    }

    static boolean sysRot(Context c, int m) {
        if (!canWrite(c)) return false;
        try {
            ContentResolver cr = c.getContentResolver();
            SharedPreferences p = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            if (m == 0) {
                // The saved pair exists only while a forced mode is active, so a second off call,
                // or one with nothing saved, leaves the settings alone.
                if (p.contains("rotAcc")) {
                    Settings.System.putInt(cr, "accelerometer_rotation", p.getInt("rotAcc", 1));
                    Settings.System.putInt(cr, "user_rotation", p.getInt("rotUsr", 0));
                    p.edit().remove("rotAcc").remove("rotUsr").apply();
                }
                return true;
            }
            // The user's settings are captured only on the first forced mode, so later mode
            // changes cannot overwrite them with values this method itself wrote.
            if (!p.contains("rotAcc")) {
                p.edit()
                        .putInt("rotAcc", Settings.System.getInt(cr, "accelerometer_rotation", 1))
                        .putInt("rotUsr", Settings.System.getInt(cr, "user_rotation", 0))
                        .apply();
            }
            // user_rotation counts from the natural orientation, so the same mode needs a
            // different value on natural-landscape and natural-portrait devices.
            boolean nl = natLandRaw(c);
            int user;
            switch (m) {
                case 1: user = nl ? 1 : 0; break;  // landscape: ROTATION_90, portrait: ROTATION_0
                case 2: user = nl ? 0 : 1; break;   // landscape: ROTATION_0, portrait: ROTATION_90
                case 3: user = nl ? 3 : 2; break;   // landscape: ROTATION_270, portrait: ROTATION_180
                default: user = nl ? 2 : 3; break;  // landscape: ROTATION_180, portrait: ROTATION_270
            }
            // Auto-rotate is switched off, because user_rotation only takes effect while
            // accelerometer_rotation is 0.
            Settings.System.putInt(cr, "accelerometer_rotation", 0);
            Settings.System.putInt(cr, "user_rotation", user);
            try { Diag.log(c, "rot: sys " + user + " nl=" + nl); } catch (Throwable ig) { }
            return true;
        } catch (Throwable e) {
            try { Diag.log(c, "rot: sys err " + e); } catch (Throwable ig) { }
            return false;
        }
    }

    /**
     * Checks whether the system settings still hold what sysRot would write for m, so this switch
     * must stay identical to the one in sysRot. It answers true when there is nothing to check
     * (mode 0 or no write permission) or when the read fails, so callers that reapply only on
     * false leave the settings alone.
     */
    static boolean sysOk(Context c, int m) {
        if (m == 0 || !canWrite(c)) return true;
        try {
            ContentResolver cr = c.getContentResolver();
            boolean nl = natLandRaw(c);
            int wanted;
            switch (m) {
                case 1: wanted = nl ? 1 : 0; break;
                case 2: wanted = nl ? 0 : 1; break;
                case 3: wanted = nl ? 3 : 2; break;
                default: wanted = nl ? 2 : 3; break;
            }
            return Settings.System.getInt(cr, "accelerometer_rotation", 1) == 0
                    && Settings.System.getInt(cr, "user_rotation", -1) == wanted;
        } catch (Throwable e) {
            return true;
        }
    }

    /** Caches the device's natural orientation on the first call,
     *  so later calls read it from the preferences. */
    static boolean natLandRaw(Context c) {
        // Shares the "cfg" file with the saved rotation and mode keys. Nothing here removes
        // "natLand", so the first measurement stays in use.
        SharedPreferences p = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        boolean nl;
        if (p.contains("natLand")) nl = p.getBoolean("natLand", true);
        else {
            nl = natLand(c);
            p.edit().putBoolean("natLand", nl).apply();
        }
        return nl;
    }

    /**
     * Applies the mode to one activity on its UI thread. Mode 0 asks for FULL_SENSOR, so all four
     * orientations follow the sensor, instead of the UNSPECIFIED that orient would give. Failures
     * are ignored.
     */
    static void actOri(final Activity a, final int m) {
        if (a == null) return;
        Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    a.setRequestedOrientation(m == 0
                            ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                            : orient(m));
                } catch (Throwable ig) {
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else a.runOnUiThread(r);
    }

    /**
     * Builds a JSON status object by string concatenation, for example
     * {"tv":false,"ovl":true,"ws":true,"nl":false,"rot":1,"m":2}. rot is -1 when the display
     * rotation could not be read.
     */
    static String info(Context c) {
        int rot = -1;
        try {
            rot = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
        } catch (Throwable ig) {
        }
        return "{\"tv\":" + isTv(c)
                + ",\"ovl\":" + canOverlay(c)
                + ",\"ws\":" + canWrite(c)
                + ",\"nl\":" + natLandRaw(c)
                + ",\"rot\":" + rot
                + ",\"m\":" + saved(c) + "}";
    }

    static int saved(Context c) {
        return c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getInt("rotDev", 0);
    }

    /**
     * Stores m, applies it through both routes and starts or stops RotService, and may be called
     * from any thread. It returns "ok"; "perm" when a forced mode has neither permission; "ws"
     * when only the settings write failed; or "err".
     */
    static String set(Context c, final int m) {
        final Context a = c.getApplicationContext();
        // commit writes synchronously, so the mode is stored before the service is started.
        a.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putInt("rotDev", m).commit();
        boolean ws = sysRot(a, m);
        if (m != 0 && !canOverlay(a)) {
            try { Diag.log(a, "rot: noovl ws=" + ws); } catch (Throwable ig) { }
            return ws ? "ok" : "perm";
        }
        final String[] r = new String[]{(!ws && m != 0) ? "ws" : "ok"};
        final CountDownLatch done = new CountDownLatch(1);
        Runnable g = new Runnable() {
            @Override public void run() {
                try {
                    applyNow(a, m);
                } catch (Throwable e) {
                    if (!"ok".equals(r[0])) r[0] = "err";
                    try { Diag.log(a, "rot: err " + e); } catch (Throwable ig) { }
                }
                done.countDown();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            g.run();
        } else {
            new Handler(Looper.getMainLooper()).post(g);
            try {
                // The wait is capped at two seconds. On timeout the current result is returned,
                // while the posted apply may still run later.
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ig) {
            }
        }
        if (m != 0) RotService.start(a);
        else RotService.stop(a);
        return r[0];
    }

    static void restore(Context c) {
        try {
            int m = saved(c);
            // Reapplies the saved mode only when at least one route is permitted. Mode 0 needs no
            // work here.
            if (m != 0 && (canOverlay(c) || canWrite(c))) set(c, m);
        } catch (Throwable ig) {
        }
    }

    static void applyMain(final Context a, final int m) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { applyNow(a, m); } catch (Throwable ig) { }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try { applyNow(a, m); } catch (Throwable ig) { }
                }
            });
        }
    }

    /**
     * Must run on the main thread, since it adds, updates and removes the overlay window. Mode 0
     * removes the overlay; any other mode adds it once and afterwards only changes its layout.
     */
    private static void applyNow(Context c, int m) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        if (m == 0) {
            if (overlayView != null) {
                try { wm.removeView(overlayView); } catch (Throwable ig) { }
                overlayView = null;
            }
            cur = 0;
            try { Diag.log(c, "rot: off"); } catch (Throwable ig) { }
            return;
        }
        int layer = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // A 1x1, fully transparent window that takes neither focus nor touches, so input reaches
        // whatever lies underneath. Only its screenOrientation matters.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                1, 1, layer,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.alpha = 0f;
        lp.screenOrientation = orient(m);
        if (overlayView == null) {
            View v = new View(c);
            wm.addView(v, lp);
            overlayView = v;
        } else {
            wm.updateViewLayout(overlayView, lp);
        }
        cur = m;
        try { Diag.log(c, "rot: set " + m); } catch (Throwable ig) { }
    }
}
