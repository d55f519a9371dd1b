/*
 * Downloads the current user's profile picture once, scales it with ImageUtility.scaleAR against
 * the store's getReqWidth value, and caches it in the data store. Nothing is done when there is no
 * Me or a picture is already cached. A MivenixException becomes an error result, which
 * onPostExecute shows as a generic error dialog.
 */
package nl.mivenix.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import nl.mivenix.R;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.model.Me;
import nl.mivenix.util.DialogError;

public class MivenixMyProfilePictureTask extends AsyncTask<Integer, Void, MivenixResult> {

    private AppCompatActivity context;

    private MivenixDataStore tds = MivenixDataStore.getInstance();

    public MivenixMyProfilePictureTask(AppCompatActivity ctx) {
        context = ctx;
    }

    @Override
    protected MivenixResult doInBackground(Integer... params) {
        try {
            Me me = tds.getMe();
            if (me != null) {
                if (tds.getMyPicture() == null) {
                    Bitmap profilePicture = URLHelper.loadPictureFromURL(context, me.getProfilePictureURL());
                    // The source is recycled only if scaleAR produced a new bitmap, so the cached
                    // bitmap is never recycled.
                    Bitmap bitmap = ImageUtility.scaleAR(profilePicture,
                            tds.getReqWidth());
                    if (bitmap != profilePicture) profilePicture.recycle();
                    // A null scaled bitmap is not cached, so a later run will try the download
                    // again.
                    if (bitmap != null) {
                        tds.setMyPicture(bitmap);
                    }
                }
            }
            // Null covers every non-error outcome, including a missing Me.
            return null;
        } catch (MivenixException e) {
            return new MivenixResult(e);
        }
    }

    protected void onPostExecute(MivenixResult result) {
        // Any non-null result means an error; the dialog shows fixed strings, not the exception's
        // message.
        if (result != null) {
            DialogError.message(context, context.getString(R.string.error),
                    context.getString(R.string.errorDetail));
        }
    }

}
