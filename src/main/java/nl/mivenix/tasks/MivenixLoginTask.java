/*
 * Logs in through MivenixDataStore in the background. When a OneSignal registration token is
 * known, it then registers this device with the backend and tags the OneSignal device with the
 * logged-in profile. A failure at any step returns a MivenixResult and skips the steps after it;
 * null tells the callback that every step that ran succeeded.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.onesignal.OneSignalClient;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class MivenixLoginTask extends AsyncTask<Void, Void, MivenixResult> {
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    private MivenixTaskInterface tti;

    public MivenixLoginTask(MivenixTaskInterface tti) {
        this.tti = tti;
    }
    @Override
    protected MivenixResult doInBackground(Void ... params) {
        try {
            mivenixDataStore.doLogin();
            String oneSignalId = mivenixDataStore.getOneSignalRegistrationToken();
            // Without a token, only the login runs and device registration waits for the
            // idsAvailable callback in OneSignalClient.
            if (oneSignalId != null) {
                // The same id is sent as both "oneSignalId" and "deviceToken", with device
                // metadata added under "deviceMeta".
                JSONObject data = JSONUtil.createObject("oneSignalId", oneSignalId, "deviceType", "android", "deviceToken", oneSignalId);
                data = JSONUtil.appendObject(data, "deviceMeta", JSONUtil.createDeviceMeta());
                mivenixDataStore.doRegisterMyDevice(data);
                // Runs after doLogin, because the tags are built from getMe().
                OneSignalClient.send(mivenixDataStore.getMe());
            }
        } catch (MivenixException e) {
            return new MivenixResult(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(MivenixResult error) {
        tti.onPostExecute(error);
    }
}
