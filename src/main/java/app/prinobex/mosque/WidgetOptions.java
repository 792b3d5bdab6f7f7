/*
 * Builds a widget style settings screen in code, with no layout file, and loads and stores its
 * choices in the same preferences that WStyle.get reads. It offers a day/night switch, background
 * and text color choices and a transparency level. Each radio button's id is 1000 plus its option
 * index, so the save handler subtracts 1000 to get back the stored index. Saving writes every
 * choice, calls refresh on both widget classes and closes the screen, while the close button
 * closes without writing anything.
 */
package app.prinobex.mosque;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** Simple in-app options dialog: auto day/night or pick background/text color. */
public final class WidgetOptions extends Activity {

    /**
     * Converts density-independent pixels to real pixels for this display; the int cast drops any
     * fraction, so 22 at a density of 1.5 gives 33.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private TextView title(String text, float size) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFF111111);
        t.setTextSize(size);
        t.setPadding(0, dp(22), 0, dp(8));
        t.setGravity(Gravity.RIGHT);
        return t;
    }

    /**
     * The caller must pass a checked value from 0 to options.length - 1 so that it matches one of
     * the ids 1000 + i given to the buttons.
     */
    private RadioGroup group(String[] options, int checked) {
        RadioGroup g = new RadioGroup(this);
        g.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < options.length; i++) {
            RadioButton b = new RadioButton(this);
            b.setId(1000 + i);
            b.setText(options[i]);
            b.setTextColor(0xFF555555);
            b.setTextSize(17);
            b.setPadding(dp(8), dp(8), dp(8), dp(8));
            b.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            g.addView(b);
        }
        g.check(1000 + checked);
        return g;
    }

    /**
     * These are kept as fields because the save listener reads their state after onCreate has
     * returned.
     */
    private RadioGroup backgroundGroup, foregroundGroup, transparencyGroup;
    private Switch daySwitch;

    // Transparency steps in percent: 100 = fully see-through, 0 = solid.
    private static final int[] TR = {0, 20, 40, 60, 80, 100};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults here are the same as in WStyle.get (dn false, bg 0, fg 1, tr 20), so the screen
        // shows the style the widgets already use.
        SharedPreferences p = WStyle.sp(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFFFFFFF);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(22), dp(18), dp(22), dp(30));
        scroll.addView(root);

        // Top bar: save, spacer, close X
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView save = new TextView(this);
        save.setText("حفظ");
        save.setTextColor(0xFF2A9FD6);
        save.setTextSize(18);
        save.setPadding(dp(4), dp(8), dp(4), dp(8));
        View spacer = new View(this);
        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(0xFF111111);
        close.setTextSize(24);
        close.setPadding(dp(8), dp(4), dp(8), dp(4));
        topBar.addView(save);
        // The zero-width spacer with weight 1 takes the free width, which pushes save and close to
        // opposite ends of the bar.
        topBar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        topBar.addView(close);
        root.addView(topBar);

        // Auto day/night
        LinearLayout dayRow = new LinearLayout(this);
        dayRow.setOrientation(LinearLayout.HORIZONTAL);
        dayRow.setGravity(Gravity.CENTER_VERTICAL);
        dayRow.setPadding(0, dp(24), 0, 0);
        TextView dayLabel = new TextView(this);
        dayLabel.setText("نظام الصباح والمساء");
        dayLabel.setTextColor(0xFF111111);
        dayLabel.setTextSize(22);
        daySwitch = new Switch(this);
        daySwitch.setChecked(p.getBoolean("dn", false));
        // The label takes the remaining width with weight 1, so the switch sits at the row's edge.
        dayRow.addView(dayLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        dayRow.addView(daySwitch);
        root.addView(dayRow);
        TextView hint = new TextView(this);
        hint.setText("خلفية بيضاء ونص أسود نهاراً، وخلفية سوداء ونص أبيض ليلاً");
        hint.setTextColor(0xFF888888);
        hint.setTextSize(13);
        root.addView(hint);

        // Black/white style
        root.addView(title("لون الخلفية", 19));
        backgroundGroup = group(new String[]{"أسود", "أبيض"}, p.getInt("bg", 0));
        root.addView(backgroundGroup);
        root.addView(title("لون النص", 19));
        // Any stored fg other than 1 selects the first button, because WStyle likewise treats only
        // 1 as white text.
        foregroundGroup = group(new String[]{"أسود", "أبيض"}, p.getInt("fg", 1) == 1 ? 1 : 0);
        root.addView(foregroundGroup);

        // Transparency level
        root.addView(title("مستوى الشفافية", 19));
        // If the stored tr is not one of the TR steps, the 20% button stays selected; a stored 40
        // instead selects index 2.
        int trSel = 1; // default 20%
        String[] trLabels = new String[TR.length];
        for (int i = 0; i < TR.length; i++) {
            trLabels[i] = TR[i] + "%";
            if (TR[i] == p.getInt("tr", 20)) trSel = i;
        }
        transparencyGroup = group(trLabels, trSel);
        root.addView(transparencyGroup);

        // Day/night mode overrides the color choices, so both color groups are greyed out while it is on.
        CompoundButton.OnCheckedChangeListener modeLink = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean day) {
                backgroundGroup.setAlpha(day ? 0.4f : 1f);
                foregroundGroup.setAlpha(day ? 0.4f : 1f);
            }
        };
        daySwitch.setOnCheckedChangeListener(modeLink);
        // Setting a listener does not fire it for the switch's current state, so it is called once
        // here to grey the groups when the mode is already on.
        modeLink.onCheckedChanged(daySwitch, daySwitch.isChecked());

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no button is checked, the id is -1 and max clamps the index to 0; a checked
                // id of 1003 gives TR[3], which is 60.
                int tr = TR[Math.max(0, transparencyGroup.getCheckedRadioButtonId() - 1000)];
                // commit writes synchronously, so the new values are stored before the refresh
                // calls below run.
                WStyle.sp(WidgetOptions.this).edit()
                        .putBoolean("dn", daySwitch.isChecked())
                        .putInt("bg", backgroundGroup.getCheckedRadioButtonId() - 1000)
                        .putInt("fg", foregroundGroup.getCheckedRadioButtonId() - 1000)
                        .putInt("tr", tr)
                        .commit();
                PrayerWidget.refresh(WidgetOptions.this);
                PrayerWidget2.refresh(WidgetOptions.this);
                finish();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing, so any changes made on the screen are discarded.
                finish();
            }
        });

        setContentView(scroll);
    }
}
