/*
 * Links an external account in the background through MivenixDataStore and reports back through
 * the callback, with null meaning success.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;

public class MivenixConnectInstagramTask extends AsyncTask<String, Void, MivenixResult> {
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    private MivenixTaskInterface tti;

    public MivenixConnectInstagramTask(MivenixTaskInterface t) {
        this.tti = t;
    }
    @Override
    protected MivenixResult doInBackground(String ... params) {
        try {
            // Skips the connect call when a code is already stored, so repeating the task does
            // nothing. The code is saved only after doConnectInstagram returns, so a failed
            // attempt leaves it null and the next run tries again. The task needs at least two
            // string arguments.
            if (mivenixDataStore.getInstagramCode() == null) {
                mivenixDataStore.doConnectInstagram(params[0], params[1]);
                mivenixDataStore.setInstagramCode(params[1]);
            }
        } catch (MivenixException e) {
            return new MivenixResult(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(MivenixResult result) {
        tti.onPostExecute(result);
    }
}
