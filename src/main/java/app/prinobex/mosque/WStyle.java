package app.prinobex.mosque;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** User-selectable widget style: day/night mode OR background/text color, plus transparency. */
final class WStyle {

    int bg, fg, sub, ac;
    int alpha;

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("wopt", Context.MODE_PRIVATE);
    }

    /** Resolves the style. In day/night mode the colors follow the time of day; otherwise the stored colors apply. */
    static WStyle get(Context c, long now) {
        SharedPreferences p = sp(c);
        // A stored 0 means a black background, and 0 is also the default.
        boolean blackBg = p.getInt("bg", 0) == 0;       // background: 0=Black,1=White
        // A stored 1 means white text, and 1 is also the default. In day/night mode this value is
        // overwritten below.
        boolean whiteText = p.getInt("fg", 1) == 1;     // text: 0=Black,1=White
        boolean dark;
        if (p.getBoolean("dn", false)) {                // day/night mode
            boolean day = isDay(c, now);
            dark = !day;                                // night = dark background
            whiteText = !day;                           // day = black text, night = white text
        } else {                                        // black/white mode
            dark = blackBg;
        }

        WStyle s = new WStyle();
        s.bg = dark ? 0xFF000000 : 0xFFFFFFFF;
        int tr = p.getInt("tr", 20);                    // transparency %, default 20
        // The integer product comes first. For example, tr=20 gives 80*255=20400, and /100f gives
        // 204. tr=0 gives 255 (solid) and tr=100 gives 0.
        s.alpha = Math.round((100 - tr) * 255 / 100f);

        s.fg = whiteText ? 0xFFFFFFFF : 0xFF111111;     // primary text
        s.sub = whiteText ? 0xCCFFFFFF : 0xB0111111;    // secondary text
        s.ac = whiteText ? 0xFFF2C14E : 0xFF9A6B12;     // accent
        return s;
    }

    /** True between the second and fifth of today's stored times; without data, between 6:00 and 18:00. */
    static boolean isDay(Context c, long now) {
        try {
            JSONObject widget = new JSONObject(c.getSharedPreferences("notif", Context.MODE_PRIVATE)
                    .getString("widget", "{}"));
            JSONObject day = today(widget, now);
            if (day != null) {
                JSONArray t = day.getJSONArray("t");
                // Compares now against the entry's second and fifth values, so those must be epoch
                // milliseconds like now. A missing or short array throws and falls through to the
                // hour check.
                return now >= t.getLong(1) && now < t.getLong(4);
            }
        } catch (Exception ignored) {
        }
        // Only reached when no entry exists for today or the stored JSON fails to parse.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h >= 6 && h < 18;  // fallback
    }

    /** The widget-day entry whose local date matches now. */
    static JSONObject today(JSONObject widget, long now) {
        try {
            // Formatted in the device time zone. Locale.US keeps ASCII digits so the text matches
            // the stored "d" strings.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
            JSONArray days = widget.getJSONArray("days");
            for (int i = 0; i < days.length(); i++) {
                if (today.equals(days.getJSONObject(i).getString("d"))) return days.getJSONObject(i);
            }
        } catch (Exception ignored) {
        }
        // Null when "days" is missing, malformed, or has no entry for today.
        return null;
    }
}
