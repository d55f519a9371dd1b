/*
 * Uploads the promo video candidate held by the data store and polls until the upload reports
 * completion or about three minutes have passed. It then refreshes Me and hands the outcome to the
 * callback. The steps run in order: load Me if absent, delete the existing video, upload, poll.
 * The promo background file is deleted before the callback runs, on success and on failure.
 */
package nl.mivenix.tasks;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Me;
import nl.mivenix.util.CommonUtil;

public class MivenixUploadMyPromoTask extends AsyncTask<Void, Void, MivenixResult> {

    private AppCompatActivity context;

    private MivenixDataStore tds = MivenixDataStore.getInstance();
    private MivenixTaskInterface tti;

    public MivenixUploadMyPromoTask(AppCompatActivity ctx, MivenixTaskInterface t) {
        context = ctx;
        tti = t;
    }

    @Override
    protected MivenixResult doInBackground(Void... params) {
        Me me = tds.getMe();
        // Me is loaded first when absent, and failing to load it ends the task before anything is
        // deleted or uploaded.
        if (me == null) {
            try {
                tds.doMe();
            } catch (MivenixException e) {
                return new MivenixResult(e);
            }
        }

        try {
            // A failed delete does not stop the upload.
            tds.doDeleteVideo();
        }catch (MivenixException e) {
            // it's okay
        }

        try {
            String uuid = tds.doUploadPromoVideo(tds.getPromoCandidate());
            // Up to 180 checks, one second apart, so the poll gives up after roughly 180 seconds.
            int timeout = 180; // 180 seconds
            do {
                if (tds.isUploadCompleted(uuid)) {
                    tds.doMe();
                    return null;
                }
                try {
                    Thread.sleep(1000L);
                    // The counter is decremented only after a full sleep, so an interrupted sleep
                    // does not use up a second of the timeout.
                    timeout--;
                } catch (InterruptedException ex) {
                }
            } while (timeout > 0);
            // Me is refreshed even on timeout, before the timeout error is returned.
            tds.doMe();
            return new MivenixResult(new MivenixException("timeout"));
        } catch (MivenixException e) {
            return new MivenixResult(e);
        }

    }

    protected void onPostExecute(MivenixResult result) {
        // The background file is deleted before the callback runs, whatever the result.
        CommonUtil.getPromoBG(context).delete();
        tti.onPostExecute(result);
    }
}
