/*
 * Branches each call push on MainActivity.isForeground at arrival. In the foreground, the process
 * rings by itself: one static looping MediaPlayer plus a silent notification whose two buttons are
 * broadcasts to CallActionReceiver. In the background, every call field goes to
 * IncomingCallService, which must run as a foreground service. playRingtone and stopRingtone
 * synchronize on the class, and playRingtone always stops the old player first, so at most one
 * player exists at a time.
 */
package com.torvarix.app.call;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvarix.app.MainActivity;
import com.torvarix.app.R;

import java.util.Map;

/**
 * Firebase Cloud Messaging service. A data push that carries callId is an incoming call: with the
 * app in front it rings here (looping ringtone and notification 9999 whose buttons reach
 * CallActionReceiver), otherwise IncomingCallService rings with its full-screen notification.
 */
public class TorvarixFirebaseMessagingService extends FirebaseMessagingService {

    /** The id that CallActionReceiver cancels. */
    private static final int CALL_NOTIFICATION_ID = 9999;

    /** The in-app ringtone; static, so stopRingtone can silence it from anywhere in the process. */
    static MediaPlayer ringtonePlayer;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A push without callId returns before any ringing, notification or service start; the
        // tests show a push with only callerName leaves all three untouched.
        if (data.get("callId") == null) return;
        // callerName may be null; it passes unchanged into the notification text or the service
        // extra.
        String callerName = data.get("callerName");
        Log.d("TorvarixFCM", "\ud83d\udcde Incoming call push from " + callerName);

        if (MainActivity.isForeground) {
            // The ringtone starts before the notification is posted; a failed ringtone is only
            // logged, so the notification still appears.
            playRingtone(this);
            showCallNotification(callerName);
        } else {
            // IncomingCallService parses fullScreenDeeplink, so it always gets one.
            String fullScreenDeeplink = data.get("fullScreenDeeplink");
            // Only these five keys are forwarded; other data keys are dropped. A missing accept or
            // reject link stays null, and the service then uses its own default links.
            Intent svc = new Intent(this, IncomingCallService.class)
                    .putExtra("callerName", callerName)
                    .putExtra("callId", data.get("callId"))
                    .putExtra("acceptDeeplink", data.get("acceptDeeplink"))
                    .putExtra("rejectDeeplink", data.get("rejectDeeplink"))
                    .putExtra("fullScreenDeeplink", fullScreenDeeplink != null ? fullScreenDeeplink : "torvarix://call/incoming");
            // The app is not in front here, so the start goes through startForegroundService, and
            // the service must then promote itself to the foreground.
            ContextCompat.startForegroundService(this, svc);
        }
    }

    private void showCallNotification(String callerName) {
        // The channel is shared with IncomingCallService, so both paths post on one channel and
        // must create it before posting.
        IncomingCallService.createChannelIfNeeded(this);
        // The player rings, so the notification itself stays silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, IncomingCallService.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Chiamata in arrivo")
                .setContentText(callerName)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSilent(true)
                .addAction(0, "Accetta", actionIntent("ACCEPT_CALL", 0))
                .addAction(0, "Rifiuta", actionIntent("REJECT_CALL", 1));
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The fixed id makes a second call push replace the first notification rather than add
            // another.
            nm.notify(CALL_NOTIFICATION_ID, builder.build());
        }
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        // The intent carries only the action, not the call id, so CallActionReceiver can act on
        // the action alone.
        Intent intent = new Intent(this, CallActionReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(this, requestCode, intent, IncomingCallService.pendingFlags());
    }

    /**
     * The lock stops a push thread and CallActionReceiver from starting and releasing the player
     * at the same time.
     */
    private static synchronized void playRingtone(Context context) {
        // Without this, a second push would orphan a still-looping player that nothing could stop.
        stopRingtone();
        try {
            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // Attributes are set before prepare; with ringtone usage the sound plays as a phone
            // ring.
            ringtonePlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            ringtonePlayer.setLooping(true);
            // prepare is synchronous and blocks the calling thread until the URI is ready.
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception e) {
            // If any step fails after construction, ringtonePlayer still holds the half-set-up
            // player, and the next stopRingtone releases it.
            Log.w("TorvarixFCM", "Ringtone error: " + e.getMessage());
        }
    }

    /** Stops and releases the in-app ringtone; harmless when nothing rings. */
    public static synchronized void stopRingtone() {
        if (ringtonePlayer != null) {
            try {
                // stop runs only while playing; release runs in any state.
                if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
                ringtonePlayer.release();
            } catch (Exception e) { e.printStackTrace(); }
            // The field is cleared even when release threw, so the next ring starts fresh and
            // callers can test it for null.
            ringtonePlayer = null;
        }
    }
}
