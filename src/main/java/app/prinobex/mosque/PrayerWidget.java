/*
 * Renders the list widget from the JSON string stored under "widget" in the "notif" preferences.
 * It finds today's entry in "days" by matching its "d" field to the local date, fills six name and
 * time rows, and tints the first upcoming slot with the accent colour from WStyle. Each refresh
 * first refreshes PrayerWidget2, then arms a one-shot RTC alarm carrying ACT, which returns
 * through onReceive and calls refresh again. Any exception, including a malformed payload, is
 * swallowed before the update and the alarm, so the widget stays as last drawn and no further tick
 * is armed.
 */
package app.prinobex.mosque;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Home-screen widget listing today's six times from the stored "widget" payload. The next
// time is highlighted with the accent colour, and the widget schedules its own refresh at
// that time or just after midnight, whichever comes first.

public final class PrayerWidget extends AppWidgetProvider {

    /**
     * The alarm intent carries this action so onReceive can tell the widget's own ticks from the
     * system's widget broadcasts.
     */
    static final String ACT = "app.prinobex.mosque.WIDGET_TICK";

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { refresh(c); }
    @Override public void onEnabled(Context c) { refresh(c); }

    @Override public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if (i != null && ACT.equals(i.getAction())) refresh(c);
    }

    /**
     * Looks up a view id by its resource name at runtime. getIdentifier returns 0 when no such
     * name exists.
     */
    static int id(Context c, String s) { return c.getResources().getIdentifier(s, "id", c.getPackageName()); }

    static void refresh(Context c) {
        PrayerWidget2.refresh(c); // refresh the countdown widget too
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(c, PrayerWidget.class));
            // With no widget placed, this returns before the alarm is armed, so ticks stop until
            // onUpdate or onEnabled runs again.
            if (ids == null || ids.length == 0) return;
            int lay = c.getResources().getIdentifier("mwq_widget", "layout", c.getPackageName());
            RemoteViews rv = new RemoteViews(c.getPackageName(), lay);

            String json = c.getSharedPreferences("notif", Context.MODE_PRIVATE).getString("widget", null);
            long now = System.currentTimeMillis();
            // This one-hour fallback is kept when there is no payload or no stored day matches
            // today.
            long reschedule = now + 3600_000L;
            int bgc = 0xFF0B2A24; // background used while nothing is stored yet

            if (json != null) {
                JSONObject w = new JSONObject(json);
                WStyle ws = WStyle.get(c, now);
                bgc = ws.bg;

                JSONArray names = w.getJSONArray("names");
                JSONArray days = w.getJSONArray("days");
                // Locale.US keeps the formatted date in Western digits whatever the device locale.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
                int di = -1;
                for (int i = 0; i < days.length(); i++) if (today.equals(days.getJSONObject(i).getString("d"))) { di = i; break; }

                if (di >= 0) {
                    JSONObject day = days.getJSONObject(di);
                    JSONArray t = day.getJSONArray("t");
                    JSONArray s = day.getJSONArray("s"); // displayed time text per slot
                    JSONObject next = (di + 1 < days.length()) ? days.getJSONObject(di + 1) : null;

                    // index of the first upcoming time (today, else wrap to tomorrow's first slot)
                    int ni = -1;                                     // index into the 6 slots
                    // Each "t" entry is an epoch-millisecond time, and six slots are expected.
                    // Because the test is strict, a slot equal to now counts as passed. If every
                    // slot has passed, ni stays -1.
                    for (int k = 0; k < 6; k++) if (t.getLong(k) > now) { ni = k; break; }
                    long nt;
                    String[] lbl = new String[6];                   // time text shown per slot
                    for (int i = 0; i < 6; i++) lbl[i] = s.getString(i);
                    // When all of today's times are past, row 0 shows tomorrow's first time, is
                    // highlighted, and becomes the alarm target. Without a next day, row 0 is
                    // highlighted and the one-hour fallback stays.
                    if (ni < 0) {
                        if (next != null) {
                            lbl[0] = next.getJSONArray("s").getString(0); // tomorrow's first time
                            nt = next.getJSONArray("t").getLong(0);
                            ni = 0;
                        } else {
                            ni = 0;
                            nt = reschedule;
                        }
                    } else nt = t.getLong(ni);

                    rv.setTextViewText(id(c, "mwq_h"), w.optString("city", "") + "  ·  " + day.optString("lbl", ""));
                    for (int i = 0; i < 6; i++) {
                        rv.setTextViewText(id(c, "mwq_n" + i), names.getString(i));
                        rv.setTextViewText(id(c, "mwq_t" + i), lbl[i]);
                        // the next prayer uses the accent colour
                        rv.setTextColor(id(c, "mwq_n" + i), i == ni ? ws.ac : ws.sub);
                        rv.setTextColor(id(c, "mwq_t" + i), i == ni ? ws.ac : ws.fg);
                    }

                    // refresh at the next time, or shortly after midnight if that comes first
                    Calendar rc = Calendar.getInstance();
                    // For example, at 22:30 with the next time at 04:10, midnight plus 5 seconds
                    // is earlier and wins, so the widget switches to the new day's entry.
                    rc.add(Calendar.DATE, 1);
                    rc.set(Calendar.HOUR_OF_DAY, 0); rc.set(Calendar.MINUTE, 0); rc.set(Calendar.SECOND, 5);
                    reschedule = nt;
                    if (rc.getTimeInMillis() < reschedule) reschedule = rc.getTimeInMillis();
                } else {
                    rv.setTextViewText(id(c, "mwq_h"), "افتح التطبيق لتحديث المواقيت");
                }
                rv.setTextColor(id(c, "mwq_h"), ws.sub);
            } else {
                rv.setTextViewText(id(c, "mwq_h"), "افتح التطبيق مرة لعرض المواقيت");
            }

            rv.setInt(id(c, "mwq_bg"), "setColorFilter", bgc);
            rv.setInt(id(c, "mwq_bg"), "setImageAlpha", WStyle.get(c, now).alpha);
            rv.setOnClickPendingIntent(id(c, "mwq_root"), Notif.openApp(c));
            mgr.updateAppWidget(ids, rv);

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(c, 5,
                    new Intent(c, PrayerWidget.class).setAction(ACT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The extra second puts the tick just past the slot time, so the strict comparison
            // moves the highlight on. The one-minute floor stops a past or imminent target from
            // firing at once again. The fixed request code 5 with FLAG_UPDATE_CURRENT replaces the
            // earlier alarm instead of adding another.
            am.set(AlarmManager.RTC, Math.max(reschedule + 1000L, now + 60_000L), pi);
        } catch (Exception ignore) {}
    }
}
