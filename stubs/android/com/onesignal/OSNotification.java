// Stand-in for OneSignal's OSNotification: one push as the handlers see it.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
    public boolean isAppInFocus;
}
