// Stand-in for the OneSignal push client (an outside push service). It assigns this device a
// player id, takes pushes from the stub server's channel (PushChannel) and hands them to the
// app's received handler; with the app out of focus it also shows them as system notifications,
// whose tap reaches the opened handler. Resumed activities are counted to know the focus.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

    private static final String OPENED = "com.onesignal.OPENED";
    static Builder builder;
    /**
     * A new id each time the class loads, whereas OneSignal keeps a device's player id across
     * launches.
     */
    static final String PLAYER_ID = UUID.randomUUID().toString();
    static JSONObject tags = new JSONObject();
    private static int resumed;
    private static int shown;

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
            resumed = 0;
            ((Application) context).registerActivityLifecycleCallbacks(new FocusCounter());
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    opened(intent.getStringExtra("push"));
                }
            }, new IntentFilter(OPENED), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        PushChannel.listen(PLAYER_ID, push -> new Handler(Looper.getMainLooper()).post(() -> received(push)));
        // The registration id is always null here, where OneSignal passes the device's push token.
        handler.idsAvailable(PLAYER_ID, null);
    }

    private static OSNotification notification(JSONObject push, boolean inFocus) {
        OSNotification notification = new OSNotification();
        notification.isAppInFocus = inFocus;
        notification.payload = new OSNotificationPayload();
        notification.payload.title = push.optString("title", null);
        notification.payload.body = push.optString("body", null);
        notification.payload.additionalData = push.optJSONObject("additionalData");
        notification.payload.rawPayload = push.toString();
        return notification;
    }

    static void received(JSONObject push) {
        boolean inFocus = isAppInFocus();
        OSNotification notification = notification(push, inFocus);
        if (builder.receivedHandler != null) {
            builder.receivedHandler.notificationReceived(notification);
        }
        // With the app in focus nothing is shown, whatever inFocusDisplaying chose, where
        // OneSignal would show an alert or notification.
        if (!inFocus) {
            Context context = builder.context;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("onesignal", "Pushes", NotificationManager.IMPORTANCE_DEFAULT));
            // A tap only broadcasts to the app; OneSignal also opens the launcher activity by
            // default.
            Intent open = new Intent(OPENED).setPackage(context.getPackageName()).putExtra("push", push.toString());
            int id = ++shown;
            manager.notify("onesignal", id, new Notification.Builder(context, "onesignal")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(notification.payload.title)
                    .setContentText(notification.payload.body)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getBroadcast(context, id, open, PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }
    }

    static void opened(String push) {
        if (builder.openedHandler == null) {
            return;
        }
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        try {
            result.notification = notification(new JSONObject(push), isAppInFocus());
        } catch (org.json.JSONException e) {
            return;
        }
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        builder.openedHandler.notificationOpened(result);
    }

    public static void sendTags(JSONObject newTags) {
        // This replaces all stored tags, where OneSignal merges the given keys into the player's
        // existing tags.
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
