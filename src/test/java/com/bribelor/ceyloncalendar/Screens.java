package com.bribelor.ceyloncalendar;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.bribelor.ceyloncalendar.utility.Config;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: stored settings, the network, the app's AsyncTasks run at once, the way in behind
 * the splash's year check through its own LoadMainDataAsync, and looks at the month pages.
 */
final class Screens {

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh start: stored language and first day, calendar permission, a network, no leftovers. */
    static void settings(int language, int startDay, boolean calendarGranted) {
        network(true);
        // AsyncTasks run at once on the calling thread, so a test sees their whole effect.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        AnalyticsApplication.isReload = false;
        AnalyticsApplication.isLoadAppPermission = false;
        for (List<String> more : AnalyticsApplication.moreEventArray) {
            if (more != null) {
                more.clear();
            }
        }
        app().getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0).edit()
                .putInt("CEYLON_LANGUAGE", language).putInt("START_DAY", startDay).commit();
        if (calendarGranted) {
            shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        }
    }

    /** Leaves the device with its Wi-Fi connected, or with Wi-Fi and mobile data both down. */
    static void network(boolean online) {
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", online));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
    }

    private static NetworkInfo networkInfo(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Runs what the main looper holds, the app's AsyncTasks included. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads the holiday data as the splash does behind its year check and returns the MainActivity
     * intent it starts.
     */
    static Intent loadHolidayData() {
        Config.IMAGE_URL_JAN = Config.IMAGE_URL_FEB = Config.IMAGE_URL_MAR = Config.IMAGE_URL_APR =
                Config.IMAGE_URL_MAY = Config.IMAGE_URL_JUN = Config.IMAGE_URL_JUL = Config.IMAGE_URL_AUG =
                        Config.IMAGE_URL_SEP = Config.IMAGE_URL_OCT = Config.IMAGE_URL_NOV =
                                Config.IMAGE_URL_DEC = "http://localhost:9/month.png";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        splash.new LoadMainDataAsync().execute();
        settle();
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The month page of the given fragment class that the pager holds. */
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The grid cell at the position, as the page's grid shows it. */
    static View cell(Fragment page, int position) {
        GridView grid = (GridView) page.getView().findViewById(R.id.calendarGridView);
        return grid.getAdapter().getView(position, null, grid);
    }

    /** The position of the date ("yyyy-MM-dd") in the page's grid. */
    static int position(Fragment page, String date) {
        GridView grid = (GridView) page.getView().findViewById(R.id.calendarGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (date.equals(grid.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(date + " not in the grid");
    }

    static int background(View cell) {
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    static int color(int id) {
        return app().getResources().getColor(id);
    }

    /** Opens MainActivity on the given month (0 to 11) as the splash opens it. */
    static MainActivity openMain(int month) {
        Intent intent = loadHolidayData().putExtra("MONTH_ID", month);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }
}
