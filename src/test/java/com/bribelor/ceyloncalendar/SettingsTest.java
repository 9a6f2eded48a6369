/*
 * Robolectric tests of SettingsActivity: the first weekday, the language, the two notification
 * switches and the calendar-permission prompt. setUp starts a fresh AppServer per test, points the
 * app's notification update URL at it and stores a device id, and tearDown stops the server. open
 * takes Screens.settings, a MainActivity and its settings menu item into SettingsActivity, and
 * keeps the main controller so tests can resume it afterwards. Results are read back through the
 * AnalyticsApplication getters, the server's recorded status, toasts and the latest dialog.
 */
package com.bribelor.ceyloncalendar;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.utility.Config;
import com.bribelor.ceyloncalendar.utility.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new server for each test, so statuses recorded by one test never carry over to another.
     */
    private AppServer server;
    /**
     * Set by open; kept so a test can pause and resume the main screen after changing a setting.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0);
        Config.NOTIFICATON_UPDATE_URL = server.baseUrl() + "v3/update.php";
        // The server records statuses under this ANDROID_ID, which is why later checks query
        // "device-1".
        Settings.Secure.putString(Screens.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the settings from the main screen's menu. */
    private ActivityController<SettingsActivity> open(int language, boolean calendarGranted) {
        Screens.settings(language, 0, calendarGranted);
        // Unlike Screens.openMain, no MONTH_ID extra is added here.
        main = Robolectric.buildActivity(MainActivity.class, Screens.loadHolidayData()).setup();
        Screens.settle();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        Screens.settle();
        return settings;
    }

    private static AlertDialog latestAlert() {
        // Casts the latest shown dialog, so a non-AlertDialog would fail with ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String alertText(Dialog dialog, int id) {
        // R.id.alertTitle reads an AlertDialog's title view and android.R.id.message its body.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstDayChosenIsSavedShownAndRelaysTheCalendar() {
        SettingsActivity settings = open(0, true).get();
        Button firstDay = (Button) settings.findViewById(R.id.firstDayBtn);
        // Stored start day 0 is shown as Sunday.
        assertEquals("Sunday", firstDay.getText().toString());

        firstDay.performClick();
        ListView days = latestAlert().getListView();
        // Picks list position 1, which is stored as 1 and shown as Monday.
        days.performItemClick(days.getAdapter().getView(1, null, days), 1, 1);
        Screens.settle();

        assertEquals(1, AnalyticsApplication.getStartDayWeek(settings));
        assertEquals("Monday", firstDay.getText().toString());
        assertTrue(AnalyticsApplication.isReload);

        // Because isReload is set, resuming the main screen starts SplashActivity and finishes
        // itself.
        main.pause().resume();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void sinhalaIsSavedAndWarnedAbout() {
        SettingsActivity settings = open(0, true).get();
        Spinner language = (Spinner) settings.findViewById(R.id.languageSpinner);
        assertEquals(0, language.getSelectedItemPosition());

        // Position 1 is Sinhala: it is stored as 1, sets isReload and starts
        // LanguageMessageActivity.
        language.setSelection(1);
        Screens.settle();

        assertEquals(1, AnalyticsApplication.getLanguage(settings));
        assertTrue(AnalyticsApplication.isReload);
        Intent warning = shadowOf(settings).getNextStartedActivity();
        assertEquals(LanguageMessageActivity.class.getName(), warning.getComponent().getClassName());
        LanguageMessageActivity message = Robolectric.buildActivity(LanguageMessageActivity.class, warning).setup().get();
        // The warning text includes the device's Android release.
        assertTrue(((TextView) message.findViewById(R.id.messageTv)).getText().toString()
                .contains("android version " + Build.VERSION.RELEASE + " based"));
        message.closeWindow(null);
        assertTrue(message.isFinishing());
    }

    @Test
    public void englishIsSavedWithoutTheWarningAndTheFormerLanguageAgain() {
        // This starts from stored language 2, so both a change to 0 and a change back to 2 are
        // checked.
        SettingsActivity settings = open(2, true).get();
        Spinner language = (Spinner) settings.findViewById(R.id.languageSpinner);
        assertEquals(2, language.getSelectedItemPosition());

        language.setSelection(0);
        Screens.settle();

        assertEquals(0, AnalyticsApplication.getLanguage(settings));
        // Choosing 0 starts no activity, so no language warning is shown.
        assertNull(shadowOf(settings).getNextStartedActivity());

        language.setSelection(2);
        Screens.settle();
        assertEquals(2, AnalyticsApplication.getLanguage(settings));
    }

    @Test
    public void aNotificationChoiceIsSentToTheServerAndSaved() {
        SettingsActivity settings = open(0, true).get();
        Switch holiday = (Switch) settings.findViewById(R.id.holidaySwitch);
        Switch promotion = (Switch) settings.findViewById(R.id.promotionSwitch);
        assertTrue(holiday.isChecked());
        assertTrue(promotion.isChecked());

        // Turning promotions off sends type 2 with status 0 to the server; locally the promotion
        // status is index 1, while the holiday status at index 0 stays 1.
        promotion.setChecked(false);
        Screens.settle();

        assertEquals(Integer.valueOf(0), server.notificationStatus("device-1", 2));
        assertEquals(Integer.valueOf(0), AnalyticsApplication.getNotificationStatus(settings)[1]);
        assertEquals(Integer.valueOf(1), AnalyticsApplication.getNotificationStatus(settings)[0]);
        assertEquals("Promotion notifications turned off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedNotificationChoiceShowsFailedAndIsNotSaved() {
        // With an empty ANDROID_ID, the switch change ends in a Failed alert and nothing is saved.
        Settings.Secure.putString(Screens.app().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        SettingsActivity settings = open(0, true).get();

        ((Switch) settings.findViewById(R.id.holidaySwitch)).setChecked(false);
        Screens.settle();

        AlertDialog failed = latestAlert();
        assertEquals("Failed", alertText(failed, R.id.alertTitle));
        assertEquals("Missing device_id", alertText(failed, android.R.id.message));
        // The stored holiday status keeps its earlier value of 1.
        assertEquals(Integer.valueOf(1), AnalyticsApplication.getNotificationStatus(settings)[0]);
    }

    @Test
    public void withoutAServerTheChoiceFails() {
        SettingsActivity settings = open(0, true).get();
        // Stopping the server before the change makes the request fail, so the message shown is
        // "Error".
        server.stop();

        ((Switch) settings.findViewById(R.id.holidaySwitch)).setChecked(false);
        Screens.settle();

        assertEquals("Error", alertText(latestAlert(), android.R.id.message));
        // The dialog shown just before the error alert must already be dismissed.
        assertFalse(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).isShowing());
        assertEquals(Integer.valueOf(1), AnalyticsApplication.getNotificationStatus(settings)[0]);
    }

    @Test
    public void offlineTheSwitchGoesBack() {
        SettingsActivity settings = open(0, true).get();
        // With Wi-Fi and mobile both down, nothing is sent: the switch goes back to checked, a
        // toast is shown and the server has no type-1 status.
        Screens.network(false);
        Switch holiday = (Switch) settings.findViewById(R.id.holidaySwitch);

        holiday.setChecked(false);
        Screens.settle();

        assertTrue(holiday.isChecked());
        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
        assertNull(server.notificationStatus("device-1", 1));
    }

    @Test
    public void highlightWithoutThePermissionLeadsToTheAppSettings() {
        ActivityController<SettingsActivity> controller = open(0, false);
        SettingsActivity settings = controller.get();
        View permission = settings.findViewById(R.id.permissionLayout);
        // Without the calendar permission, the permission layout is shown.
        assertEquals(View.VISIBLE, permission.getVisibility());

        ((Switch) settings.findViewById(R.id.highlightSwitch)).setChecked(true);
        assertTrue(AnalyticsApplication.getEventLightStatus(settings));
        assertTrue(AnalyticsApplication.isSettingsUpdated(settings));
        AlertDialog ask = latestAlert();
        assertEquals("Calendar Permission", alertText(ask, R.id.alertTitle));
        // The positive button opens this app's system settings page.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();

        Intent appSettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals(Uri.parse("package:com.bribelor.ceyloncalendar"), appSettings.getData());

        shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // After the grant, resuming hides the permission layout and sets isReload.
        controller.pause().resume();
        assertEquals(View.GONE, permission.getVisibility());
        assertTrue(AnalyticsApplication.isReload);

        Switch highlight = (Switch) settings.findViewById(R.id.highlightSwitch);
        highlight.setChecked(false);
        highlight.setChecked(true);
        // With the permission granted, turning the switch off and on again opens no new alert.
        assertEquals(ask, latestAlert());
    }

    @Test
    public void thePermissionButtonAsksAndAGrantHidesIt() {
        SettingsActivity settings = open(0, false).get();
        // The package manager is told to show a rationale before showPermission asks for
        // READ_CALENDAR.
        shadowOf(settings.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);

        settings.showPermission(null);
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is handed in directly with the app's own request code.
        settings.onRequestPermissionsResult(Util.READ_CALENDAR_PERMISSIONS_REQUEST, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(AnalyticsApplication.isCanReadCalendar);
        assertTrue(AnalyticsApplication.isReload);
        assertEquals(View.GONE, settings.findViewById(R.id.permissionLayout).getVisibility());
    }
}
