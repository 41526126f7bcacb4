/*
 * Runs an incoming-call foreground service that posts a high-priority call notification with
 * full-screen, accept, reject and dismiss intents. A start with no action, or an unrecognized one,
 * posts the notification. It also takes a 65-second wake lock, requests transient audio focus and
 * schedules a 65-second auto-stop. Accept, reject, dismiss and STOP_RING starts end the ringing
 * state and stop the service; accept and reject first open their deep link. The static isRinging
 * flag drops repeated starts while a call is showing. onDestroy repeats the cleanup and releases
 * the wake lock.
 */
package com.torvarix.app.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torvarix.app.R;

/**
 * Full-screen incoming call foreground service.
 * Displays a HIGH priority notification with a full-screen intent.
 */
public class IncomingCallService extends Service {

    /**
     * Android keeps a channel's sound and importance fixed once created, so changes made in
     * createChannelIfNeeded take effect only under a new id.
     */
    public static final String CHANNEL_ID = "calls_native_v1";
    public static final int NOTIFICATION_ID = 10010;

    private static final String ACTION_ACCEPT = "com.torvarix.app.call.ACCEPT";
    private static final String ACTION_REJECT = "com.torvarix.app.call.REJECT";
    private static final String ACTION_DISMISS = "com.torvarix.app.call.DISMISS";
    private static final String ACTION_STOP_RING = "com.torvarix.app.call.STOP_RING";

    private MediaPlayer mediaPlayer;
    private Handler handler;
    private Runnable timeoutTask;
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * Static, so it is shared by every instance in the process. It is set after startForeground
     * succeeds and cleared by stopRingtone.
     */
    private static volatile boolean isRinging = false; // Flag to prevent duplicate ringtones

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("IncomingCallSvc", "\ud83d\udcde onStartCommand called");
        // A null intent means the system restarted the sticky service, so defaults are used. If
        // the intent exists but an extra is missing, the value is null; the links fall back to
        // fixed ones when used.
        final String callerName = intent != null ? intent.getStringExtra("callerName") : "Unknown";
        final String callId = intent != null ? intent.getStringExtra("callId") : null;
        final String acceptDeeplink = intent != null ? intent.getStringExtra("acceptDeeplink") : "torvarix://call/incoming?action=accept";
        final String rejectDeeplink = intent != null ? intent.getStringExtra("rejectDeeplink") : "torvarix://call/incoming?action=reject";
        final String fullScreenDeeplink = intent != null ? intent.getStringExtra("fullScreenDeeplink") : "torvarix://call/incoming";

        Log.d("IncomingCallSvc", "\ud83d\udcde Caller: " + callerName);

        // Handle stop/accept/reject actions
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // This runs before the action is matched. An unrecognized action therefore clears
            // isRinging and then falls through to post a fresh call notification.
            stopRingtone();
            
