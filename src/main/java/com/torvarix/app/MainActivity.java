/*
 * Hosts the Capacitor bridge activity and adds native setup for calls. On creation it makes one
 * request for microphone and camera access, plus notification posting on Android 13 and later,
 * skipping anything already granted. It then offers, once, a dialog that leads to the
 * battery-optimization exemption screen. When a torvarix link carrying accept, reject or stop
 * reaches the activity, it silences the ringtone in TorvarixFirebaseMessagingService and sends
 * STOP_RING to IncomingCallService. The static isForeground flag follows the resume and pause/stop
 * callbacks.
 */
package com.torvarix.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.torvarix.app.call.IncomingCallService;
import com.torvarix.app.call.TorvarixFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    /**
     * Identifies the single permission request made in onCreate.
     */
    private static final int RC_PERMISSIONS = 1001;
    /**
     * Volatile, so a read from another thread sees the latest value written by the lifecycle
     * callbacks without locking.
     */
    public static volatile boolean isForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure in the permission step is swallowed, so the battery prompt below still runs.
        try {
            // Richiedi permessi necessari per audio/video e notifiche (best-effort)
            String[] basePerms = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
            };
            // Only permissions not yet granted are collected; when all are granted the list stays
            // empty and no system dialog appears.
            List<String> toRequest = new ArrayList<>();
            for (String p : basePerms) {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    toRequest.add(p);
                }
            }
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not requested
            // on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    toRequest.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
            if (!toRequest.isEmpty()) {
                // For example, if only CAMERA is missing, the request contains just that one
                // permission.
                ActivityCompat.requestPermissions(this, toRequest.toArray(new String[0]), RC_PERMISSIONS);
            }
        } catch (Throwable ignored) {}
        // Suggerisci esclusione ottimizzazioni batteria (una volta sola)
        try { showBatteryOptimizationPromptOnce(); } catch (Throwable ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // This handles torvarix links delivered to a running instance and, through
            // BridgeActivity's load, the launch intent too. The scheme check ignores
            // case and the action is lowercased, so "ACCEPT" also matches.
            if (intent != null && intent.getData() != null) {
                Uri data = intent.getData();
                if ("torvarix".equalsIgnoreCase(data.getScheme())) {
                    String action = data.getQueryParameter("action");
                    if (action != null) {
                        action = action.toLowerCase();
                        // Any other action value, such as "open", falls through and nothing is
                        // stopped.
                        if ("accept".equals(action) || "reject".equals(action) || "stop".equals(action)) {
                            // Ferma subito qualsiasi ringtone locale
                            try { TorvarixFirebaseMessagingService.stopRingtone(); } catch (Throwable ignored) {}
                            // Invia comando STOP_RING al servizio per cancellare la notifica/FGS tutto-schermo
                            Intent svc = new Intent(this, IncomingCallService.class);
                            // This literal must match ACTION_STOP_RING, which is private in
                            // IncomingCallService. If they differ, the service treats the intent
                            // as a new call and starts ringing.
                            svc.setAction("com.torvarix.app.call.STOP_RING");
                            // If the service is not running, this creates it only to handle
                            // STOP_RING and stop itself at once.
                            startService(svc);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground = false;
    }

    private void showBatteryOptimizationPromptOnce() {
        // The exemption check and its settings intent exist only from API 23, so older devices
        // never see the prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            boolean ignoring = pm.isIgnoringBatteryOptimizations(getPackageName());
            android.content.SharedPreferences prefs = getSharedPreferences("torvarix_prefs", Context.MODE_PRIVATE);
            boolean asked = prefs.getBoolean("asked_battery_opt", false);
            // The prompt shows only when the app is not exempt and the flag is unset. Closing the
            // dialog with back or an outside tap writes no flag, so it appears again on the next
            // onCreate.
            if (ignoring || asked) return;
            // Mostra dialog informativo e apre impostazioni se l'utente accetta
            new AlertDialog.Builder(this)
                .setTitle("Ottimizzazione batteria")
                .setMessage("Per garantire chiamate affidabili in background, consenti a TorvaRix di ignorare le ottimizzazioni batteria.")
                .setPositiveButton("Consenti", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If no activity handles this intent, the exception is caught and the
                            // flag below is still written.
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Throwable ignored) {}
                        // The flag is set whether or not the user grants the exemption; this is
                        // what limits the prompt to one showing.
                        getSharedPreferences("torvarix_prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("asked_battery_opt", true).apply();
                    }
                })
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSharedPreferences("torvarix_prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("asked_battery_opt", true).apply();
                        dialog.dismiss();
                    }
                })
                .show();
        } catch (Throwable ignored) {}
    }
}
