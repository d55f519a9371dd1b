/*
 * At process start, gives the shared data store the application context and the screen's pixel
 * width and height, then keeps the store's current-activity pointer in step with the lifecycle and
 * registers for pushes. A resume sets the pointer; a pause clears it only if it still names the
 * paused activity.
 */
package nl.mivenix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.onesignal.OneSignalClient;

/**
 * Sets up the data store (context, picture size from the screen, the activity in front) and
 * registers for pushes.
 */
public class MivenixApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        // The screen's pixel size becomes the store's requested picture width and height, set
        // before any activity starts.
        MivenixDataStore store = MivenixDataStore.getInstance();
        store.setContext(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        store.setReqWidth(metrics.widthPixels);
        store.setReqHeight(metrics.heightPixels);
        // Registered in the application's onCreate, ahead of any activity, so the first resume is
        // already seen.
        registerActivityLifecycleCallbacks(this);
        OneSignalClient.register(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MivenixDataStore.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MivenixDataStore store = MivenixDataStore.getInstance();
        // Compared by identity, so a pause never clears a pointer that already names another
        // activity.
        if (store.getCurrentActivity() == activity) {
            store.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
