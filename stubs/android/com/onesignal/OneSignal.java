// Stand-in for the OneSignal push client (an outside push service). It assigns this device a
// player id, hands pushes that reach it to the app's received handler, and counts the app's
// resumed activities to tell whether the app is in focus.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    static Builder builder;
    static final String PLAYER_ID = UUID.randomUUID().toString();
    static JSONObject tags = new JSONObject();
    private static int resumed;

    public static class Builder {
        final Context context;
        OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        NotificationReceivedHandler receivedHandler;
        NotificationOpenedHandler openedHandler;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            builder = this;
            ((Application) context).registerActivityLifecycleCallbacks(new FocusCounter());
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(PLAYER_ID, null);
    }

    public static void sendTags(JSONObject newTags) {
        tags = newTags;
    }

    static boolean isAppInFocus() {
        return resumed > 0;
    }

    private static class FocusCounter implements Application.ActivityLifecycleCallbacks {
        public void onActivityResumed(Activity activity) {
            resumed++;
        }

        public void onActivityPaused(Activity activity) {
            resumed--;
        }

        public void onActivityCreated(Activity activity, Bundle state) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
