/*
 * Shows and saves the app's settings: first day of the week, display language, holiday and
 * promotion notification switches, event highlighting and the calendar read permission. Each
 * control takes its starting value from AnalyticsApplication's stored settings, writes changes
 * back there and logs them to the analytics tracker. Notification switches are not stored
 * directly. They send the change to a server on a background NotificationUpdate task and are
 * stored only after the server accepts it. Calendar permission state passes between
 * getCalendarPermission, onRequestPermissionsResult and onResume through static flags on
 * AnalyticsApplication, and permissionView shows or hides a prompt layout from that state on
 * Android M and later.
 */
package com.bribelor.ceyloncalendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bribelor.ceyloncalendar.utility.Config;
import com.bribelor.ceyloncalendar.utility.HttpClientAccess;
import com.bribelor.ceyloncalendar.utility.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Labels for the start-day dialog and button; the index into this array is the value stored by
     * setStartDayWeek, so 0 is Sunday and 1 is Monday.
     */
    private CharSequence[] dayItems = new CharSequence[]{"Sunday", "Monday"};
    private Tracker mTracker;
    /**
     * Index into dayItems of the current first day, kept in step with the stored setting by the
     * dialog in showFirstDay.
     */
    private int selectedDay;
    private Button startBtn;
    /**
     * Prompt layout for the calendar permission; it is assigned only on Android M and later, and
     * permissionView touches it only under the same version check.
     */
    private LinearLayout permission_view;

    @TargetApi(14)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle("Settings");

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The stored start day indexes dayItems directly, so it must be 0 or 1; showFirstDay only
        // ever stores one of those.
        selectedDay = AnalyticsApplication.getStartDayWeek(this);

        startBtn = (Button) findViewById(R.id.firstDayBtn);

        startBtn.setText(dayItems[selectedDay]);
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFirstDay();
            }
        });

        // Index 0 holds the holiday setting and index 1 the promotion setting, with 1 meaning on;
        // these line up with notification ids 1 and 2 passed to updateNotification.
        final Integer[] noti_status = AnalyticsApplication.getNotificationStatus(this);
        boolean event_status = AnalyticsApplication.getEventLightStatus(this);

        // Runtime permissions exist only from M onward, so the permission prompt is looked up and
        // shown or hidden only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission_view = (LinearLayout) findViewById(R.id.permissionLayout);
            permissionView();
        }

        // If anything in the language setup throws, the catch resets the stored language to the
        // first entry and raises isReload, so the next load starts from index 0.
        try {
            final int SELECTED_LANG = AnalyticsApplication.getLanguage(this);
            final Spinner spinner = (Spinner) findViewById(R.id.languageSpinner);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.language, android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            assert spinner != null;
            spinner.setAdapter(adapter);
            spinner.setSelection(SELECTED_LANG);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // setSelection above also fires this callback once, with the stored language,
                    // so comparing against the language stored now avoids saving it again and
                    // forcing a reload.
                    if (AnalyticsApplication.getLanguage(SettingsActivity.this) != pos) {
                        // Stores the new position and raises isReload before logging, using the
                        // spinner entry's text as the analytics label.
                        AnalyticsApplication.setLanguage(SettingsActivity.this, pos);
                        AnalyticsApplication.isReload = true;

                        String SELEC_LANG = parent.getItemAtPosition(pos).toString();
                        Util.eventAnalytics(mTracker, "Language", SELEC_LANG);

                        // Choosing the entry at position 1 or 2 also opens
                        // LanguageMessageActivity; if that fails it is only logged, and the
                        // language change already stored still stands.
                        if (pos == 1 || pos == 2) {
                            try {
                                Intent notiIntent = new Intent(getApplicationContext(), LanguageMessageActivity.class);
                                startActivity(notiIntent);
                            } catch (Exception e) {
                                Util.logException("SetLangPop", e.toString());
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            AnalyticsApplication.setLanguage(this, 0);
            AnalyticsApplication.isReload = true;
            Util.logException("SetLang", e.toString());
        }

        final int currentapiVersion = Build.VERSION.SDK_INT;

        // Lollipop and later use Switch widgets and earlier versions use ToggleButton widgets from
        // the same layout; both branches wire the same notification and highlight logic, but only
        // this branch can ask for calendar permission.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            final Switch swth_holiday = (Switch) findViewById(R.id.holidaySwitch);
            final Switch swth_promotion = (Switch) findViewById(R.id.promotionSwitch);
            final Switch swth_event_light = (Switch) findViewById(R.id.highlightSwitch);

            assert swth_holiday != null;
            swth_holiday.setChecked(noti_status[0] == 1);

            assert swth_promotion != null;
            swth_promotion.setChecked(noti_status[1] == 1);

            assert swth_event_light != null;
            swth_event_light.setChecked(event_status);

            swth_holiday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Offline, the switch is flipped back to its previous state and nothing is
                    // sent or stored; online, the server's answer in NotificationUpdate decides
                    // whether the new state is stored.
                    if (Util.isNetworkAvailable(SettingsActivity.this)) {
                        updateNotification(1, isChecked ? 1 : 0);
                        Util.eventAnalytics(mTracker, "Notification", "Holiday " + isChecked);
                    } else {
                        swth_holiday.setChecked(!isChecked);
                        Toast.makeText(getApplicationContext(), "No internet connection!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            swth_promotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (Util.isNetworkAvailable(SettingsActivity.this)) {
                        updateNotification(2, isChecked ? 1 : 0);
                        Util.eventAnalytics(mTracker, "Notification", "Promotion " + isChecked);
                    } else {
                        swth_promotion.setChecked(!isChecked);
                        Toast.makeText(getApplicationContext(), "No internet connection!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            swth_event_light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Highlighting is stored locally at once, with no server call, unlike the
                    // notification switches.
                    AnalyticsApplication.eventLightUpdate(SettingsActivity.this, isChecked);
                    Util.eventAnalytics(mTracker, "Event", "Highlight " + isChecked);

                    // Only turning highlighting on, on M or later, while isCanReadCalendar is
                    // false, brings up the explanation dialog; its positive button leads to
                    // getCalendarPermission.
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!AnalyticsApplication.isCanReadCalendar) {
                                new AlertDialog.Builder(SettingsActivity.this)
                                        .setTitle("Calendar Permission")
                                        .setMessage(
                                                "Need your permission to access your device's calendar to get your events list. Or else can't show your event list on Ceylon Calendar application. So please accept calendar permission.")
                                        .setPositiveButton(android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    @TargetApi(Build.VERSION_CODES.M)
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        getCalendarPermission();
                                                    }
                                                }).show();
                            }
                        }

                    }
                }
            });
        } else {
            // Devices below Lollipop are also below M, so the highlight toggle in this branch only
            // stores and logs the change.
            final ToggleButton toggle_holiday = (ToggleButton) findViewById(R.id.holidayToggleButton);
            final ToggleButton toggle_promotion = (ToggleButton) findViewById(R.id.promotionToggleButton);
            final ToggleButton toggle_event_light = (ToggleButton) findViewById(R.id.highlightToggleButton);

            assert toggle_holiday != null;
            toggle_holiday.setChecked(noti_status[0] == 1);

            assert toggle_promotion != null;
            toggle_promotion.setChecked(noti_status[1] == 1);

            assert toggle_event_light != null;
            toggle_event_light.setChecked(event_status);

            toggle_holiday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (Util.isNetworkAvailable(SettingsActivity.this)) {
                        updateNotification(1, isChecked ? 1 : 0);
                        Util.eventAnalytics(mTracker, "Notification", "Holiday " + isChecked);
                    } else {
                        toggle_holiday.setChecked(!isChecked);
                        Toast.makeText(getApplicationContext(), "No internet connection!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            toggle_promotion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (Util.isNetworkAvailable(SettingsActivity.this)) {
                        updateNotification(2, isChecked ? 1 : 0);
                        Util.eventAnalytics(mTracker, "Notification", "Promotion " + isChecked);
                    } else {
                        toggle_promotion.setChecked(!isChecked);
                        Toast.makeText(getApplicationContext(), "No internet connection!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            toggle_event_light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AnalyticsApplication.eventLightUpdate(SettingsActivity.this, isChecked);
                    Util.eventAnalytics(mTracker, "Event", "Highlight " + isChecked);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isLoadAppPermission is set when getCalendarPermission sent the user to the system app
        // settings page; no permission result callback arrives for a change made there, so the
        // actual grant is checked here and the prompt and isCanReadCalendar follow it.
        if (AnalyticsApplication.isLoadAppPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_CALENDAR)
                        != PackageManager.PERMISSION_GRANTED) {
                    permission_view.setVisibility(View.VISIBLE);
                    Util.eventAnalytics(mTracker, "Permission", "App Settings - Turn Off");
                } else {
                    permission_view.setVisibility(View.GONE);
                    AnalyticsApplication.isCanReadCalendar = true;
                    Util.eventAnalytics(mTracker, "Permission", "App Settings - Turn On");
                }

                // Raised whether or not access was granted, so each return handled through this
                // branch on M and later marks a reload.
                AnalyticsApplication.isReload = true;
            }
        } else {
            // Otherwise the prompt simply follows the current isCanReadCalendar flag.
            permissionView();
        }

        // The screen name carries AnalyticsApplication.YEAR, so screen views are reported per year
        // value.
        mTracker.setScreenName("Settings - " + AnalyticsApplication.YEAR);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Builds a single-choice dialog preselected with selectedDay. Tapping an entry stores it,
     * updates the button text and closes the dialog, so no confirm button is needed. For example,
     * tapping Monday stores 1 and the button then reads Monday.
     */
    private void showFirstDay() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        alt_bld.setIcon(R.drawable.first_day);
        alt_bld.setTitle("First day of week");

        alt_bld.setSingleChoiceItems(dayItems, selectedDay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemId) {
                        selectedDay = itemId;

                        String selectedStartDay = dayItems[selectedDay].toString();
                        AnalyticsApplication.isReload = true;

                        AnalyticsApplication.setStartDayWeek(SettingsActivity.this, selectedDay);
                        startBtn.setText(selectedStartDay);
                        Util.eventAnalytics(mTracker, "Start Day", selectedStartDay);

                        dialog.dismiss();
                    }
                });

        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * Takes a View so it can serve as a click handler; it only forwards to getCalendarPermission.
     */
    public void showPermission(View v) {
        getCalendarPermission();
    }

    /**
     * Packs the notification id (1 holiday, 2 promotion) and the new status (1 on, 0 off) into the
     * Integer array that NotificationUpdate reads as params[0] and params[1]. The network check
     * repeats the one in the switch listeners, so a direct caller also gets the offline toast and
     * no task is started.
     */
    private void updateNotification(int noti_id, int noti_status) {
        if (Util.isNetworkAvailable(this)) {
            Integer[] param = new Integer[]{noti_id, noti_status};
            new NotificationUpdate().execute(param);
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * When READ_CALENDAR is missing and the platform says a rationale should be shown, the system
     * prompt is requested. Otherwise the user is sent to this app's page in the system settings,
     * with isLoadAppPermission set so onResume rechecks the grant on return. When the permission
     * is already held, only isCanReadCalendar is set.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void getCalendarPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)) {
                // The request code must match the one tested in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, Util.READ_CALENDAR_PERMISSIONS_REQUEST);
            } else {
                Util.eventAnalytics(mTracker, "Permission", "App Settings - Opened");

                AnalyticsApplication.isLoadAppPermission = true;

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        } else {
            AnalyticsApplication.isCanReadCalendar = true;
        }
    }

    /**
     * Only a single granted result counts as a grant; an empty result array falls into the denied
     * branch. Any other request code is passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == Util.READ_CALENDAR_PERMISSIONS_REQUEST) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Util.eventAnalytics(mTracker, "Permission", "Turn On");

                AnalyticsApplication.isCanReadCalendar = true;
                AnalyticsApplication.isReload = true;
                // Hides the prompt now that isCanReadCalendar is true.
                permissionView();
            } else {
                Util.eventAnalytics(mTracker, "Permission", "Turn Off");

                AnalyticsApplication.isCanReadCalendar = false;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the prompt while isCanReadCalendar is false and hides it otherwise; below M it does
     * nothing, which keeps it from touching permission_view, which is never assigned there.
     */
    private void permissionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AnalyticsApplication.isCanReadCalendar) {
                permission_view.setVisibility(View.GONE);
            } else {
                permission_view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like back, fade transition included; the item is then
        // still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after the superclass finishes the activity so the fade replaces the default exit
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sends one notification change to the server off the main thread, behind a progress dialog
     * the user cannot dismiss, and returns the server's code and message as a pair.
     * updateNotification makes a new instance for each change, since an AsyncTask can only be
     * executed once.
     */
    private class NotificationUpdate extends AsyncTask<Integer, Void, String[]> {

        private ProgressDialog pd;
        /**
         * Filled as code then message, either from the server response or by the error path with
         * -1 and Error.
         */
        String[] resp = new String[]{"", ""};

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(SettingsActivity.this);
            pd.setMessage("Updating....");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);

            pd.show();
        }

        @Override
        protected String[] doInBackground(Integer... params) {

            try {
                String DEV_ID = Util.getDeviceId(SettingsActivity.this);
                int notificationId = params[0];
                int notificationStatus = params[1];

                // This builds a form-encoded body. For example, device id "abc", notification 1
                // and status 0 give device_id=abc&notification_id=1&notification_status=0.
                String data = URLEncoder.encode("device_id", "UTF-8") + "="
                        + URLEncoder.encode(DEV_ID, "UTF-8");
                data += "&" + URLEncoder.encode("notification_id", "UTF-8") + "="
                        + URLEncoder.encode(String.valueOf(notificationId), "UTF-8");
                data += "&" + URLEncoder.encode("notification_status", "UTF-8") + "="
                        + URLEncoder.encode(String.valueOf(notificationStatus), "UTF-8");

                HttpClientAccess http = new HttpClientAccess();
                // getJson is given the update URL and the encoded body; a response that is not
                // JSON, or that lacks code or message, throws, and the catch turns that into code
                // -1.
                String jsonStr = http.getJson(Config.NOTIFICATON_UPDATE_URL, data);

                JSONObject jsonObj = new JSONObject(jsonStr);

                String statusCode = jsonObj.getString("code");
                String message = jsonObj.getString("message");

                resp[0] = statusCode;
                resp[1] = message;

                // Only code 1 counts as success, and only then is the new status stored locally,
                // so the stored status keeps its old value when the server answers anything else.
                if (resp[0].equals("1")) {
                    AnalyticsApplication.notificationUpdate(SettingsActivity.this, notificationId, notificationStatus);
                }
            } catch (Exception e) {
                resp[0] = "-1";
                resp[1] = "Error";

                Util.logException("Setting NotiUp", e.toString());
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            try {
                // Skips the dialog and messages if the activity is finishing by the time the task
                // ends; the try catches failures from UI calls made late.
                if (!SettingsActivity.this.isFinishing()) {
                    if (pd != null)
                        pd.dismiss();

                    // Success shows the server message briefly; any other code, including -1 from
                    // the error path, shows the message in a Failed alert.
                    if (result[0].equals("1")) {
                        Toast.makeText(getApplicationContext(), result[1], Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Util.showAlertMessage(SettingsActivity.this, "Failed", result[1],
                                false);
                    }
                }
            } catch (Exception e) {
                Util.logException("SettNotiUpPst", e.toString());
            }
        }
    }

}
