/*
 * Runs MivenixDataStore.doCheersList on a background thread with the first Integer argument, then
 * hands the outcome to the callback on the UI thread. A null result means success; a MivenixResult
 * wraps the failure.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;

public class MivenixCheersListTask extends AsyncTask<Integer, Void, MivenixResult> {
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    private MivenixTaskInterface tti;
    /**
     * Holds the hash of the cheers list cached at construction time, or -1 when none is cached
     * yet.
     */
    private int hashCode = -1;

    public MivenixCheersListTask(MivenixTaskInterface tti) {
        this.tti = tti;
        if (mivenixDataStore.getCheersList() != null)
            hashCode = mivenixDataStore.getCheersList().hashCode();
    }
    @Override
    protected MivenixResult doInBackground(Integer ... type) {
        try {
            mivenixDataStore.doCheersList(type[0]);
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
