/*
 * Pushes the current user's data to the backend through the data store in the background and logs
 * the error message when the push fails.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;

public class MivenixUpdateMeTask extends AsyncTask<Void, Void, MivenixResult> {

    private MivenixDataStore tds = MivenixDataStore.getInstance();

    public MivenixUpdateMeTask() {
    }

    @Override
    protected MivenixResult doInBackground(Void... params) {
        try {
            // Sends whatever Me is held by the store right now.
            tds.doUpdateMe(tds.getMe());
            return null;
        } catch (MivenixException e) {
            return new MivenixResult(e);
        }

    }

    protected void onPostExecute(MivenixResult error) {
        if (error != null) {
            // A non-null result always comes from the catch path, which always sets the error.
            Logger.error(error.getError().getMessage());
        }
    }

}
