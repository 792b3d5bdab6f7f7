package app.prinobex.mosque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// fires at a prayer time: plays the adhan through AdhanService or posts the alert
// notification, then re-schedules the next prayer
public final class NotifReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent in) {
        // A null intent or action falls through to the last branch, which re-arms both alarm
        // kinds.
        String act = in == null ? null : in.getAction();

        if (Notif.ACT.equals(act)) {
            // A missing "t" defaults to 0, which is outside the window, so nothing is shown but
            // rescheduling still happens.
            long t = in.getLongExtra("t", 0);
            // only fire when (about) now — ignore stale alarms queued while the device was off
            if (Math.abs(System.currentTimeMillis() - t) < 15 * 60_000L) {
                String title = in.getStringExtra("title");
                String body = in.getStringExtra("body");
                int snd = in.getIntExtra("play", 0);
                if (snd > 0) {
                    // play the adhan via a foreground service. If the service can't start,
                    // fall back to the alert notification.
                    try {
                        Intent svc = new Intent(c, AdhanService.class).putExtra("title", title)
                                .putExtra("body", body).putExtra("snd", snd);
                        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc);
                        else c.startService(svc);
                    } catch (Exception e) { Notif.show(c, title, body); }
                } else {
                    Notif.show(c, title, body); // notification sound only
                }
            }
            // Runs even for a stale alarm, so a skipped prayer still advances the schedule to the
            // next one.
            if (!in.getBooleanExtra("test", false)) Notif.schedule(c); // a test never re-schedules
        } else if (Silent.ACT.equals(act)) {
            // silent-time alarm: ignore stale alarms queued while the device was off,
            // then re-arm the next one.
            long t = in.getLongExtra("t", 0);
            // A wider window of 10,800,000 ms (3 h) either side of the stored time.
            if (Math.abs(System.currentTimeMillis() - t) < 3 * 3_600_000L)
                Silent.fire(c, in.getBooleanExtra("on", false));
            // Re-armed whether or not the alarm was acted on, so one stale alarm can't stop the
            // silent schedule.
            Silent.schedule(c);
        } else {
            // any other broadcast: re-arm BOTH adhan and silent alarms.
            Notif.schedule(c);
            Silent.schedule(c);
        }
    }
}
