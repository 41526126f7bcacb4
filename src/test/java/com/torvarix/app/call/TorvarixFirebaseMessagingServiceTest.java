/*
 * Covers both branches of push handling. In the foreground, the in-app ringtone and notification
 * 9999 are cleared by CallActionReceiver; in the background, the push becomes an
 * IncomingCallService start, and call deep links into a running MainActivity silence both rings.
 * isForeground is set directly to pick a branch. It and the static player are reset after each
 * test, or they would carry into the next one.
 */
package com.torvarix.app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.torvarix.app.MainActivity;
import com.torvarix.app.MainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TorvarixFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // The shadow player needs media info for the default ringtone URI (30000 ms long, no
        // preparation delay) before the service's player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void tearDown() {
        TorvarixFirebaseMessagingService.stopRingtone();
        MainActivity.isForeground = false;
    }

    /** Hands the service a data push, as the messaging library does. */
    private void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read as key, value pairs; an odd count would index past the end.
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        // Each push gets a new created service instance and calls the handler directly, as the
        // messaging library would.
        Robolectric.buildService(TorvarixFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    @Test
    public void callPushInFrontRingsAndAccettaOpensTheApp() throws Exception {
        // Setting the flag picks the foreground branch without launching an activity.
        MainActivity.isForeground = true;
        push("callId", "c1", "callerName", "Anna");
        assertTrue(TorvarixFirebaseMessagingService.ringtonePlayer.isPlaying());
        assertTrue(TorvarixFirebaseMessagingService.ringtonePlayer.isLooping());
        Notification notification = shadowOf(nm).getNotification(9999);
        assertEquals(IncomingCallService.CHANNEL_ID, notification.getChannelId());
        assertEquals("Anna", shadowOf(notification).getContentText().toString());
        assertEquals("Accetta", notification.actions[0].title.toString());
        assertEquals("Rifiuta", notification.actions[1].title.toString());

        // The button's broadcast reaches CallActionReceiver, and idling the looper delivers it.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TorvarixFirebaseMessagingService.ringtonePlayer);
        assertNull(shadowOf(nm).getNotification(9999));
        // The push had no accept link, so the receiver opens the default link with action=accept.
        assertEquals("torvarix://call/incoming?action=accept", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void callActionReceiverOtherActionOnlyClears() {
        MainActivity.isForeground = true;
        push("callId", "c1", "callerName", "Anna");
        // An unknown action still stops the ring and removes the notification, but starts nothing.
        new CallActionReceiver().onReceive(app, new Intent("OTHER"));
        assertNull(TorvarixFirebaseMessagingService.ringtonePlayer);
        assertNull(shadowOf(nm).getNotification(9999));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callPushInBackgroundStartsIncomingCallService() {
        // isForeground was reset to false in tearDown, so this push takes the background branch.
        push("callId", "c2", "callerName", "Bruno", "acceptDeeplink", "torvarix://call/c2?action=accept",
                "rejectDeeplink", "torvarix://call/c2?action=reject");
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), svc.getComponent().getClassName());
        assertEquals("Bruno", svc.getStringExtra("callerName"));
        assertEquals("c2", svc.getStringExtra("callId"));
        assertEquals("torvarix://call/c2?action=accept", svc.getStringExtra("acceptDeeplink"));
        assertEquals("torvarix://call/c2?action=reject", svc.getStringExtra("rejectDeeplink"));
        // The push carried no fullScreenDeeplink, so the default is filled in before the service
        // starts.
        assertEquals("torvarix://call/incoming", svc.getStringExtra("fullScreenDeeplink"));
        assertNull(TorvarixFirebaseMessagingService.ringtonePlayer);
    }

    @Test
    public void pushWithoutCallIdDoesNothing() {
        MainActivity.isForeground = true;
        push("callerName", "Anna");
        assertNull(TorvarixFirebaseMessagingService.ringtonePlayer);
        assertNull(shadowOf(nm).getNotification(9999));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callLinkIntoRunningAppSilencesBothRings() {
        MainActivityTest.installWebView();
        // A real launch sets isForeground through the lifecycle, so the push rings in-app.
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        push("callId", "c3", "callerName", "Carla");

        // Neither an https link nor action=answer stops the ringtone or starts the service.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://torvarix.app/call?action=accept")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torvarix://call/incoming?action=answer")));
        assertNotNull(TorvarixFirebaseMessagingService.ringtonePlayer);
        assertNull(shadowOf(app).getNextStartedService());

        // action=ACCEPT in upper case counts as accept: it releases the player and sends STOP_RING
        // to IncomingCallService.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torvarix://call/incoming?action=ACCEPT")));
        assertNull(TorvarixFirebaseMessagingService.ringtonePlayer);
        assertEquals("com.torvarix.app.call.STOP_RING", shadowOf(app).getNextStartedService().getAction());
    }
}
