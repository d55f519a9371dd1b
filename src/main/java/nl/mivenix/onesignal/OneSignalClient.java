/*
 * Wires the app to OneSignal. register starts the SDK with both notification handlers and sends
 * this device to the backend once OneSignal supplies a user id. send tags the device with the
 * logged-in user's profile so pushes can be targeted.
 */
package nl.mivenix.onesignal;

import android.content.Context;

import com.onesignal.OneSignal;

import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Me;
import nl.mivenix.tasks.MivenixRegisterDeviceTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalClient {
    /**
     * Pushes the user's profile as OneSignal tags. A JSON failure is rethrown as MivenixException
     * before anything is sent.
     */
    public static void send(Me me) throws MivenixException {
        JSONObject tags = new JSONObject();
        try {
            tags.put("age", me.getAge());
            tags.put("gender", me.getGender());
            tags.put("genderInterestedIn", me.getGenderInterestedIn());
            tags.put("userId", me.getId());
        } catch (JSONException e) {
            throw new MivenixException(e);
        }
        OneSignal.sendTags(tags);
    }

    /**
     * In-focus display is set to None, so the SDK shows nothing itself while the app is open and
     * the in-focus case is left to MivenixNotificationReceivedHandler.
     */
    public static void register(Context context) {
        OneSignal.startInit(context)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .setNotificationReceivedHandler(new MivenixNotificationReceivedHandler())
                .setNotificationOpenedHandler(new MivenixNotificationOpenedHandler())
                .init();

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                // The device is registered only once OneSignal has assigned a non-null user id.
                if (userId != null)
                    new MivenixRegisterDeviceTask(userId).execute();
            }
        });
    }
}
