/*
 * Foreground service that keeps a forced rotation in place after Rot.set starts it. Each start
 * reads the saved mode and stops the service if the mode is 0 or neither permission is granted.
 * Otherwise it applies the mode, watches the two system rotation settings and reapplies after a
 * series of delays. Setting changes are debounced into the fix runnable, which reapplies only when
 * sysOk reports that the settings have drifted.
 */
package app.prinobex.mosque;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

public final class RotService extends Service {

    static final String CH = "rot";

    /**
     * Main-looper handler shared by the delayed reapplies, the observer callbacks and the
     * debounce, so onDestroy can cancel all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver observer;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        int m = Rot.saved(this);
        if (m == 0 || (!Rot.canOverlay(this) && !Rot.canWrite(this))) {
            // Clears any overlay left from an earlier mode before the service stops.
            try { Rot.applyMain(getApplicationContext(), 0); } catch (Throwable ig) { }
            try { stopForeground(true); } catch (Throwable ig) { }
            stopSelf();
            return START_NOT_STICKY;
        }
        try { startForegroundNotice(); }
        catch (Throwable e) { try { Diag.log(this, "rot: fg " + e); } catch (Throwable ig) { } }
        apply(m);
        watch();
        // Reapplies at 2, 5, 10, 20, 40 and 90 seconds. The mode is read again each time, so a
        // later switch to 0 stops these runs from taking effect.
        for (long delay : new long[]{2000, 5000, 10000, 20000, 40000, 90000}) {
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    int mode = Rot.saved(RotService.this);
                    if (mode != 0) apply(mode);
                }
            }, delay);
        }
        return START_STICKY;
    }

    /**
     * Rewrites the system settings only when they differ from the wanted state, which keeps
     * unchanged writes from firing the observer. The overlay is applied whenever it is allowed.
     */
    private void apply(int m) {
        Context a = getApplicationContext();
        try {
            if (!Rot.sysOk(a, m)) Rot.sysRot(a, m);
        } catch (Throwable ig) { }
        try {
            if (Rot.canOverlay(a)) Rot.applyMain(a, m);
        } catch (Throwable ig) { }
    }

    private final Runnable fix = new Runnable() {
        @Override public void run() {
            int mode = Rot.saved(RotService.this);
            if (mode == 0) return;
            Context a = getApplicationContext();
            // The settings writes made by apply also notify the observer, and this check stops
            // that from turning into an endless reapply loop.
            if (Rot.sysOk(a, mode)) return;
            try { Diag.log(a, "rot: reapply"); } catch (Throwable ig) { }
            apply(mode);
        }
    };

    private void watch() {
        // onStartCommand can run many times, so this keeps a single observer registered. A failed
        // registration leaves it null, so a later start tries again.
        if (observer != null) return;
        try {
            observer = new ContentObserver(handler) {
                @Override public void onChange(boolean selfChange) {
                    // Removing before posting means a burst of changes, such as both settings
                    // changing together, runs fix once, 600 ms after the last change.
                    handler.removeCallbacks(fix);
                    handler.postDelayed(fix, 600);
                }
            };
            ContentResolver cr = getContentResolver();
            cr.registerContentObserver(
                    Settings.System.getUriFor("user_rotation"), false, observer);
            cr.registerContentObserver(
                    Settings.System.getUriFor("accelerometer_rotation"), false, observer);
        } catch (Throwable ig) {
            observer = null;
        }
    }

    @Override public void onDestroy() {
        try {
            if (observer != null) getContentResolver().unregisterContentObserver(observer);
        } catch (Throwable ig) { }
        observer = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startForegroundNotice() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(CH,
                        "تدوير الشاشة", NotificationManager.IMPORTANCE_MIN);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            b = new Notification.Builder(this, CH);
        } else {
            b = new Notification.Builder(this);
            b.setPriority(Notification.PRIORITY_MIN);
        }
        b.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("منارة")
                .setContentText("تدوير الشاشة مفعّل")
                .setOngoing(true);
        try {
            Intent li = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Tapping the notification opens the app's launch activity. FLAG_IMMUTABLE exists only
            // from API 23.
            if (li != null) b.setContentIntent(PendingIntent.getActivity(this, 7, li,
                    Build.VERSION.SDK_INT >= 23
                            ? PendingIntent.FLAG_IMMUTABLE
                            : 0));
        } catch (Throwable ig) { }
        Notification note = b.build();
        // From API 34 a foreground service type must be passed here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(71, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(71, note);
        }
    }

    static void start(Context c) {
        try {
            Intent i = new Intent(c, RotService.class);
            // From API 26 this start must use startForegroundService, and the service then has to
            // call startForeground. onStartCommand does this through startForegroundNotice.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable e) {
            try { Diag.log(c, "rot: svc " + e); } catch (Throwable ig) { }
        }
    }

    static void stop(Context c) {
        try { c.stopService(new Intent(c, RotService.class)); } catch (Throwable ig) { }
    }
}
