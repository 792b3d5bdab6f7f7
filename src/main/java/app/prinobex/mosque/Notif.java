package app.prinobex.mosque;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import org.json.JSONArray;

// Prayer alarms: keeps the next stored alarm armed (re-scheduled after each one fires) and
// posts the adhan notification.
public final class Notif {
    static final String CH = "adhan_alert";            // high importance + default sound + vibrate
    static final String CH_PLAY = "adhan_play";        // high importance, no sound or vibration
    static final String ACT = "app.prinobex.mosque.ADHAN_ALARM";

    // adhan settings + the stored prayer alarms
    static SharedPreferences sp(Context c) { return c.getSharedPreferences("notif", Context.MODE_PRIVATE); }

    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels are created only when absent. Changing the sound, vibration or importance here
        // does not affect a channel that already exists on a device.
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel a = new NotificationChannel(CH, "تنبيه الأذان",
                    NotificationManager.IMPORTANCE_HIGH);
            a.setDescription("إشعار عند دخول وقت الصلاة");
            a.enableVibration(true); a.setVibrationPattern(new long[]{0, 400, 250, 400});
            a.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            nm.createNotificationChannel(a);
        }
        if (nm.getNotificationChannel(CH_PLAY) == null) {
            NotificationChannel p = new NotificationChannel(CH_PLAY, "تشغيل الأذان", NotificationManager.IMPORTANCE_HIGH);
            p.setDescription("إشعار أثناء تشغيل صوت الأذان");
            p.setSound(null, null); p.enableVibration(false);
            nm.createNotificationChannel(p);
        }
    }

    // Android 12+ (API 31) may deny exact alarms; ask the system via reflection. If denied,
    // an inexact alarm is used instead.
    static boolean canExact(Context c) {
        // Any reflection failure counts as denied, so the alarm falls back to an inexact one.
        if (Build.VERSION.SDK_INT < 31) return true;
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            return (Boolean) AlarmManager.class.getMethod("canScheduleExactAlarms").invoke(am);
        } catch (Exception e) { return false; }
    }

    // arm the earliest stored alarm that is still ahead of now, or cancel it when none is left.
    // Each stored entry is [time, title, body, play?].
    static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent it = new Intent(c, NotifReceiver.class).setAction(ACT);
            // A malformed entry throws and abandons the whole pass, leaving whatever alarm was
            // armed before in place.
            JSONArray all = new JSONArray(sp(c).getString("alarms", "[]"));
            long now = System.currentTimeMillis();
            JSONArray next = null;
            for (int i = 0; i < all.length(); i++) {
                JSONArray entry = all.getJSONArray(i);
                long at = entry.getLong(0);
                // An alarm must be more than 500 ms ahead, so the entry that just fired is not
                // re-armed. On equal times the first entry is kept.
                if (at > 500L + now && (next == null || at < next.getLong(0))) next = entry;
            }
            // Built without extras. It still matches the armed alarm for cancel, because
            // PendingIntent matching ignores extras.
            PendingIntent pi = PendingIntent.getBroadcast(c, 1, it,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (next == null) {
                am.cancel(pi);
            } else {
                it.putExtra("t", next.getLong(0)).putExtra("title", next.getString(1))
                        .putExtra("body", next.getString(2)).putExtra("play", next.optInt(3, 0));
                // Same request code and action as every earlier arm, so this replaces any pending
                // prayer alarm. At most one is ever pending.
                PendingIntent armed = PendingIntent.getBroadcast(c, 1, it,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                setAlarm(c, am, next.getLong(0), armed);
            }
        } catch (Exception ignored) {}
    }

    // Arm an alarm; uses an exact alarm when allowed, else an inexact one.
    @SuppressWarnings("deprecation")
    static void setAlarm(Context c, AlarmManager am, long at, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else if (Build.VERSION.SDK_INT >= 19) am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
        else am.set(AlarmManager.RTC_WAKEUP, at, pi);
    }

    // TEST the adhan: ring in <secs>s regardless of the day's prayer list, through the same
    // alarm -> receiver path a real prayer uses. Uses requestCode 2 (separate from the real
    // alarm) and is marked "test", so the receiver doesn't re-schedule after it.
    static void test(Context c, int secs, String title, String body, boolean play) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // The multiplication is done in long so a large secs can't overflow int.
            long t = System.currentTimeMillis() + secs * 1000L;
            Intent it = new Intent(c, NotifReceiver.class).setAction(ACT)
                    .putExtra("t", t).putExtra("title", title).putExtra("body", body)
                    .putExtra("play", play ? 1 : 0).putExtra("test", true);
            // Request code 2 means a newer test replaces an older one without touching the real
            // alarm.
            PendingIntent pi = PendingIntent.getBroadcast(c, 2, it,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            setAlarm(c, am, t, pi);
        } catch (Exception ignored) {}
    }

    // full-screen intents need a special grant on Android 14+ (API 34); checked via
    // reflection. Pre-34, or if the check fails, it counts as allowed.
    static boolean canFsi(Context c) {
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            return (Boolean) nm.getClass().getMethod("canUseFullScreenIntent").invoke(nm);
        } catch (Throwable t) { return true; }
    }

    /**
     * Request code 3 keeps this tap intent apart from the alarm intents, which use codes 1 and 2.
     */
    static PendingIntent openApp(Context c) {
        return PendingIntent.getActivity(c, 3, new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // the adhan alert notification on the sounding "adhan_alert" channel; tap opens the app.
    @SuppressWarnings("deprecation")
    static void show(Context c, String title, String text) {
        try {
            channels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(c, CH)
                    : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
             .setContentTitle(title)
             .setContentText(text)
             .setAutoCancel(true)
             .setContentIntent(openApp(c))
             .setWhen(System.currentTimeMillis())
             .setShowWhen(true);
            // Before O each notification carries its own sound/vibration; Oreo+ use the channel.
            if (Build.VERSION.SDK_INT < 26)
                b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
            if (Build.VERSION.SDK_INT >= 21)
                b.setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC);
            // Fixed id 100, so each new alert replaces the previous one instead of stacking.
            nm.notify(100, b.build());
        } catch (Exception ignored) {}
    }
}
