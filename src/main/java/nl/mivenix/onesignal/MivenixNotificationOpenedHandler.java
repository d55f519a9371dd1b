/*
 * Handles a user tapping a OneSignal notification. It reads the payload's custom data and its
 * "type", works out when the message was sent, and for a plain open passes everything to a new
 * MivenixNotificationHandler chosen by that type. Notifications without custom data, and action
 * types other than Opened, do nothing.
 */
package nl.mivenix.onesignal;

import android.content.Context;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixNotificationHandler;
import nl.mivenix.log.Logger;
import nl.mivenix.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MivenixNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    /**
     * Uses the sender-side "google.sent_time" from the raw payload. If that key is missing or the
     * raw payload is not valid JSON, it falls back to the current time, so the result is always a
     * usable millisecond value.
     */
    private long getTimestamp(OSNotificationOpenResult result) {
        long timestamp;
        try {
            JSONObject rawPayload = new JSONObject(result.notification.payload.rawPayload);
            timestamp = rawPayload.getLong("google.sent_time");
        } catch (JSONException e) {
            timestamp = System.currentTimeMillis();
        }
        return timestamp;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        // Notifications that carry no additionalData cannot be routed by type, so they are
        // ignored.
        if (data != null) {
            final String messageType = JSONUtil.getString("type", data);
            long time = getTimestamp(result);

            // Only a plain open is handled; the type is computed first but button actions fall
            // through unused.
            if (actionType == OSNotificationAction.ActionType.Opened) {
                sendNotification(messageType, data, time, result.notification.isAppInFocus, result.notification.payload.body);
            }
        }
    }
    /**
     * Each branch builds its own handler and passes the notification body as its content.
     * "matchMessage" and "cheersReservation" both go to notifyNewChat and differ only in the final
     * flag: false for a message, true for a reservation.
     */
    private void sendNotification(String messageType, JSONObject obj, long time, boolean appInFocus, String body) {
        Context ctx = MivenixDataStore.getInstance().getContext();
        if ("matchVideo".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewVideoChat(obj, time, appInFocus);
        } else if ("newMatch".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewMatch(obj, appInFocus);
        } else if ("matchMessage".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewChat(obj, appInFocus, false);
        } else if ("cheersReservation".equals(messageType)) {
            MivenixNotificationHandler handler = new MivenixNotificationHandler(ctx);
            handler.setContent(body);
            handler.notifyNewChat(obj, appInFocus, true);
        } else {
            // Unknown types are logged with the whole data object so new server types can be
            // spotted.
            Logger.error("OneSignal: Unknown notification:" + obj.toString());
        }
    }
}
