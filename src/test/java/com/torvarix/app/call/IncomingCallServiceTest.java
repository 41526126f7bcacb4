/*
 * Drives IncomingCallService with start commands the way the system would deliver them. A first
 * call posts a foreground notification on a high-importance channel, with a full-screen link and
 * Accetta/Rifiuta actions; a second call while ringing changes nothing. Action intents open their
 * deep link and stop the service, and it stops itself after 65 seconds. One controller per test is
 * reused so every start reaches the same instance, and it is destroyed afterwards.
 */
package com.torvarix.app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<IncomingCallService> controller;

    @After
    public void tearDown() {
        // onDestroy clears the static ringing flag for the next test.
        if (controller != null) controller.destroy();
    }

    private IncomingCallService start(Intent intent) {
        // The service is created only once, so a repeated start reaches the running instance, as a
        // second startService would on a device.
        if (controller == null) controller = Robolectric.buildService(IncomingCallService.class, intent).create();
        // startCommand passes flags 0 and start id 1 to onStartCommand.
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    private Intent call(String callerName) {
        // This is the full payload that TorvarixFirebaseMessagingService forwards in the
        // background.
        return new Intent(app, IncomingCallService.class)
                .putExtra("callerName", callerName)
                .putExtra("callId", "c1")
                .putExtra("acceptDeeplink", "torvarix://call/c1?action=accept")
                .putExtra("rejectDeeplink", "torvarix://call/c1?action=reject")
                .putExtra("fullScreenDeeplink", "torvarix://call/c1");
    }

    @Test
    public void callStartPostsFullScreenForegroundNotificationOnce() {
        IncomingCallService service = start(call("Anna"));
        assertEquals(IncomingCallService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("calls_native_v1", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("calls_native_v1").getImportance());
        assertEquals("Chiamata in arrivo", shadowOf(notification).getContentTitle().toString());
        assertEquals("Anna", shadowOf(notification).getContentText().toString());
        assertEquals("torvarix://call/c1", shadowOf(notification.fullScreenIntent).getSavedIntent().getDataString());
        assertEquals("Accetta", notification.actions[0].title.toString());
        assertEquals("Rifiuta", notification.actions[1].title.toString());

        // A second caller while the first still rings leaves the notification text as "Anna".
        start(call("Bruno"));
        assertEquals("Anna", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
    }

    @Test
    public void callWithoutFullScreenLinkOpensDefaultLink() {
        // Without a fullScreenDeeplink extra, the full-screen intent falls back to the default
        // link.
        IncomingCallService service = start(new Intent(app, IncomingCallService.class).putExtra("callerName", "Anna"));
        assertEquals("torvarix://call/incoming",
                shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent().getDataString());
    }

    @Test
    public void accettaOpensAcceptLinkAndStops() {
        IncomingCallService service = start(call("Anna"));
        // The button's saved intent targets the service itself, so feeding it back through start
        // acts like a tap.
        Intent accept = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        start(accept);
        assertEquals("torvarix://call/c1?action=accept", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rejectWithoutLinkOpensDefaultLink() {
        // The reject action with no rejectDeeplink opens the default link with ?action=reject
        // appended.
        IncomingCallService service = start(new Intent(app, IncomingCallService.class).setAction("com.torvarix.app.call.REJECT"));
        assertEquals("torvarix://call/incoming?action=reject", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsByItselfAfter65Seconds() {
        IncomingCallService service = start(call("Anna"));
        // Not stopped after 64 seconds but stopped after 65, so the timeout is exactly 65 seconds
        // on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
