// Stand-in for Firebase Crash Reporting (an outside service): writes to the log instead.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void report(Throwable error) {
        Log.e(TAG, "report", error);
    }
}
