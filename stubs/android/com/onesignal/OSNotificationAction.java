// Stand-in for OneSignal's OSNotificationAction.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
}
