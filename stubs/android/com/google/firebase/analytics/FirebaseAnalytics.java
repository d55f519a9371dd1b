// Stand-in for Firebase Analytics (an outside analytics service): records nothing beyond the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.d(TAG, "user " + id);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, name + "=" + value);
    }

    /**
     * Events only reach the log; Firebase would queue them for upload.
     */
    public void logEvent(String event, Bundle params) {
        Log.d(TAG, event + " " + params);
    }
}
