package app.prinobex.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Rotation lock kept by RotService (job 14) and what BootReceiver does after a boot or an update
 *  (14, 15). */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void landscapeSaved() {
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("cfg", 0).edit().putInt("rotDev", 2).putBoolean("natLand", false).commit();
    }

    int userRotation() { return Settings.System.getInt(app.getContentResolver(), "user_rotation", -1); }

    @Test public void rotServiceKeepsTheSavedMode() {
        ServiceController<RotService> s = Robolectric.buildService(RotService.class).create().startCommand(0, 1);
        assertEquals(71, shadowOf(s.get()).getLastForegroundNotificationId());
        assertEquals(1, userRotation()); // landscape on a natural-portrait screen
        Settings.System.putInt(app.getContentResolver(), "user_rotation", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, userRotation());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "accelerometer_rotation", 1));
    }

    @Test public void overlayIsAddedAgainAfterAFailedAdd() {
        final List<String> calls = new ArrayList<>();
        final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Context failsOnce = new ContextWrapper(app) {
            @Override public Object getSystemService(String name) {
                if (!WINDOW_SERVICE.equals(name)) return super.getSystemService(name);
                return Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{WindowManager.class}, (p, m, args) -> {
                    calls.add(m.getName());
                    if (calls.equals(List.of("addView"))) throw new WindowManager.BadTokenException();
                    return m.invoke(wm, args);
                });
            }
        };
        Rot.applyMain(app, 0);
        Rot.applyMain(failsOnce, 2);
        Rot.applyMain(failsOnce, 1);
        assertEquals(List.of("addView", "addView"), calls);
        Rot.applyMain(app, 0);
    }

    String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void bootRestartsRotationAndRelaunchesWithAutostart() {
        app.getSharedPreferences("cfg", 0).edit().putBoolean("auto", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RotService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), started());
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test public void bootWithoutAutostartStaysClosed() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(started());
    }

    @Test public void updateRelaunchesOnlyWithAFreshStamp() {
        long now = System.currentTimeMillis();
        app.getSharedPreferences("cfg", 0).edit().putLong("upRelaunch", now - 2 * 3_600_000L).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started());
        app.getSharedPreferences("cfg", 0).edit().putLong("upRelaunch", now - 600_000L).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), started());
        assertFalse(app.getSharedPreferences("cfg", 0).contains("upRelaunch"));
    }
}
