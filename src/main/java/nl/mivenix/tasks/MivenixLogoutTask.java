/*
 * Logs out on the server in the background, then clears local data. On failure it shows an error
 * dialog; on success it closes every activity in the current task affinity.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.util.DialogError;

public class MivenixLogoutTask extends AsyncTask<String, Void, MivenixResult> {
    private AppCompatActivity context;
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

    public MivenixLogoutTask(AppCompatActivity ctx) {
        context = ctx;
    }

    @Override
    protected MivenixResult doInBackground(String ... params) {
        try {
            mivenixDataStore.doLogout();
        } catch (MivenixException e) {
            return new MivenixResult(e);
        }
        // The local wipe runs only after the server logout succeeds, so a failed logout keeps the
        // session data and the user stays signed in locally.
        mivenixDataStore.wipe();
        return null;
    }

    @Override
    protected void onPostExecute(MivenixResult result) {
        if (result != null) {
            DialogError.message(context, context.getString(R.string.error), context.getString(R.string.errorDetail));
        } else {
            // finishAffinity closes this activity and every one below it with the same affinity,
            // so no signed-in screen stays on the back stack.
            context.finishAffinity();
        }
    }
}
