// Stand-in for OneSignal's OSNotificationPayload: the push's texts and data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
    public String rawPayload;
}
