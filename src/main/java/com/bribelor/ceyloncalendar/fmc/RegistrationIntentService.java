/*
 * Posts the device id and push token to the server until the server confirms them. As an
 * IntentService it runs onHandleIntent on a worker thread, so the blocking HTTP call stays off the
 * main thread. The body is form-encoded, and the reply is read as JSON. Any exception along the
 * way is logged and dropped, which leaves the saved flag unset so a later start tries again.
 */
package com.bribelor.ceyloncalendar.fmc;

import android.app.IntentService;
import android.content.Intent;

import com.bribelor.ceyloncalendar.AnalyticsApplication;
import com.bribelor.ceyloncalendar.utility.Config;
import com.bribelor.ceyloncalendar.utility.HttpClientAccess;
import com.bribelor.ceyloncalendar.utility.Util;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Registers this device's id and its stored push token with the server, once: after code "1" the
 * success is remembered and later runs post nothing.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (AnalyticsApplication.isFcmSaved(this)) {
            return;
        }
        try {
            // If no token is stored, an empty token is posted.
            String token = getSharedPreferences(Config.SHARED_PREF, MODE_PRIVATE).getString("regIdCeylonCalendar", "");
            // Names and values are each URL-encoded, so an "&" or "=" inside the token cannot
            // split the form fields.
            String data = URLEncoder.encode("device_id", "UTF-8") + "="
                    + URLEncoder.encode(Util.getFCMDeviceId(this), "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "="
                    + URLEncoder.encode(token, "UTF-8");

            String jsonStr = new HttpClientAccess().getJson(Config.REGISTER_URL, data);
            JSONObject jsonObj = new JSONObject(jsonStr);
            // getString throws when "code" is missing; the catch below handles it, and the flag
            // stays unset.
            if (jsonObj.getString("code").equals("1")) {
                AnalyticsApplication.saveFcmToken(this, true);
            }
        } catch (Exception e) {
            Util.logException("RegIntentService", e.toString());
        }
    }
}
