/*
 * Fetches a user by id into the data store and caches their profile thumbnail, then reports to a
 * MivenixTaskInterface callback. The user is always fetched again from the backend, but the
 * picture is downloaded only when the store has none for that id.
 */
package nl.mivenix.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.net.URL;

import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.model.User;

public class MivenixUserTask extends AsyncTask<String, Void, MivenixResult> {

    private MivenixTaskInterface tti;

    private int hei;

    private MivenixDataStore tds = MivenixDataStore.getInstance();

    private Context context;

    public MivenixUserTask(Context ctx, int hei, MivenixTaskInterface tti) {
        this.tti = tti;
        this.hei = hei;
        context = ctx;
    }

    @Override
    protected MivenixResult doInBackground(String... params) {
        String user_id = params[0];
        try {
            // Unlike the image tasks, this always refetches the user, even if one is already
            // cached.
            tds.doUser(user_id);
            User user = tds.getUser(user_id);
            if (user != null) {
                URL url = user.getProfilePictureURL(1);
                if (tds.getPicture(user_id) == null) {
                    Bitmap profilePicture = URLHelper.loadPictureFromURL(context, url);
                    Bitmap storePic = ImageUtility.createThumbnail(profilePicture, hei);
                    // The downloaded source is recycled only when createThumbnail returned a
                    // separate bitmap.
                    if (profilePicture != storePic) profilePicture.recycle();
                    tds.setPicture(user_id, storePic);
                }
            }
            return null;
        } catch (MivenixException e) {
            // The label and the id are logged as breadcrumbs alongside the crash report.
            return new MivenixResult(e, "userid", user_id);
        }
    }

    protected void onPostExecute(MivenixResult result) {
        // Null means the fetch succeeded; the callback must handle both null and error results.
        tti.onPostExecute(result);
    }

}
