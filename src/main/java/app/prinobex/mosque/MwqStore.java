package app.prinobex.mosque;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/** The page's bridge (window.MwqStore): each call hands on to the native part that does the job. */
public final class MwqStore {
    /** The page's WebView, weak so it never keeps the activity alive. */
    static WeakReference<WebView> webView;

    private final Activity a;

    MwqStore(Activity a) { this.a = a; }

    /** Marks this app's row for Settings to highlight in the list it opens; returns the same intent. */
    static Intent hl(Intent i, String pkg) {
        Bundle b = new Bundle();
        b.putString(":settings:fragment_args_key", pkg);
        return i.putExtra(":settings:fragment_args_key", pkg).putExtra(":settings:show_fragment_args", b);
    }

    /** The prayer alarms, [[time, title, body, play], ...]. */
    @JavascriptInterface public void alarms(String json) {
        Notif.sp(a).edit().putString("alarms", json).commit();
        Notif.schedule(a);
    }

    @JavascriptInterface public void test(int secs, String title, String body, boolean play) {
        Notif.test(a, secs, title, body, play);
    }

    /** The silent times, [[start, end], ...]. */
    @JavascriptInterface public void silent(String json) {
        Silent.sp(a).edit().putString("list", json).commit();
        Silent.schedule(a);
    }

    /** The widgets' payload; refresh() refreshes both widgets. */
    @JavascriptInterface public void widget(String json) {
        Notif.sp(a).edit().putString("widget", json).commit();
        PrayerWidget.refresh(a);
    }

    @JavascriptInterface public String rot(int m) { Rot.actOri(a, m); return Rot.set(a, m); }

    @JavascriptInterface public String rotInfo() { return Rot.info(a); }

    @JavascriptInterface public void autostart(boolean on) { AutoStart.set(a, on); }

    @JavascriptInterface public String diag() { return Diag.get(a); }

    @JavascriptInterface public void diagClear() { Diag.clear(a); }

    @JavascriptInterface public boolean canExact() { return Notif.canExact(a); }

    @JavascriptInterface public boolean canFsi() { return Notif.canFsi(a); }

    @JavascriptInterface public boolean dndOk() { return Silent.dndOk(a); }

    @JavascriptInterface public void settings(String action) { openSettings(a, action); }

    /** Opens the Settings page named by action at this app's row, with this app highlighted. */
    static void openSettings(Activity a, String action) {
        String pkg = a.getPackageName();
        try {
            a.startActivity(hl(new Intent(action, Uri.parse("package:" + pkg)), pkg));
        } catch (Exception e) {
            // Falls back to the general settings list, without the package Uri.
            try { a.startActivity(hl(new Intent(action), pkg)); } catch (Exception e2) {}
        }
    }

    /** Writes the page's base64 file to cache/share/name, served by MwqFiles: an .apk goes to the
     *  installer, anything else is sent with ACTION_SEND. */
    @JavascriptInterface public void share(String name, String b64) {
        try {
            File dir = new File(a.getCacheDir(), "share");
            dir.mkdirs();
            write(new File(dir, name), b64);
            Uri u = Uri.parse("content://" + MwqFiles.AUTH + "/" + Uri.encode(name));
            String type = a.getContentResolver().getType(u);
            Intent i;
            if (name.endsWith(".apk")) {
                // BootReceiver relaunches the app after the update only with this fresh stamp.
                a.getSharedPreferences("cfg", Activity.MODE_PRIVATE).edit()
                        .putLong("upRelaunch", System.currentTimeMillis()).commit();
                i = new Intent(Intent.ACTION_VIEW).setDataAndType(u, type);
            } else {
                i = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, u);
            }
            a.startActivity(i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {}
    }

    /** The custom adhan that play 1 uses; an empty string removes it. */
    @JavascriptInterface public void adhanAudio(String b64) {
        File f = new File(a.getFilesDir(), "adhan_audio");
        try {
            if (b64 == null || b64.isEmpty()) f.delete();
            else write(f, b64);
        } catch (IOException ignored) {}
    }

    private static void write(File f, String b64) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(Base64.decode(b64, Base64.DEFAULT)); }
    }

    /** Records a measured clock offset (ms) and its precision in the state kept in "cfg"/"clock";
     *  returns {"off", "need", "age"}: TimeCalc.offset, need and anchorAge. */
    @JavascriptInterface public String clock(long off, long precision) { return clock(true, off, precision); }

    /** The same answer without a new measurement: the offset TimeCalc extrapolates from the state. */
    @JavascriptInterface public String clockNow() { return clock(false, 0, 0); }

    private String clock(boolean record, long off, long precision) {
        SharedPreferences p = a.getSharedPreferences("cfg", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis(), el = SystemClock.elapsedRealtime();
        long boot = Settings.Global.getInt(a.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        try {
            TimeCalc.St s = new TimeCalc.St();
            JSONObject o = new JSONObject(p.getString("clock", "{}"));
            // Every instance field of St is kept; reflection widens the stored numbers back.
            for (Field f : TimeCalc.St.class.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers()) && o.has(f.getName())) f.set(s, o.get(f.getName()));
            if (record) {
                TimeCalc.record(s, now, el, boot, off, precision);
                o = new JSONObject();
                for (Field f : TimeCalc.St.class.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers())) o.put(f.getName(), f.get(s));
                p.edit().putString("clock", o.toString()).commit();
            }
            return new JSONObject().put("off", TimeCalc.offset(s, now, el, boot)).put("need", TimeCalc.need(s))
                    .put("age", TimeCalc.anchorAge(s, now, el, boot)).toString();
        } catch (Exception e) { return "{}"; }
    }
}
