/*
 * Handles push traffic for the app. For each data message it builds a Message from the payload,
 * stamps it with the current time, stores it through DatabaseHandler and posts a notification.
 * Tapping that notification opens MessageActivity with the new row id and the "READ" action. On a
 * token change it saves the token and starts RegistrationIntentService, which reads the token back
 * from preferences.
 */
package com.bribelor.ceyloncalendar.fmc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.bribelor.ceyloncalendar.AnalyticsApplication;
import com.bribelor.ceyloncalendar.MessageActivity;
import com.bribelor.ceyloncalendar.R;
import com.bribelor.ceyloncalendar.db.DatabaseHandler;
import com.bribelor.ceyloncalendar.pojo.Message;
import com.bribelor.ceyloncalendar.utility.Config;
import com.bribelor.ceyloncalendar.utility.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Stores each arriving push message (data keys title, message, image) as unread, dated now, and
 * posts a notification that opens it. A new token is kept and the device registered with the server.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A key missing from the payload gives a null field, which is stored as NULL.
        Map<String, String> data = remoteMessage.getData();
        Message message = new Message();
        message.setMsgTitle(data.get("title"));
        message.setMsgText(data.get("message"));
        message.setMsgPicUrl(data.get("image"));
        // The current time goes to the formatter as epoch milliseconds in text, and the result is
        // the display date kept with the row.
        message.setMsgDate(Util.formatDateTime(String.valueOf(System.currentTimeMillis())));
        // The returned row id serves both as the intent extra and as the request code below.
        long msgId = new DatabaseHandler(this).addMessage(message);

        Intent intent = new Intent(this, MessageActivity.class)
                .putExtra("MSG_ACTION", "READ")
                .putExtra("MSG_ID", msgId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the message id as the request code gives each message its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras if one with that code already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) msgId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.first_day)
                .setContentTitle(message.getMsgTitle())
                .setContentText(message.getMsgText())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed, so each new message replaces the previous notification.
        // Earlier messages stay in the database and still appear in the list.
        manager.notify(Config.NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        // The token is stored before the service starts, because the intent below carries no token
        // and the service reads it from preferences.
        AnalyticsApplication.storeRegIdInPref(getApplicationContext(), token);
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
