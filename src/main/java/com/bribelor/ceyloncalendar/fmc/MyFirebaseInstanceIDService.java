package com.bribelor.ceyloncalendar.fmc;

import android.content.Intent;

import com.bribelor.ceyloncalendar.AnalyticsApplication;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Told by the push host of a new token: keeps it and has the device registered with the server.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onNewToken(String token) {
        AnalyticsApplication.storeRegIdInPref(getApplicationContext(), token);
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
