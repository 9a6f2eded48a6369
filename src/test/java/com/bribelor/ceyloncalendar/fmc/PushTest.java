/*
 * Each test starts a fresh AppServer, aims Config.REGISTER_URL at it and fixes the device's
 * ANDROID_ID. It then drives MyFirebaseMessagingService directly, in place of the push host. An
 * arriving data message must end up as one unread row in DatabaseHandler and as a notification
 * whose tap opens MessageActivity for that row. A new token must pass through
 * RegistrationIntentService to the server, be sent only once after success, and be sent again
 * after a refusal.
 */
package com.bribelor.ceyloncalendar.fmc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.bribelor.ceyloncalendar.AnalyticsApplication;
import com.bribelor.ceyloncalendar.MessageActivity;
import com.bribelor.ceyloncalendar.db.DatabaseHandler;
import com.bribelor.ceyloncalendar.pojo.Message;
import com.bribelor.ceyloncalendar.utility.Config;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays the push host: creates the app's push service and hands it a message or a token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AppServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; baseUrl() reads back the one it got.
        server = new AppServer(0);
        Config.REGISTER_URL = server.baseUrl() + "v3/register.php";
        // The server keys tokens by the device_id it receives, and the assertions look them up
        // under this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anArrivingMessageIsStoredAndNotified() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Poya offers");
        data.put("message", "Half price on Vesak lanterns");
        data.put("image", "http://localhost:9/offer.png");

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));

        List<Message> stored = new DatabaseHandler(app).getAllMessages();
        assertEquals(1, stored.size());
        assertEquals("Poya offers", stored.get(0).getMsgTitle());
        assertEquals("Half price on Vesak lanterns", stored.get(0).getMsgText());
        assertEquals("http://localhost:9/offer.png", stored.get(0).getMsgPicUrl());
        assertEquals(0, stored.get(0).getMsgIsRead());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Config.NOTIFICATION_ID);
        // getSavedIntent returns the intent held by the PendingIntent, which a tap would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("READ", open.getStringExtra("MSG_ACTION"));
        // -1 is the fallback when the extra is absent, so a missing id fails the check.
        assertEquals(stored.get(0).getMsgId(), open.getLongExtra("MSG_ID", -1));
    }

    /** Hands the token over as the host does, then runs the registration that it starts. */
    private RegistrationIntentService newToken(String token) {
        // onNewToken only starts RegistrationIntentService and nothing runs it here, so the test
        // takes the started intent and runs the service itself.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        RegistrationIntentService registration =
                Robolectric.buildService(RegistrationIntentService.class, started).create().get();
        // Called directly on the test thread, so the HTTP request has finished before the caller
        // asserts.
        registration.onHandleIntent(started);
        return registration;
    }

    @Test
    public void aNewTokenRegistersTheDeviceOnce() {
        RegistrationIntentService registration = newToken("token-1");
        assertEquals("token-1", server.tokenOf("device-1"));
        assertTrue(AnalyticsApplication.isFcmSaved(registration));

        // With the saved flag already set, the second token is not sent, and the server still
        // holds the first.
        newToken("token-2");
        assertEquals("token-1", server.tokenOf("device-1"));
    }

    @Test
    public void aRefusedRegistrationIsNotRemembered() {
        // The server answers an empty token with code 0 and "Missing token", so nothing is stored
        // and the flag stays unset, which lets the next token register.
        RegistrationIntentService registration = newToken("");
        assertNull(server.tokenOf("device-1"));
        assertFalse(AnalyticsApplication.isFcmSaved(registration));

        newToken("token-3");
        assertEquals("token-3", server.tokenOf("device-1"));
    }
}
