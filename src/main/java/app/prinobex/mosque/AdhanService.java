package app.prinobex.mosque;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;

/**
 * Plays the adhan as a foreground media service and shows a persistent notification plus
 * the full-screen {@link AdhanCall} screen. The adhan stops on its STOP button, the STOP
 * action of the notification, dismissing the notification, playback end or error, or a
 * screen off/on after the first seconds of playback.
 */
public final class AdhanService extends Service {
    /**
     * The same action is used by the notification's STOP button, its delete intent and AdhanCall.
     */
    static final String STOP = "app.prinobex.mosque.ADHAN_STOP";
    /**
     * Set only after start() succeeds and cleared in finishPlay, so Silent.afterAdhan runs at most
     * once per playback.
     */
    static volatile boolean playing = false;

    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver screenReceiver;
    private boolean woke;
    private long startedAt;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A STOP intent tears everything down before any notification or player is created. A null
        // intent plays the default sound with the default texts.
        if (i != null && STOP.equals(i.getAction())) { stopAll(); return START_NOT_STICKY; }
        String title = i != null ? i.getStringExtra("title") : null;
        String body  = i != null ? i.getStringExtra("body")  : null;
        if (title == null) title = "حان وقت الصلاة";
        if (body  == null) body  = "";
        // snd 1 (the default) means the downloaded custom file if one exists, else the full adhan
        // asset.
        int snd = i != null ? i.getIntExtra("snd", 1) : 1;
        Notif.channels(this);

        // Persistent notification with STOP + open-app actions.
        PendingIntent stopPi = PendingIntent.getService(this, 4,
                new Intent(this, AdhanService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, Notif.CH_PLAY)
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle(title)
         .setContentText(body)
         .setContentIntent(Notif.openApp(this))
         .setDeleteIntent(stopPi)          // dismissing it stops the adhan
         .setOngoing(true)
         .addAction(android.R.drawable.ic_media_pause, "إيقاف الأذان", stopPi)
         .addAction(android.R.drawable.ic_menu_view, "فتح التطبيق", Notif.openApp(this));
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= 21)
            b.setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC);
        // the service plays the audio itself.
        Intent call = new Intent(this, AdhanCall.class)
                .putExtra("title", title).putExtra("body", body)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Request codes 4 and 9 keep the stop and full-screen PendingIntents distinct.
        // FLAG_UPDATE_CURRENT refreshes the title and body extras on every start.
        PendingIntent fs = PendingIntent.getActivity(this, 9, call,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.setFullScreenIntent(fs, true);   // → AdhanCall over the lockscreen
        // This replaces the openApp content intent set above, because the later call wins.
        b.setContentIntent(fs);            // tapping the notification opens the call screen too
        Notification n = b.build();
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(101, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(101, n);
        } catch (Exception e) {
            // Foreground start failed: show a plain notification and bail.
            Notif.show(this, title, body);
            // Without foreground status, playback is not attempted at all; the plain notification
            // is the only alert.
            stopSelf(); return START_NOT_STICKY;
        }

        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Reset on every start so that a previous run's value does not leak into this one.
            woke = false;
            if (pm != null && !pm.isInteractive()) {
                woke = true; // the screen was off and is being woken by us
                // A lock left over from an earlier start is released before it is replaced, so it
                // is never leaked.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                // ACQUIRE_CAUSES_WAKEUP|ON_AFTER_RELEASE — lights the screen for up to 20 s
                wakeLock = pm.newWakeLock(
                        PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "prinobex:adhan");
                // The 20000 ms timeout bounds the lock even if finishPlay never runs.
                wakeLock.acquire(20000);
            }
        } catch (Exception e) { /* screen stays off — the audio still plays */ }

        try {
            // A second start replaces the current player, so the earlier sound stops.
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            mediaPlayer = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= 21)
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            // Keeps the CPU awake while playing. If this fails it is ignored, and playback
            // continues without it.
            try { mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK); }
            catch (Exception ignored) {}
            File dl = new File(getFilesDir(), "adhan_audio");
            // A missing or empty download falls back to the bundled assets.
            if (snd == 1 && dl.exists() && dl.length() > 0)
                mediaPlayer.setDataSource(dl.getAbsolutePath());   // chosen custom adhan
            else {
                // choice: 2 → short adhan, 3 → short iqama, else → full adhan
                String asset = snd == 2 ? "adhan_short.m4a" : snd == 3 ? "iqama_short.m4a" : "adhan.m4a";
                AssetFileDescriptor afd = getAssets().openFd(asset);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { finishPlay(); }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error as handled, so the completion listener does not
                // fire as well.
                @Override public boolean onError(MediaPlayer mp, int w, int e) { finishPlay(); return true; }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Set only after a successful start, so any earlier failure skips Silent.afterAdhan.
            playing = true;
            // Anchors the 4-second grace period checked by the screen receiver.
            startedAt = System.currentTimeMillis();
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (!woke && pm != null && pm.isInteractive() && km != null)
                    km.isKeyguardLocked();
            } catch (Exception ignored) {}
            try {
                // Launched directly in addition to the full-screen intent. A failure is ignored
                // because the notification still opens the screen.
                startActivity(call);
            } catch (Exception ignored) {}
            // Registered at most once per service instance; finishPlay unregisters it and sets it
            // back to null.
            if (screenReceiver == null) {
                screenReceiver = new BroadcastReceiver() {
                    // Example: the service's own wake at 0.5 s is ignored, while a power-button
                    // press at 10 s ends the adhan.
                    @Override public void onReceive(Context c, Intent x) {
                        // Grace period: screen events in the first seconds (e.g. our own wake)
                        // don't stop the adhan; later a screen off/on does.
                        if (System.currentTimeMillis() - startedAt > 4000) finishPlay();
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                registerReceiver(screenReceiver, filter);
            }
        } catch (Exception e) {
            finishPlay(); // adhan can't play → release everything (wake lock, receiver, notification)
        }
        return START_NOT_STICKY;
    }

    /** Stop the sound and tear down everything: wake lock, receiver, call screen, player,
     *  notification. {@link Silent#afterAdhan} runs only if something was actually playing. */
    private void finishPlay() {
        // Every step of the teardown is wrapped on its own, so one failure does not skip the rest.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception e) {}
        wakeLock = null;
        try { if (screenReceiver != null) { unregisterReceiver(screenReceiver); screenReceiver = null; } } catch (Exception e) {}
        AdhanCall.close(); // close our own full-screen call activity, if open
        if (playing) {   // once per playback
            playing = false;
            try { Silent.afterAdhan(this); } catch (Exception e) {}
        }
        try { if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; } } catch (Exception e) {}
        // true also removes the ongoing notification.
        try { stopForeground(true); } catch (Exception e) {}
        stopSelf();
    }

    private void stopAll() { finishPlay(); }

    @Override
    public void onDestroy() {
        // Releases the player when the service ends without going through finishPlay.
        try { if (mediaPlayer != null) mediaPlayer.release(); } catch (Exception e) {}
        mediaPlayer = null;
        super.onDestroy();
    }
}
