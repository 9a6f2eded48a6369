package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase crash reports, which are not rebuilt here: reports and breadcrumbs are
 * only logged.
 */
public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.w("FirebaseCrash", throwable);
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