            if (ACTION_ACCEPT.equals(action)) {
                // The accept PendingIntent carries only acceptDeeplink. When the original start
                // lacked that extra, it arrives null and the fixed link is used instead.
                openDeeplink(acceptDeeplink != null ? acceptDeeplink : "torvarix://call/incoming?action=accept");
                // stopForeground(true) removes the notification. stopSelf then leads to onDestroy,
                // which repeats this cleanup. NOT_STICKY keeps the system from recreating the
                // stopped service.
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            } else if (ACTION_REJECT.equals(action)) {
                openDeeplink(rejectDeeplink != null ? rejectDeeplink : "torvarix://call/incoming?action=reject");
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            } else if (ACTION_DISMISS.equals(action)) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            } else if (ACTION_STOP_RING.equals(action)) {
                // Handled like DISMISS: the service ends without opening any link.
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Prevent duplicate ringtone starts
        if (isRinging) {
            Log.d("IncomingCallSvc", "\u2139\ufe0f Service already ringing - skipping duplicate start");
            // The first call's notification stays as it is. For example, a second start with
            // callerName "B" while "A" is ringing shows nothing new.
            return START_STICKY;
        }

        // Acquire wake lock to keep the CPU awake
        acquireWakeLock();

        // Request audio focus (best-effort) for call category
        prepareAudioFocus();

        // Called on every start; re-creating an existing channel id does not change its sound or
        // importance.
        createChannelIfNeeded(this);

        Context ctx = getApplicationContext();

        // Actions
        Intent acceptIntent = new Intent(ctx, IncomingCallService.class).setAction(ACTION_ACCEPT)
                .putExtra("acceptDeeplink", acceptDeeplink);
        // The distinct request codes (0, 1 and 3 for service intents, 2 for the activity) keep the
        // PendingIntents apart. With FLAG_UPDATE_CURRENT, a later start replaces the extras stored
        // under the same code.
        PendingIntent acceptPI = PendingIntent.getService(ctx, 0, acceptIntent, pendingFlags());

        Intent rejectIntent = new Intent(ctx, IncomingCallService.class).setAction(ACTION_REJECT)
                .putExtra("rejectDeeplink", rejectDeeplink);
        PendingIntent rejectPI = PendingIntent.getService(ctx, 1, rejectIntent, pendingFlags());

        Intent dismissIntent = new Intent(ctx, IncomingCallService.class).setAction(ACTION_DISMISS);
        PendingIntent dismissPI = PendingIntent.getService(ctx, 3, dismissIntent, pendingFlags());

        // Tapping or the full-screen launch only opens the link. Ringing ends only through the
        // actions, the delete intent or the timeout.
        Intent fullScreenIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullScreenDeeplink != null ? fullScreenDeeplink : "torvarix://call/incoming"));
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent fullScreenPI = PendingIntent.getActivity(ctx, 2, fullScreenIntent, pendingFlags());

        // setTimeoutAfter drops the notification at 60 s, while the service's own auto-stop fires
        // at 65 s. setOnlyAlertOnce keeps re-posts from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Chiamata in arrivo")  
                .setContentText(callerName)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setFullScreenIntent(fullScreenPI, true)
                .setContentIntent(fullScreenPI) // tap apre app
                .setDeleteIntent(dismissPI)
                .addAction(0, "Accetta", acceptPI)
                .addAction(0, "Rifiuta", rejectPI)
                .setTimeoutAfter(60000); // auto-remove after 60s

        // Legacy (<8) set sound; >=8 uses channel sound
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // From API 26 the builder's sound is ignored and the channel's sound plays instead, so
            // it is set here only for older devices.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            builder.setSound(ringtoneUri);
        }

        Notification notification = builder.build();

        Log.d("IncomingCallSvc", "\ud83d\udd14 Starting foreground service with notification");
        
        // API 29+ starts the foreground service with the phone call type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The type passed must be one the service declares for itself, or this call throws.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        
        Log.d("IncomingCallSvc", "\u2705 Foreground service started");

        // Mark as ringing
        isRinging = true;
        
        // Schedule auto-stop after TTL
        scheduleTimeout();
        
        // If the process is killed, the system recreates the service with a null intent, which
        // rings again as "Unknown".
        return START_STICKY;
    }

    /**
     * Static and package-private, so other classes in this package can create the channel without
     * a running service. Below API 26 it does nothing.
     */
    static void createChannelIfNeeded(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            ch.enableLights(true);
            ch.setDescription("Incoming and ongoing call notifications");
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ch.setSound(ringtone, attrs);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * FLAG_IMMUTABLE exists from API 23 and is required when targeting API 31 or higher; older
     * devices get only FLAG_UPDATE_CURRENT.
     */
    static int pendingFlags() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Clearing the ringing state first also cancels the pending auto-stop, so it cannot fire
        // after destruction.
        stopRingtone();
        stopForeground(true);
        releaseWakeLock();
        super.onDestroy();
    }

    private void playRingtone() {
        try {
            if (mediaPlayer != null) {
                stopRingtone();
            }
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getApplicationContext(), ringtoneUri);
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            mediaPlayer.setAudioAttributes(attrs);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Acts as the general reset of ringing state: it releases any player, abandons focus, cancels
     * the timer and clears isRinging. Repeat calls find the fields already null.
     */
    private void stopRingtone() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) { e.printStackTrace(); }
            // Nulled even when stop or release threw, so no later call touches the released
            // player.
            mediaPlayer = null;
        }
        abandonAudioFocus();
        cancelTimeout();
        isRinging = false;
    }

    /**
     * Starting an activity from a service needs NEW_TASK. A failure is swallowed so the caller
     * still stops the service.
     */
    private void openDeeplink(String deeplink) {
        try {
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(openIntent);
        } catch (Throwable ignored) {}
    }

    private void prepareAudioFocus() {
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            // Focus changes are ignored; the listener exists only because both request forms need
            // one.
            afChangeListener = focusChange -> {};
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                // GAIN_TRANSIENT asks other audio to yield briefly. With delayed gain off, the
                // request is granted or refused at once rather than deferred.
                AudioFocusRequest afr = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(afChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .build();
                result = audioManager.requestAudioFocus(afr);
            } else {
                // Before API 26 the stream-based form is used, with the ring stream.
                result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            // The result is only logged; the service rings whether or not focus was granted.
            Log.d("IncomingCallSvc", "\ud83c\udf9a Audio focus request result: " + result);
        } catch (Throwable t) {
            Log.w("IncomingCallSvc", "Audio focus error: " + t.getMessage());
        }
    }

    private void abandonAudioFocus() {
        try {
            // Skipped when focus was never requested, for example when the audio service was null.
            if (audioManager != null && afChangeListener != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocus(afChangeListener);
                } else {
                    audioManager.abandonAudioFocus(afChangeListener);
                }
            }
        } catch (Throwable ignored) {}
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torvarix:IncomingCall");
                // With reference counting off, a single release frees the lock however many times
                // it was acquired.
                wakeLock.setReferenceCounted(false);
                // The 65000 ms limit matches the auto-stop delay, so the lock frees itself even if
                // onDestroy never runs.
                wakeLock.acquire(65000);
                Log.d("IncomingCallSvc", "\ud83d\udd12 WakeLock acquired");
            }
        } catch (Throwable t) {
            Log.w("IncomingCallSvc", "WakeLock error: " + t.getMessage());
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d("IncomingCallSvc", "\ud83d\udd13 WakeLock released");
            }
        } catch (Throwable ignored) {}
        // Nulled even if release threw, so a later call does not touch a stale lock.
        wakeLock = null;
    }

    private void scheduleTimeout() {
        try {
            // Created lazily on the main looper and then reused, so the task runs on the main
            // thread.
            if (handler == null) handler = new Handler(getMainLooper());
            // Drops any earlier pending task, so at most one auto-stop is queued.
            if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
            timeoutTask = new Runnable() {
                @Override public void run() {
                    Log.d("IncomingCallSvc", "\u23f0 Auto-stop ringing after TTL");
                    try {
                        // Rimuovi la notifica
                        stopForeground(true /* remove notification */);
                    } catch (Throwable ignored) {}
                    // stopSelf leads to onDestroy, which clears isRinging and releases the wake
                    // lock.
                    stopSelf();
                }
            };
            // Fires 65 s after the start, 5 s after the notification's own 60 s timeout.
            handler.postDelayed(timeoutTask, 65000);
        } catch (Throwable t) {
            Log.w("IncomingCallSvc", "Failed to schedule timeout: " + t.getMessage());
        }
    }

    private void cancelTimeout() {
        try {
            if (handler != null && timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
        } catch (Throwable ignored) {}
        // Cleared so that a later cancel does not try to remove a task that is already gone.
        timeoutTask = null;
    }
}
