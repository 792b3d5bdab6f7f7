/*
 * Shows a full-screen prayer-call screen that can appear over the lock screen and wake the
 * display, built entirely in code from the intent's "title" and "body" extras. The STOP disc, its
 * label, Back and the open-app link each send the STOP action to AdhanService and then finish the
 * activity. A static weak reference to the shown instance lets close() finish it from outside, and
 * onDestroy clears that reference.
 */
package app.prinobex.mosque;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Full-screen adhan screen shown over the lockscreen: dark gradient, the mosque mark,
 * the title/body, a big red STOP disc and an "open app" link. The STOP disc, its label,
 * Back and "open app" all stop the adhan.
 */
public final class AdhanCall extends Activity {

    /** The adhan screen currently shown, so the service can close it on stop. */
    static WeakReference<AdhanCall> cur;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before anything else so close() can reach this instance; the weak reference does not
        // keep a destroyed activity alive.
        cur = new WeakReference<>(this);
        // From API 27 the activity methods are used, but the window flags below are added on every
        // version as well.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        build(getIntent());
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Storing the new intent makes later getIntent() calls see its extras; build then replaces
        // the whole content view with a fresh layout.
        setIntent(i);
        build(i);
    }

    /**
     * Converts dp to whole pixels by truncation; at density 2.0, dp(24) gives 48.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void build(Intent i) {
        String title = i.getStringExtra("title"), body = i.getStringExtra("body");
        // Missing extras fall back to a default title and an empty body, so the views never
        // receive null.
        if (title == null) title = "حان وقت الصلاة";
        if (body == null) body = "";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Forces right-to-left layout regardless of the device locale.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF0B2A24, 0xFF12403A, 0xFF071A16}));
        root.setPadding(dp(24), dp(70), dp(24), dp(60));
        setContentView(root);

        TextView icon = new TextView(this);
        icon.setText("\ud83d\udd4c");
        icon.setTextSize(64);
        icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        TextView h = new TextView(this);
        h.setText(title);
        h.setTextColor(0xFFE0B64A);
        h.setTextSize(30);
        h.setGravity(Gravity.CENTER);
        h.setTypeface(null, Typeface.BOLD);
        h.setPadding(0, dp(18), 0, dp(8));
        root.addView(h);

        TextView sub = new TextView(this);
        sub.setText(body);
        sub.setTextColor(0xFFDDE8E4);
        sub.setTextSize(18);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub);

        // spacer pushes STOP down to the bottom
        View sp = new View(this);
        // Zero height with weight 1 lets this view take all leftover vertical space, which pushes
        // the later views to the bottom.
        root.addView(sp, new LinearLayout.LayoutParams(1, 0, 1));

        // STOP disc
        TextView stop = new TextView(this);
        stop.setText("✕");
        stop.setTextColor(0xFFFFFFFF);
        stop.setTextSize(38);
        stop.setGravity(Gravity.CENTER);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0xFFE53935);
        stop.setBackground(disc);
        // Equal width and height make the oval background a circle.
        root.addView(stop, new LinearLayout.LayoutParams(dp(92), dp(92)));

        TextView stopLabel = new TextView(this);
        stopLabel.setText("إيقاف الأذان");
        stopLabel.setTextColor(0xFFFFFFFF);
        stopLabel.setTextSize(18);
        stopLabel.setGravity(Gravity.CENTER);
        stopLabel.setPadding(0, dp(12), 0, dp(28));
        root.addView(stopLabel);

        TextView open = new TextView(this);
        open.setText("فتح التطبيق");
        open.setTextColor(0xFFB0C4BC);
        open.setTextSize(15);
        open.setGravity(Gravity.CENTER);
        open.setPadding(dp(20), dp(10), dp(20), dp(10));
        root.addView(open);

        // One listener serves both the disc and its label, so either one stops the adhan and
        // closes the screen.
        View.OnClickListener stopClick = new View.OnClickListener() {
            @Override public void onClick(View v) { stopAdhan(); finish(); }
        };
        stop.setOnClickListener(stopClick);
        stopLabel.setOnClickListener(stopClick);
        open.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                stopAdhan();
                // A failure to open MainActivity is ignored, so finish() still runs after the stop
                // request.
                try { startActivity(new Intent(AdhanCall.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); } catch (Exception e) {}
                finish();
            }
        });
    }

    private void stopAdhan() {
        // The stop request goes through startService with the STOP action; any exception is
        // swallowed so callers can still finish.
        try { startService(new Intent(this, AdhanService.class).setAction(AdhanService.STOP)); }
        catch (Exception e) {}
    }

    @Override public void onBackPressed() { stopAdhan(); finish(); }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points to this instance, because a newer AdhanCall may
        // already have replaced it.
        if (cur != null && cur.get() == this) cur = null;
        super.onDestroy();
    }

    /** Close the adhan screen if open (no-op if the activity is gone). */
    static void close() {
        try {
            // get() returns null once the activity has been collected, which makes close() do
            // nothing.
            AdhanCall a = cur != null ? cur.get() : null;
            if (a != null) a.finish();
        } catch (Exception e) {}
    }
}
