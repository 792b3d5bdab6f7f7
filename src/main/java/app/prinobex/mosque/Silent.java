/*
 * Switches the ringer to vibrate during stored time windows and restores it afterwards. schedule
 * arms one alarm at the nearest future window start or end, with an extra telling whether that
 * alarm turns quiet mode on. fire makes the switch and keeps its state in the "silent"
 * preferences, so an end only undoes what a start did. A start that arrives while AdhanService is
 * playing is marked pending and applied later by afterAdhan.
 */
package app.prinobex.mosque;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import org.json.JSONArray;

/** Silent mode at configured times. */
public final class Silent {

    static final String ACT = "app.prinobex.mosque.SILENT";

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("silent", Context.MODE_PRIVATE);
    }

    static boolean dndOk(Context c) {
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm.isNotificationPolicyAccessGranted();
        } catch (Exception e) { return false; }
    }

    /** Arms the next on/off alarm from the stored list. */
    static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // "list" holds [start, end] pairs in epoch milliseconds, and the loop keeps the
            // earliest boundary still in the future across all pairs. With now at 1000 and
            // [[2000,5000],[500,3000]], 2000 beats 3000 and 5000, so the alarm is set for 2000
            // with on true.
            JSONArray list = new JSONArray(sp(c).getString("list", "[]"));
            long now = System.currentTimeMillis();
            long best = Long.MAX_VALUE; boolean on = false;
            for (int i = 0; i < list.length(); i++) {
                JSONArray e = list.getJSONArray(i);
                long start = e.getLong(0), end = e.getLong(1);
                if (start > now && start < best) { best = start; on = true; }
                if (end > now && end < best) { best = end; on = false; }
            }
            Intent in = new Intent(c, NotifReceiver.class).setAction(ACT);
            PendingIntent pi = PendingIntent.getBroadcast(c, 8, in,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling matches the armed alarm because the intent and request code are the same;
            // extras are ignored when PendingIntents are matched.
            if (best == Long.MAX_VALUE) { am.cancel(pi); return; }
            in.putExtra("on", on).putExtra("t", best);
            Notif.setAlarm(c, am, best, PendingIntent.getBroadcast(c, 8, in,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception ig) { }
    }

    /** Applies a silent time that was deferred while the adhan was playing. */
    static void afterAdhan(Context c) {
        if (sp(c).getBoolean("pending", false)) {
            sp(c).edit().putBoolean("pending", false).commit();
            fire(c, true);
        }
    }

    static void fire(Context c, boolean start) {
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            SharedPreferences p = sp(c);
            if (start) {
                int cur = am.getRingerMode();
                // When already active, "prev" holds the user's real mode, and starting again would
                // overwrite it with vibrate.
                if (p.getBoolean("active", false)) return;
                if (AdhanService.playing) { p.edit().putBoolean("pending", true).commit(); return; }
                // If the ringer is already quiet, nothing is changed or recorded, so the matching
                // end restores nothing.
                if (cur == AudioManager.RINGER_MODE_SILENT || cur == AudioManager.RINGER_MODE_VIBRATE) return;
                p.edit().putInt("prev", cur).putInt("set", AudioManager.RINGER_MODE_VIBRATE)
                        .putBoolean("active", true).commit();
                try { am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); }
                catch (SecurityException e) {
                    // Refused: the ringer is unchanged, so the start is not marked active.
                    p.edit().putBoolean("active", false).commit();
                }
            } else {
                // An end also drops a start that is still waiting for the adhan.
                p.edit().putBoolean("pending", false).commit();
                if (!p.getBoolean("active", false)) return;
                int prev = p.getInt("prev", AudioManager.RINGER_MODE_NORMAL);
                int set = p.getInt("set", -1);
                p.edit().putBoolean("active", false).commit();
                // Restores only if the ringer still shows the mode set here. For example, a user
                // who switched from vibrate to silent during the window stays silent.
                if (am.getRingerMode() == set) {
                    try { am.setRingerMode(prev); } catch (SecurityException ig) { }
                }
            }
        } catch (Exception ig) { }
    }
}
