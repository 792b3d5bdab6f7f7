/*
 * Tests the two home-screen widgets and their options screen. Each test writes a JSON payload to
 * Notif's preferences under "widget" and creates a widget through the shadow AppWidgetManager. It
 * then reads the views the provider produced, looking up ids by resource name. WidgetOptions saves
 * to WStyle's preferences, and the saved style must reach widgets already placed. All times come
 * from one now value per test, so dates and slot times agree.
 */
package app.prinobex.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The times widget (job 11), the countdown widget (12) and their options (13), placed on a home
 *  screen as AppWidgetManager hosts them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * One hour in milliseconds.
     */
    static final long H = 3_600_000L;
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager m = AppWidgetManager.getInstance(app);
    /**
     * Taken once per test so the payload and the widget's own clock reading start from the same
     * instant.
     */
    final long now = System.currentTimeMillis();

    /** The page's payload: today's six times from first on, an hour apart, and tomorrow's a day later. */
    static String payload(long now, long first, boolean fri) {
        StringBuilder days = new StringBuilder();
        for (int d = 0; d < 2; d++) {
            StringBuilder t = new StringBuilder(), s = new StringBuilder();
            for (int k = 0; k < 6; k++) {
                t.append(k > 0 ? "," : "").append(first + d * 24 * H + k * H);
                s.append(k > 0 ? ",\"" : "\"").append(d).append("-").append(k).append("\"");
            }
            days.append(d > 0 ? "," : "").append("{\"d\":\"")
                    .append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now + d * 24 * H)))
                    .append("\",\"lbl\":\"day").append(d).append("\",\"t\":[").append(t).append("],\"s\":[").append(s)
                    .append("],\"fri\":").append(fri).append("}");
        }
        return "{\"city\":\"Doha\",\"names\":[\"n0\",\"n1\",\"n2\",\"n3\",\"n4\",\"n5\"],\"days\":[" + days + "]}";
    }

    void store(long first, boolean fri) {
        Notif.sp(app).edit().putString("widget", payload(now, first, fri)).commit();
    }

    View place(Class<? extends android.appwidget.AppWidgetProvider> p, String layout) {
        // createWidget inflates the layout found by name and getViewFor returns the views the
        // provider set up.
        return shadowOf(m).getViewFor(shadowOf(m).createWidget(p, BridgeTest.layout(app, layout)));
    }

    static TextView view(View root, String id) {
        return root.findViewById(PrayerWidget.id(root.getContext(), id));
    }

    /**
     * first = now − 90 min puts slots 0 and 1 at −90 and −30 min and slot 2 at +30 min. Slot 2 is
     * next, so only t2 takes the accent colour and t3 keeps the other one.
     */
    @Test public void timesWidgetShowsTodayWithTheNextInTheAccent() {
        store(now - 90 * 60_000L, false);
        View w = place(PrayerWidget.class, "mwq_widget");
        assertEquals("Doha  ·  day0", view(w, "mwq_h").getText().toString());
        for (int k = 0; k < 6; k++) {
            assertEquals("n" + k, view(w, "mwq_n" + k).getText().toString());
            assertEquals("0-" + k, view(w, "mwq_t" + k).getText().toString());
        }
        assertEquals(0xFFF2C14E, view(w, "mwq_t2").getCurrentTextColor());
        assertEquals(0xFFFFFFFF, view(w, "mwq_t3").getCurrentTextColor());
    }

    /**
     * first = now − 7 h puts today's last slot two hours back. Slot 0 then shows tomorrow's "1-0"
     * in the accent colour, while slot 1 still shows today's "0-1".
     */
    @Test public void timesWidgetAfterTheLastTimeShowsTomorrowsFirst() {
        store(now - 7 * H, false);
        View w = place(PrayerWidget.class, "mwq_widget");
        assertEquals("1-0", view(w, "mwq_t0").getText().toString());
        assertEquals(0xFFF2C14E, view(w, "mwq_t0").getCurrentTextColor());
        assertEquals("0-1", view(w, "mwq_t1").getText().toString());
    }

    @Test public void timesWidgetWithoutPayloadShowsItsHint() {
        // Nothing is stored, so the header shows the hint text instead of a city.
        View w = place(PrayerWidget.class, "mwq_widget");
        assertEquals("افتح التطبيق مرة لعرض المواقيت", view(w, "mwq_h").getText().toString());
    }

    @Test public void countdownWidgetCountsUpFromFridaysPrayer() {
        // Slot 0 passed 90 min ago (30 min window), slot 1 is never shown, slot 2 passed 10 min ago.
        store(now - 130 * 60_000L, true);
        View w = place(PrayerWidget2.class, "mwq_widget2");
        assertEquals("الجمعة", view(w, "mwq2_name").getText().toString());
        Chronometer ch = (Chronometer) view(w, "mwq2_ch");
        assertFalse(ch.isCountDown());
        assertEquals(SystemClock.elapsedRealtime() - 10 * 60_000L, ch.getBase(), 2000);
    }

    @Test public void countdownWidgetCountsDownToTheNext() {
        // Slot 0 is one hour ahead, so the chronometer counts down to a base one hour past
        // elapsedRealtime.
        store(now + H, false);
        View w = place(PrayerWidget2.class, "mwq_widget2");
        assertEquals("n0", view(w, "mwq2_name").getText().toString());
        Chronometer ch = (Chronometer) view(w, "mwq2_ch");
        assertTrue(ch.isCountDown());
        assertEquals(SystemClock.elapsedRealtime() + H, ch.getBase(), 2000);
        // The options control launches WidgetOptions as a new activity.
        view(w, "mwq2_opt").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetOptions.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Walks the view tree depth-first and collects every view of class c into out, in tree order.
     */
    static <T extends View> java.util.List<T> all(View v, Class<T> c, java.util.List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    @Test public void optionsAreSavedAndRestyleBothWidgets() {
        store(now, false);
        View w1 = place(PrayerWidget.class, "mwq_widget");
        View w2 = place(PrayerWidget2.class, "mwq_widget2");
        WidgetOptions o = Robolectric.setupActivity(WidgetOptions.class);
        View root = o.getWindow().getDecorView();
        java.util.List<RadioGroup> g = all(root, RadioGroup.class, new java.util.ArrayList<>());
        g.get(0).check(1001);          // white background
        g.get(1).check(1000);          // black text
        g.get(2).check(1000 + 3);      // 60 %
        assertFalse(all(root, Switch.class, new java.util.ArrayList<>()).get(0).isChecked());
        AdhanTest.byText(root, "حفظ").performClick();
        // The getInt defaults differ from the expected values, so each assertion proves the value
        // was written.
        assertEquals(1, WStyle.sp(app).getInt("bg", 0));
        assertEquals(0, WStyle.sp(app).getInt("fg", 1));
        assertEquals(60, WStyle.sp(app).getInt("tr", 20));
        assertTrue(o.isFinishing());
        // Both widgets placed before saving take the new text colour, so saving restyles existing
        // widgets.
        assertEquals(0xB0111111, view(w1, "mwq_h").getCurrentTextColor());
        assertEquals(0xB0111111, view(w2, "mwq2_city").getCurrentTextColor());
    }

    @Test public void optionsCloseWithoutSaving() {
        WidgetOptions o = Robolectric.setupActivity(WidgetOptions.class);
        AdhanTest.byText(o.getWindow().getDecorView(), "✕").performClick();
        assertTrue(o.isFinishing());
        // Closing with ✕ leaves WStyle's preferences with no keys at all.
        assertTrue(WStyle.sp(app).getAll().isEmpty());
    }
}
