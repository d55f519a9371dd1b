/*
 * Calls MivenixDataStore.doCheersEstablishment with the first string argument on a background
 * thread, then passes the result to the callback, where null means success and a MivenixResult
 * carries the failure.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;

public class MivenixEstablishmentTask extends AsyncTask<String, Void, MivenixResult> {
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    private MivenixTaskInterface tti;

    public MivenixEstablishmentTask(MivenixTaskInterface tti) {
        this.tti = tti;
    }

    @Override
    protected MivenixResult doInBackground(String ... type) {
        try {
            mivenixDataStore.doCheersEstablishment(type[0]);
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
