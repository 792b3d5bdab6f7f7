package app.prinobex.mosque;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

// Second home-screen widget: the current prayer name plus a Chronometer that counts down to
// its time, or up from it once it has passed. Content comes from the same stored "widget"
// payload as the first widget, and PrayerWidget.refresh() refreshes this one as well.

public final class PrayerWidget2 extends AppWidgetProvider {

    static final String ACT = "app.prinobex.mosque.WIDGET2_TICK";
    static final long AFTER = 30L * 60 * 1000; // 30 minutes

    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { refresh(c); }
    @Override public void onEnabled(Context c) { refresh(c); }

    @Override public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if (i != null && ACT.equals(i.getAction())) refresh(c);
    }

    static int id(Context c, String s) { return c.getResources().getIdentifier(s, "id", c.getPackageName()); }

    static void refresh(Context c) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(c, PrayerWidget2.class));
            if (ids == null || ids.length == 0) return;

            int lay = c.getResources().getIdentifier("mwq_widget2", "layout", c.getPackageName());
            RemoteViews rv = new RemoteViews(c.getPackageName(), lay);
            long now = System.currentTimeMillis();
            long reschedule = now + 3600_000L;
            WStyle ws = WStyle.get(c, now);

            String json = c.getSharedPreferences("notif", Context.MODE_PRIVATE).getString("widget", null);
            int chronoId = id(c, "mwq2_ch");

            if (json != null) {
                JSONObject w = new JSONObject(json);
                JSONArray names = w.getJSONArray("names");
                JSONArray days = w.getJSONArray("days");

                rv.setTextViewText(id(c, "mwq2_city"), w.optString("city", ""));

                // Shown prayer = the first slot (slot 1 excluded) whose time plus its window
                // has not yet passed, searching from the first stored day onward.
                String prayer = null; long next = 0; long win = AFTER;
                // Stops at the first day with a live slot; if every stored slot and its window has
                // passed, prayer stays null.
                for (int fd = 0; fd < days.length() && prayer == null; fd++) {
                    JSONObject day = days.getJSONObject(fd);
                    JSONArray tt = day.getJSONArray("t");
                    for (int i = 0; i < 6; i++) {
                        if (i == 1) continue; // slot 1 is never shown
                        next = tt.getLong(i);
                        // e.g. a slot at 12:30 with a 1 h window stays shown until 13:30; slots 0
                        // and 4 switch after 30 min.
                        win = (i == 0 || i == 4) ? AFTER : 60L * 60 * 1000; // slots 0 and 4: 30 min, others 1 h
                        if (now < next + win) {
                            prayer = names.getString(i);
                            // Slot 2 is relabelled only when that day's "fri" flag is true.
                            if (i == 2 && day.optBoolean("fri")) prayer = "الجمعة";
                            break;
                        }
                    }
                }
                if (prayer == null) {
                    rv.setTextViewText(id(c, "mwq2_name"), "افتح التطبيق");
                    rv.setChronometer(chronoId, SystemClock.elapsedRealtime(), "", false);
                } else {
                    rv.setTextViewText(id(c, "mwq2_name"), prayer);
                    long eb = SystemClock.elapsedRealtime();
                    // After the break, next and win still hold the chosen slot's time and window.
                    if (now >= next) { // time has passed: count UP from it
                        // The direction is set explicitly because the view may still hold a
                        // count-down setting from an earlier refresh.
                        if (Build.VERSION.SDK_INT >= 24) rv.setChronometerCountDown(chronoId, false);
                        // Chronometer bases run on elapsedRealtime, so wall-clock offsets are
                        // mapped onto it, e.g. 10 min after the slot the base is eb − 600000 and
                        // it shows "+ 10:00".
                        rv.setChronometer(chronoId, eb - (now - next), "+ %s", true);
                        // Half a second after the window ends the search above moves on to the
                        // following slot.
                        reschedule = next + win;   // end of the window → switch to the next prayer
                    } else {               // counting DOWN to the prayer
                        if (Build.VERSION.SDK_INT >= 24) {
                            rv.setChronometerCountDown(chronoId, true);
                            // U+2212 minus sign before the remaining time.
                            rv.setChronometer(chronoId, eb + (next - now), "\u2212 %s", true);
                        } else rv.setChronometer(chronoId, eb + (next - now), "%s", true);
                        reschedule = next;
                    }
                    // a prayer whose time has passed uses the accent colour
                    int nameCol = (now >= next) ? ws.ac : ws.fg;
                    rv.setTextColor(id(c, "mwq2_name"), nameCol);
                    rv.setTextColor(chronoId, nameCol);
                }
                // When "dn" is set, also wake at today's slot 1 and slot 4 times if they come sooner.
                if (WStyle.sp(c).getBoolean("dn", false)) {
                    JSONObject td = WStyle.today(w, now);
                    if (td != null) {
                        for (int ix : new int[]{1, 4}) {
                            long x = td.getJSONArray("t").getLong(ix);
                            // Only future times that come sooner than the current target are
                            // taken.
                            if (x > now && x < reschedule) reschedule = x;
                        }
                    }
                }
            } else {
                rv.setTextViewText(id(c, "mwq2_name"), "افتح التطبيق");
                rv.setChronometer(chronoId, SystemClock.elapsedRealtime(), "", false);
            }

            rv.setTextColor(id(c, "mwq2_city"), ws.sub);
            rv.setTextColor(id(c, "mwq2_opt"), ws.sub); // options button tints with the label tone
            rv.setInt(id(c, "mwq2_bg"), "setColorFilter", ws.bg);
            rv.setInt(id(c, "mwq2_bg"), "setImageAlpha", ws.alpha);
            rv.setOnClickPendingIntent(id(c, "mwq2_root"), Notif.openApp(c));
            rv.setOnClickPendingIntent(id(c, "mwq2_opt"), // options button → WidgetOptions activity
                    PendingIntent.getActivity(c, 7,
                            new Intent(c, WidgetOptions.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mgr.updateAppWidget(ids, rv);

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Request code 6 keeps this alarm apart from the other widget's code 5; the same
            // intent replaces any earlier one.
            PendingIntent pi = PendingIntent.getBroadcast(c, 6,
                    new Intent(c, PrayerWidget2.class).setAction(ACT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 500 ms past the target so the slot counts as passed on wake, and never under 5 s
            // away.
            long when = Math.max(reschedule + 500, now + 5_000L);
            // Without exact-alarm permission the inexact alarm may delay the switch to the next
            // prayer.
            if (Build.VERSION.SDK_INT >= 19 && Notif.canExact(c)) am.setExact(AlarmManager.RTC, when, pi); // exact → timely name change
            else am.set(AlarmManager.RTC, when, pi);
        } catch (Exception ignore) {}
    }
}
