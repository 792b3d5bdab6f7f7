/*
 * Drives MainActivity under Robolectric: the page and its MwqStore bridge, Back routed first
 * through the page's __back handler, camera access for the page, and rc= links. home registers
 * launchers in the shadow package manager; start grants POST_NOTIFICATIONS and sets up the
 * activity. Tests reach the WebView through the static MwqStore.webView. They answer the page's
 * evaluateJavascript callbacks themselves with "true", "false" or "null" to pick a Back path.
 */
package app.prinobex.mosque;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The start (job 1) and the parts MainActivity joins to its page: Back (2), camera (4), rc= links (5). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A launcher installed in Robolectric's package manager, offered for HOME. */
    static void home(String pkg, String cls, boolean system, int priority) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        // Only the system flag is set, so otherLauncherPrefersTheSystemOneAndIsRemembered can mix
        // system and non-system launchers.
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = cls;
        ai.applicationInfo = p.applicationInfo;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(p);
        pm.addOrUpdateActivity(ai);
        // MAIN with HOME and DEFAULT is the filter a HOME intent resolves against; the priority
        // lets the ranking test order launchers.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.setPriority(priority);
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls), f);
    }

    /** MainActivity started as the launcher does, with notifications already allowed. */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test public void opensThePageWithItsBridge() throws Exception {
        // Unlike start, no permission is granted here, so the activity's own POST_NOTIFICATIONS
        // request can be checked at the end.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebView w = MwqStore.webView.get();
        assertSame(a, w.getContext());
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        try (java.io.InputStream page = a.getAssets().open("index.html")) {
            // Checks the bundled page itself calls MwqStore.autostart, since the WebView runs no
            // script in this test.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("MwqStore.autostart(applyAuto.v)"));
        }
        assertTrue(shadowOf(w).getJavascriptInterface("MwqStore") instanceof MwqStore);
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(Diag.get(a).contains("start"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void backUnhandledByThePageGoesToTheOtherLauncher() {
        home("com.example.launcher", "com.example.launcher.Home", false, 0);
        MainActivity a = start();
        a.onBackPressed();
        WebView w = MwqStore.webView.get();
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("__back"));
        // "false" means the page did not handle Back, so the activity starts the other launcher
        // and stays open.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.example.launcher.Home", started.getComponent().getClassName());
        assertFalse(a.isFinishing());
    }

    @Test public void backHandledByThePageStaysPut() {
        home("com.example.launcher", "com.example.launcher.Home", false, 0);
        MainActivity a = start();
        a.onBackPressed();
        // "true" means the page handled Back, so nothing is started.
        shadowOf(MwqStore.webView.get()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Five HOME entries: three system ones with priorities 100, 90 and 80, a non-system one with
     * 999, and com.example.system with 0. The test expects com.example.system to win over all of
     * them. A later system launcher at priority 500 does not change the pick, so the first choice
     * is kept.
     */
    @Test public void otherLauncherPrefersTheSystemOneAndIsRemembered() {
        home("com.android.settings", "com.android.settings.FallbackHome", true, 100);
        home("com.google.android.setupwizard", "com.google.android.setupwizard.Home", true, 90);
        home("com.example.tv", "com.example.tv.FallbackHome", true, 80);
        home("com.example.launcher", "com.example.launcher.Home", false, 999);
        home("com.example.system", "com.example.system.Home", true, 0);
        MainActivity a = start();
        a.nativeBack();
        assertEquals("com.example.system.Home", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        home("com.example.better", "com.example.better.Home", true, 500);
        a.nativeBack();
        assertEquals("com.example.system.Home", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void backWithNoOtherLauncherIsTheDefaultBack() {
        MainActivity a = start();
        a.onBackPressed();
        // With no other launcher, a "null" answer falls back to the default Back, which finishes
        // the activity.
        shadowOf(MwqStore.webView.get()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(a.isFinishing());
    }

    /** Records what the app answers to the page's permission request. */
    static final class Req extends PermissionRequest {
        /**
         * res is what the page asks for; granted and denied hold the app's answer, null and false
         * until it answers.
         */
        final String[] res; String[] granted; boolean denied;
        Req(String... res) { this.res = res; }
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources() { return res; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * The page asks for video and audio. The app requests CAMERA and grants nothing until the
     * result arrives, then grants only the video resource.
     */
    @Test public void cameraIsGrantedAfterThePermissionResult() {
        MainActivity a = start();
        Req req = new Req(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(MwqStore.webView.get()).getWebChromeClient().onPermissionRequest(req);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Still null because the grant waits for onRequestPermissionsResult.
        assertNull(req.granted);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }, req.granted);
    }

    /**
     * An audio-only request is denied at once with no permission prompt; a video request whose
     * CAMERA result is denied is denied too.
     */
    @Test public void cameraDeniedWithoutVideoOrPermission() {
        MainActivity a = start();
        Req audio = new Req(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(MwqStore.webView.get()).getWebChromeClient().onPermissionRequest(audio);
        assertTrue(audio.denied);
        Req video = new Req(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(MwqStore.webView.get()).getWebChromeClient().onPermissionRequest(video);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_DENIED });
        assertTrue(video.denied);
        assertNull(video.granted);
    }

    @Test public void rcLinkReachesThePage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The double quote in the rc value checks that the data string reaches the page escaped by
        // JSONObject.quote.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/?rc=ab\"1"));
        c.newIntent(link);
        // The page call happens on the main looper, so it must be idled before reading the last
        // evaluated script.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(link, c.get().getIntent());
        assertEquals("window.__rcLink&&__rcLink(" + JSONObject.quote(link.getDataString()) + ")",
                shadowOf(MwqStore.webView.get()).getLastEvaluatedJavascript());
    }
}
