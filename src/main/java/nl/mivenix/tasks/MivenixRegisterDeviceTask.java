/*
 * Registers this device with the backend under the given OneSignal id and then passes the current
 * user to OneSignalClient. The token goes into the data store as soon as the task is built, even
 * if registration is skipped. When no user is logged in, the task returns without contacting the
 * backend.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.onesignal.OneSignalClient;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class MivenixRegisterDeviceTask extends AsyncTask<String, Void, MivenixResult> {

    private MivenixDataStore mivenixDataStore;

    private String deviceId;

    public MivenixRegisterDeviceTask(String dId) {
        mivenixDataStore = MivenixDataStore.getInstance();
        deviceId = dId;
        // This runs on the constructing thread, before execute, so the token is in the store
        // whether or not the background work registers it.
        MivenixDataStore.getInstance().setOneSignalRegistrationToken(deviceId);
    }


    @Override
    protected MivenixResult doInBackground(String... params) {
        try {
            if (mivenixDataStore.isLoggedIn()) {
                // The same id fills both oneSignalId and deviceToken, and device metadata is
                // appended under deviceMeta.
                JSONObject data = JSONUtil.createObject("oneSignalId", deviceId
                        , "deviceType", "android", "deviceToken", deviceId);
                data = JSONUtil.appendObject(data, "deviceMeta", JSONUtil.createDeviceMeta());
                mivenixDataStore.doRegisterMyDevice(data);
                // Runs only after doRegisterMyDevice returns; if registration throws, this call is
                // skipped.
                OneSignalClient.send(mivenixDataStore.getMe());
            }
            return null;
        } catch (MivenixException ex) {
            return new MivenixResult(ex);
        }
    }

    /**
     * The result is ignored here; failures are only reported by the MivenixResult constructor.
     */
    @Override
    protected void onPostExecute(MivenixResult result) {
    }

}
