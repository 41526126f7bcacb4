/*
 * Acts as a manual harness that asserts nothing: it resolves the launcher activity from the
 * package manager and drives it through its startup lifecycle. It then prints the title, any
 * dialog still showing and the permissions last requested. The WebView stub must be installed
 * before launch.
 */
package com.torvarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app on Robolectric's device as the launcher does and prints what a person sees:
 * mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws ClassNotFoundException {
        MainActivityTest.installWebView();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launching " + launch.getComponent().flattenToShortString());
        // The class name comes from the merged manifest, so the harness follows whatever activity
        // is declared as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, so dialogs and
        // permission requests raised at startup exist by the next line.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Title: " + activity.getTitle());
        // Only the most recent dialog is reported, and only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A null request prints "none", meaning every needed permission was already granted.
        System.out.println("Permissions asked: " + (request == null ? "none" : String.join(", ", request.requestedPermissions)));
    }
}
