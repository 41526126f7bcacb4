/*
 * Reacts to the accept and reject broadcasts from call notification buttons. For every action it
 * stops the ringtone in TorvarixFirebaseMessagingService and cancels notification 9999. For
 * ACCEPT_CALL or REJECT_CALL it then opens a torvarix deep link whose action parameter is accept
 * or reject.
 */
package com.torvarix.app.call;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * BroadcastReceiver to handle notification button actions (Accept/Reject).
 */
public class CallActionReceiver extends BroadcastReceiver {

    private static final int CALL_NOTIFICATION_ID = 9999;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null; the equals checks below put the literal first, so null simply
        // matches neither branch.
        String action = intent.getAction();
        Log.d("CallAction", "Received action: " + action);
        
        // Stop ringtone
        TorvarixFirebaseMessagingService.stopRingtone();
        
        // Cancel notification
        NotificationManager notificationManager = (NotificationManager) 
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CALL_NOTIFICATION_ID);
        
        if ("ACCEPT_CALL".equals(action)) {
            // Open app with accept action
            Intent appIntent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("torvarix://call/incoming?action=accept"));
            // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP reuses
            // an existing instance of the target.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(appIntent);
        } else if ("REJECT_CALL".equals(action)) {
            // Open app with reject action
            Intent appIntent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("torvarix://call/incoming?action=reject"));
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(appIntent);
        }
    }
}
