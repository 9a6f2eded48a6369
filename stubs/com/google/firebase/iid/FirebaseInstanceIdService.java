package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the service that the push host tells of a new device token. The host is not
 * rebuilt here: whoever plays its part creates the service and calls onNewToken.
 */
public class FirebaseInstanceIdService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
