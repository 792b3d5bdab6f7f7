/*
 * Checks what Diag writes to its log, read back with Diag.get: process start, the activity shown,
 * hidden and closed, screen-off and clock-change broadcasts, a lost renderer and an uncaught
 * exception. Before each test the private static installed flag is cleared by reflection so Diag
 * installs again. The default uncaught-exception handler is also replaced with one that records
 * the throwable it receives, and the earlier handler is put back afterwards. Helpers split the log
 * into lines and compare the last message without its fixed prefix.
 */
package app.prinobex.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The diagnostic log (job 16) as Diag.install joins it to this process. */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler in place when the test object is built; restore puts it back so the runner's own
     * handling holds for later tests.
     */
    final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Written by the recording handler; crashIsRecordedWithARelaunch expects Diag to pass the same
     * exception on to it.
     */
    Throwable handedOn;

    @Before public void freshProcess() throws Exception {
        // Diag installs its recorders once per process; each test here is a new process.
        Field f = Diag.class.getDeclaredField("installed");
        f.setAccessible(true);
        f.set(null, false);
        // Set before any activity starts, so it is already the default when Diag installs; the
        // crash test depends on this order.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn = e);
    }

    @After public void restore() { Thread.setDefaultUncaughtExceptionHandler(before); }

    String[] log() { return Diag.get(app).split("\n"); }

    /**
     * Drops the first 16 characters, the prefix each line carries ahead of its message, so
     * messages can be compared exactly.
     */
    String last() { String[] l = log(); return l[l.length - 1].substring(16); }

    @Test public void recordsStartScreenTimeAndTheActivity() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(log()[0].contains("  start ram="));
        assertEquals("shown", last());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcast receivers run on the main looper; without idling, last() would still return
        // the previous entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("screen_off", last());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("time_set", last());
        c.pause();
        assertEquals("hidden", last());
        c.get().finish();
        c.stop().destroy();
        assertEquals("closed", last());
    }

    @Test public void lostRendererRebuildsMainActivity() {
        MainActivity a = MainActivityTest.start();
        WebView w = MwqStore.webView.get();
        // didCrash returning true is what makes the log entry read "(crash)".
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        assertTrue(shadowOf(w).getWebViewClient().onRenderProcessGone(w, crash));
        assertTrue(last().startsWith("display stopped (crash) ram="));
        assertTrue(shadowOf(w).wasDestroyCalled());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    @Test public void crashIsRecordedWithARelaunch() {
        MainActivityTest.start();
        RuntimeException boom = new RuntimeException("boom");
        // After start this is the handler Diag installed, not the one set in freshProcess.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertEquals("app error: java.lang.RuntimeException: boom", last());
        assertSame(boom, handedOn);
        Intent relaunch = shadowOf(BridgeTest.alarms(app).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test public void logKeepsTheNewestSixtyLines() {
        for (int i = 0; i < 70; i++) Diag.log(app, "line " + i);
        String[] l = log();
        assertEquals(60, l.length);
        assertTrue(l[0].endsWith("line 10"));
        assertTrue(l[59].endsWith("line 69"));
    }
}
