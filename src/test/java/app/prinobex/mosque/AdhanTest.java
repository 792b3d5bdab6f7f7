package app.prinobex.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The adhan (job 7): the alarm starts AdhanService, which shows its notification and AdhanCall
 *  and plays the sound until one of the stops ends it all. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    final Application app = RuntimeEnvironment.getApplication();
    ShadowMediaPlayer sound;
    ServiceController<AdhanService> svc;
    AdhanCall call;

    @Before public void players() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mp, s) -> sound = s);
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
    }

    @After public void quiet() { AdhanService.playing = false; }

    /** The prayer alarm rings with this play value; Android starts the service and its screen. */
    void ring(int play) {
        app.sendBroadcast(new Intent(Notif.ACT).setClass(app, NotifReceiver.class).putExtra("t", System.currentTimeMillis())
                .putExtra("title", "Maghrib").putExtra("body", "Doha").putExtra("play", play));
        shadowOf(Looper.getMainLooper()).idle();
        svc = Robolectric.buildService(AdhanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        call = screen == null ? null : Robolectric.buildActivity(AdhanCall.class, screen).setup().get();
    }

    static DataSource asset(Context c, String name) throws Exception {
        try (AssetFileDescriptor afd = c.getAssets().openFd(name)) { return DataSource.toDataSource("asset@" + afd.getStartOffset()); }
    }

    /** What AdhanCall sent to the service, handed on as Android would. */
    void deliverStop() {
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.STOP, stop.getAction());
        svc.withIntent(stop).startCommand(0, 2);
    }

    void assertAllStopped() {
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertTrue(call.isFinishing());
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(AdhanService.playing);
    }

    @Test public void adhanPlaysWithItsNotificationAndScreenUntilStop() throws Exception {
        ring(2);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("Maghrib", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notif.CH_PLAY, n.getChannelId());
        assertEquals(AdhanService.STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(AdhanService.STOP, shadowOf(n.deleteIntent).getSavedIntent().getAction());
        assertEquals("Doha", call.getIntent().getStringExtra("body"));
        assertEquals(asset(app, "adhan_short.m4a"), sound.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        svc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertAllStopped();
    }

    @Test public void eachPlayChoosesItsSound() throws Exception {
        ring(3);
        assertEquals(asset(app, "iqama_short.m4a"), sound.getDataSource());
        ring(1);
        assertEquals(asset(app, "adhan.m4a"), sound.getDataSource());
        File custom = new File(app.getFilesDir(), "adhan_audio");
        try (FileOutputStream o = new FileOutputStream(custom)) { o.write(new byte[]{ 1 }); }
        ring(1);
        assertEquals(DataSource.toDataSource(custom.getAbsolutePath()), sound.getDataSource());
    }

    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test public void theScreensStopEndsItAllAndAppliesADeferredSilentTime() {
        ring(1);
        Silent.fire(app, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        byText(call.getWindow().getDecorView(), "✕").performClick();
        deliverStop();
        assertAllStopped();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test public void backOnTheScreenStopsIt() {
        ring(1);
        call.onBackPressed();
        deliverStop();
        assertAllStopped();
    }

    @Test public void theSoundsEndStopsIt() throws Exception {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        ring(1);
        // The screen was off: it is lit, and stays lit a while after the lock is let go.
        Field held = AdhanService.class.getDeclaredField("wakeLock");
        held.setAccessible(true);
        PowerManager.WakeLock lock = (PowerManager.WakeLock) held.get(svc.get());
        Field flags = PowerManager.WakeLock.class.getDeclaredField("mFlags");
        flags.setAccessible(true);
        assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                flags.getInt(lock) & (PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertAllStopped();
        assertFalse(lock.isHeld());
    }
}
