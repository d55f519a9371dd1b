/*
 * Sends a reservation request through the data store in the background and reports the outcome to
 * a MivenixTaskInterface callback on the UI thread.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;

public class MivenixReservationTask extends AsyncTask<String, Void, MivenixResult> {

    private MivenixDataStore mivenixDataStore;
    private MivenixTaskInterface tti;

    public MivenixReservationTask(MivenixTaskInterface t) {
        mivenixDataStore = MivenixDataStore.getInstance();
        tti = t;
    }

    @Override
    protected MivenixResult doInBackground(String... params) {
        try {
            // Callers must pass at least four strings; they are forwarded in the given order.
            mivenixDataStore.doCheersReservation(params[0], params[1], params[2], params[3]);
            return null;
        } catch (MivenixException e) {
            return new MivenixResult(e);
        }
    }

    @Override
    protected void onPostExecute(MivenixResult result) {
        // The callback gets null on success and a result carrying the exception on failure.
        tti.onPostExecute(result);
    }
}
