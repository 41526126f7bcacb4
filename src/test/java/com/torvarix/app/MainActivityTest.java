/*
 * Checks MainActivity startup through the launcher intent, as a device would run it. It covers the
 * Capacitor bridge and WebView, a permission request for only the missing permissions, and a
 * one-time battery-optimization dialog whose answer is remembered either way. It also checks that
 * the static isForeground flag tracks the lifecycle. installWebView runs before every test, and
 * the static installWebView and launch helpers are reused by other test classes.
 */
package com.torvarix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Capacitor's bridge checks the device's WebView before it starts. */
    public static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Starts the app as the launcher does: through the package manager's LAUNCHER intent. */
    public static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through resume, so the permission request and the battery
        // dialog both happen inside launch.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Before
    public void setUp() {
        installWebView();
    }

    private void grantPermissions() {
        // These three are the permissions the activity checks; granting all of them leads to a
        // launch with no request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void startsFromLauncherWithBridgeUp() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = launch().get();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getWebView());
    }

    @Test
    public void requestsOnlyMissingPermissions() {
        // With only CAMERA granted, the request must list RECORD_AUDIO then POST_NOTIFICATIONS,
        // and assertArrayEquals also checks that order.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch().get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grantPermissions();
        // A fresh activity with everything granted records no request at all.
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void batteryPromptConsentiOpensSettingsOnce() {
        grantPermissions();
        MainActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ottimizzazione batteria", shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click handler's work is posted, so the main looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        // The settings screen is aimed at this app through a package: URI of its id.
        assertEquals("package:com.torvarix.app", settings.getDataString());

        // The recorded dialog is cleared so that the null below can only mean the second launch
        // showed none, proving the answer outlived the first activity.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void batteryPromptAnnullaOnlyRecords() {
        grantPermissions();
        MainActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only dismisses the dialog; the relaunch below shows the refusal is
        // still recorded.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void batteryPromptSkippedWhenExempt() {
        // With the power manager reporting the app as exempt, the dialog is skipped even on a
        // first launch.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void isForegroundFollowsResumePauseStop() {
        ActivityController<MainActivity> controller = launch();
        // The flag is static and set by the time setup() returns after resume.
        assertTrue(MainActivity.isForeground);
        controller.pause();
        assertFalse(MainActivity.isForeground);
        controller.resume();
        assertTrue(MainActivity.isForeground);
        // Pausing and then stopping must leave the flag false.
        controller.pause().stop();
        assertFalse(MainActivity.isForeground);
    }
}
