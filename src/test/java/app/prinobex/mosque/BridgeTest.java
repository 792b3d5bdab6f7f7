package app.prinobex.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

/** The page's calls, made on the bridge that MainActivity registers (jobs 6, 8, 10, 11, 14-20). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    final MainActivity a = MainActivityTest.start();
    final MwqStore page = (MwqStore) shadowOf(MwqStore.webView.get()).getJavascriptInterface("MwqStore");
    final long now = System.currentTimeMillis();

    static ShadowAlarmManager alarms(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    }

    static Intent armed(Context c) {
        return shadowOf(alarms(c).peekNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test public void prayerAlarmsArmTheNextOne() {
        page.alarms("[[" + (now - 60_000) + ",\"old\",\"\",0],[" + (now + 7_200_000) + ",\"Asr\",\"b2\",1],["
                + (now + 3_600_000) + ",\"Dhuhr\",\"b1\",2]]");
        assertEquals(now + 3_600_000, alarms(a).peekNextScheduledAlarm().triggerAtTime);
        Intent i = armed(a);
        assertEquals(Notif.ACT, i.getAction());
        assertEquals("Dhuhr", i.getStringExtra("title"));
        assertEquals("b1", i.getStringExtra("body"));
        assertEquals(2, i.getIntExtra("play", 0));
    }

    @Test public void testAdhanArmsAMarkedAlarm() {
        page.test(30, "T", "B", true);
        ShadowAlarmManager.ScheduledAlarm al = alarms(a).peekNextScheduledAlarm();
        assertTrue(Math.abs(al.triggerAtTime - now - 30_000) < 5_000);
        Intent i = armed(a);
        assertTrue(i.getBooleanExtra("test", false));
        assertEquals(1, i.getIntExtra("play", 0));
        assertEquals("T", i.getStringExtra("title"));
    }

    @Test public void silentTimesArmTheNextStart() {
        page.silent("[[" + (now + 600_000) + "," + (now + 1_200_000) + "]]");
        assertEquals(now + 600_000, alarms(a).peekNextScheduledAlarm().triggerAtTime);
        Intent i = armed(a);
        assertEquals(Silent.ACT, i.getAction());
        assertTrue(i.getBooleanExtra("on", false));
    }

    static int layout(Context c, String name) {
        return c.getResources().getIdentifier(name, "layout", c.getPackageName());
    }

    static String text(View root, String id) { return WidgetTest.view(root, id).getText().toString(); }

    @Test public void widgetPayloadShowsInBothWidgets() {
        AppWidgetManager m = AppWidgetManager.getInstance(a);
        int w1 = shadowOf(m).createWidget(PrayerWidget.class, layout(a, "mwq_widget"));
        int w2 = shadowOf(m).createWidget(PrayerWidget2.class, layout(a, "mwq_widget2"));
        page.widget(WidgetTest.payload(now, now - WidgetTest.H, false));
        View v1 = shadowOf(m).getViewFor(w1), v2 = shadowOf(m).getViewFor(w2);
        assertEquals("Doha  ·  day0", text(v1, "mwq_h"));
        assertEquals("n3", text(v1, "mwq_n3"));
        assertEquals("0-3", text(v1, "mwq_t3"));
        assertEquals("Doha", text(v2, "mwq2_city"));
        assertEquals("n2", text(v2, "mwq2_name"));
    }

    @Test public void rotationIsSetAndReported() {
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("ok", page.rot(2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(RotService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(page.rotInfo().contains("\"m\":2"));
    }

    @Test public void autostartIsStoredAndAsksForTheOverlay() {
        page.autostart(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSharedPreferences("cfg", 0).getBoolean("auto", false));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:app.prinobex.mosque", i.getDataString());
        assertHighlighted(i);
    }

    static void assertHighlighted(Intent i) {
        assertEquals("app.prinobex.mosque", i.getStringExtra(":settings:fragment_args_key"));
        Bundle b = i.getBundleExtra(":settings:show_fragment_args");
        assertEquals("app.prinobex.mosque", b.getString(":settings:fragment_args_key"));
    }

    @Test public void firstSyncOffHealsThePageWhenSavedOn() {
        a.getSharedPreferences("cfg", 0).edit().putBoolean("auto", true).commit();
        page.autostart(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSharedPreferences("cfg", 0).getBoolean("auto", false));
        assertTrue(shadowOf(MwqStore.webView.get()).getLastEvaluatedJavascript().contains("S.autostart=true"));
    }

    @Test public void diagnosticLogIsReadAndCleared() {
        assertTrue(page.diag().contains("start"));
        page.diagClear();
        assertEquals("", page.diag());
    }

    @Test public void permissionsReportedAndSettingsOpened() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertFalse(page.canExact());
        assertEquals(nm.canUseFullScreenIntent(), page.canFsi());
        assertTrue(page.dndOk());
        page.settings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:app.prinobex.mosque", i.getDataString());
        assertHighlighted(i);
    }

    static byte[] read(Context c, Uri u) throws Exception {
        try (InputStream in = c.getContentResolver().openInputStream(u)) { return in.readAllBytes(); }
    }

    @Test public void sharedFileIsSentAndServed() throws Exception {
        page.share("times.pdf", Base64.encodeToString("%PDF-1".getBytes(), Base64.DEFAULT));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("application/pdf", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + MwqFiles.AUTH + "/times.pdf", u.toString());
        assertEquals("%PDF-1", new String(read(a, u)));
    }

    @Test public void apkGoesToTheInstallerAfterTheRelaunchStamp() throws Exception {
        page.share("up.apk", Base64.encodeToString(new byte[]{ 'P', 'K' }, Base64.DEFAULT));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("PK", new String(read(a, i.getData())));
        assertTrue(a.getSharedPreferences("cfg", 0).getLong("upRelaunch", 0) >= now);
    }

    @Test public void customAdhanIsWrittenAndRemoved() throws Exception {
        File f = new File(a.getFilesDir(), "adhan_audio");
        page.adhanAudio(Base64.encodeToString(new byte[]{ 1, 2, 3 }, Base64.DEFAULT));
        assertArrayEquals(new byte[]{ 1, 2, 3 }, Files.readAllBytes(f.toPath()));
        page.adhanAudio("");
        assertFalse(f.exists());
    }

    @Test public void clockDriftIsLearnedAndKeptAcrossRestarts() throws Exception {
        Settings.Global.putInt(a.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        long day = TimeCalc.DAY;
        page.clock(1000, 100);
        // Two days on the monotonic clock while the wall clock stood still; the true time ran
        // 100 ppm fast over them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2 * day));
        long off2 = 1000 + 2 * day + 17_280;
        JSONObject r = new JSONObject(page.clock(off2, 100));
        assertEquals(2 * day, r.getLong("age"));
        assertEquals(day, r.getLong("need"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(day));
        MainActivityTest.start();
        MwqStore again = (MwqStore) shadowOf(MwqStore.webView.get()).getJavascriptInterface("MwqStore");
        r = new JSONObject(again.clockNow());
        assertEquals(3 * day, r.getLong("age"), 1000);
        assertEquals(off2 + day + 8640, r.getLong("off"), 3000);
    }
}
