package app.prinobex.mosque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Two jobs:
 * 1. Re-arm the screen-rotation service after an app update or a reboot.
 * 2. Relaunch the app after a reboot — only when autostart (cfg/auto) is on — and after
 *    an update when a recent relaunch stamp is present.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context c, Intent in) {
        String a = in == null ? null : in.getAction();
        if (a == null) return;

        if (a.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || a.equals(Intent.ACTION_BOOT_COMPLETED)
                || a.endsWith("QUICKBOOT_POWERON")) {
            // Restarted only when a non-zero rotation is saved and one of the two permissions is
            // held. Throwable is caught so that the relaunch logic still runs.
            try { if (Rot.saved(c) != 0 && (Rot.canOverlay(c) || Rot.canWrite(c)))
                RotService.start(c.getApplicationContext()); } catch (Throwable ig) {}
        }

        if (a.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // upgrade → relaunch only if the "upRelaunch" stamp is present and less than
            // an hour old; the stamp is consumed either way.
            SharedPreferences pr = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            long stamp = pr.getLong("upRelaunch", 0);
            // Removed before the check, so an old stamp can never trigger a later update.
            pr.edit().remove("upRelaunch").apply();
            // Example: a stamp set 10 minutes before the update relaunches the app, but one set 2
            // hours before does not.
            if (stamp > 0 && System.currentTimeMillis() - stamp < 60 * 60 * 1000)
                launch(c.getApplicationContext());
            // Returning here keeps an update from also running the boot path.
            return;
        }
        if (a.equals(Intent.ACTION_BOOT_COMPLETED) || a.endsWith("QUICKBOOT_POWERON")) {
            if (!c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean("auto", false)) return;
            // Relaunch immediately, then one retry ~7s later in case the first launch was lost.
            final Context app = c.getApplicationContext();
            launch(app);
            // goAsync keeps the broadcast open for the delayed retry, and finish() in the finally
            // block always closes it.
            final PendingResult pr = goAsync();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try { launch(app); } finally { try { pr.finish(); } catch (Exception ig) {} }
                }
            }, 7000);
        }
    }

    private static void launch(Context c) {
        try {
            // REORDER_TO_FRONT brings an existing MainActivity forward, so the retry does not
            // stack a second copy.
            c.startActivity(new Intent(c, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception ignored) {
        }
    }
}
