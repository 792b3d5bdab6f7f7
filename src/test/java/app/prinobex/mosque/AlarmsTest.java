package app.prinobex.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Prayer alarms as AlarmManager fires them (jobs 6, 8), re-arming (9) and silent times (10). */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager am = BridgeTest.alarms(app);
    final long now = System.currentTimeMillis();

    void fire() {
        am.fireAlarm(am.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    void store(long... at) {
        StringBuilder b = new StringBuilder("[");
        for (long t : at) b.append(b.length() > 1 ? "," : "").append("[").append(t).append(",\"Isha\",\"in the mosque\",0]");
        Notif.sp(app).edit().putString("alarms", b + "]").commit();
    }

    /** The alarm for a prayer stored at t, as AlarmManager delivers it. */
    void ring(long t) {
        app.sendBroadcast(new Intent(Notif.ACT).setClass(app, NotifReceiver.class).putExtra("t", t)
                .putExtra("title", "Isha").putExtra("body", "in the mosque"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void prayerAlarmPostsTheAlertAndArmsTheNext() {
        store(now - 1000, now + 3_600_000);
        ring(now - 1000);
        Notification n = posted();
        assertEquals("Isha", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("in the mosque", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notif.CH, n.getChannelId());
        assertEquals(now + 3_600_000, am.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void staleAlarmPostsNothingButReArms() {
        store(now + 3_600_000);
        ring(now - 3_600_000);
        assertNull(posted());
        assertEquals(now + 3_600_000, am.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void testAlarmRingsWithoutReArming() {
        store(now + 3_600_000);
        Notif.test(app, 5, "Test", "body", false);
        fire();
        assertEquals("Test", posted().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(am.getScheduledAlarms().isEmpty());
    }

    @Test public void bootAndTimeChangeReArmBothAlarms() {
        store(now + 3_600_000);
        Silent.sp(app).edit().putString("list", "[[" + (now + 600_000) + "," + (now + 1_200_000) + "]]").commit();
        for (String act : new String[]{ Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED }) {
            ShadowAlarmManager.reset();
            app.sendBroadcast(new Intent(act));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(act, 2, am.getScheduledAlarms().size());
        }
    }

    AudioManager audio() { return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE); }

    void silent(boolean on) {
        app.sendBroadcast(new Intent(Silent.ACT).setClass(app, NotifReceiver.class).putExtra("t", now).putExtra("on", on));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void silentTimeVibratesAndRestores() {
        silent(true);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
        silent(false);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
    }

    @Test public void silentTimeLeavesTheUsersRinger() {
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        silent(true);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        silent(true);
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT); // changed by the user meanwhile
        silent(false);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
    }
}
