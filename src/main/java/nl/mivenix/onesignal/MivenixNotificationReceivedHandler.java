/*
 * Handles OneSignal notifications as they arrive. It reacts only when the app is in the
 * foreground, and then routes by the payload "type" to a new MivenixNotificationHandler, using the
 * same four types as the opened handler. Timestamps come from "google.sent_time", or from the
 * current time when that key cannot be read.
 */
package nl.mivenix.onesignal;

import android.content.Context;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixNotificationHandler;
import nl.mivenix.log.Logger;
import nl.mivenix.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MivenixNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    /**
     * Falls back to the current time when the raw payload has no readable "google.sent_time"; the
     * clock of the sending side is preferred when it is present.
     */
    private long getTimestamp(OSNotification notification) {
        long timestamp;
        try {
            JSONObject rawPayload = new JSONObject(notification.payload.rawPayload);
            timestamp = rawPayload.getLong("google.sent_time");
        } catch (JSONException e) {
            timestamp = System.currentTimeMillis();
        }
        return timestamp;
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        JSONObject data = notification.payload.additionalData;
        if (data != null) {
            final String messageType = JSONUtil.getString("type", data);
            long time = getTimestamp(notification);

            // Arrivals while the app is in the background are skipped here.
            if (notification.isAppInFocus) {
                sendNotification(messageType, data, time, notification.payload.body);
            }
        }
    }

    /**
     * The in-focus flag is hard-coded to true in every branch, because this method is reached only
     * from the in-focus path. The cheers flag on notifyNewChat is false for "matchMessage" and
     * true for "cheersReservation".
     */
    private void sendNotification(String messageType, JSONObject obj, long time, String body) {
        Context ctx = MivenixDataStore.getInstance().getContext();
        if ("matchVideo".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewVideoChat(obj, time, true);
        } else if ("newMatch".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewMatch(obj, true);
        } else if ("matchMessage".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewChat(obj, true, false);
        } else if ("cheersReservation".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewChat(obj, true, true);
        } else {
            Logger.error("OneSignal: Unknown notification:" + obj.toString());
        }
    }
}
