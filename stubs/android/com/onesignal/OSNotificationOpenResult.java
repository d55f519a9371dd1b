// Stand-in for OneSignal's OSNotificationOpenResult.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
