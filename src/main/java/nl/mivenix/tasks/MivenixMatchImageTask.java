/*
 * Loads a match's user and profile thumbnail off the UI thread and fills an image view, with an
 * optional title view and badge, once the work finishes. A progress dialog is shown before the
 * work starts and dismissed when it ends. The shared MivenixDataStore serves as a cache: the user
 * and the thumbnail are fetched only when missing, so later tasks for the same user reuse them.
 * Views are held weakly, and the result is dropped if the store's current activity is gone or
 * finishing.
 */
package nl.mivenix.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import nl.mivenix.android.Badge;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;
import nl.mivenix.model.Match;
import nl.mivenix.model.MatchViewResult;
import nl.mivenix.model.User;

public class MivenixMatchImageTask extends AsyncTask<Match, Void, MatchViewResult> {

    /**
     * Held weakly so a pending task does not keep a discarded view alive; the title and badge
     * references stay null when no view was given.
     */
    private final WeakReference<ImageView> imageViewReference;
    private WeakReference<TextView> titleReference;
    private WeakReference<Badge> badgeReference;
    private int hei;
    private MivenixDataStore mivenixDataStore;

    private ProgressDialog dialog;

    private Context context;

    public MivenixMatchImageTask(Context ctx, ImageView img, TextView textView, Badge badge, int hei) {
        mivenixDataStore = MivenixDataStore.getInstance();
        this.imageViewReference = new WeakReference<ImageView>(img);
        if (textView != null) {
            this.titleReference = new WeakReference<TextView>(textView);
        }
        if (badge != null) {
            this.badgeReference = new WeakReference<Badge>(badge);
        }
        this.hei = hei;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here on the UI thread because onPreExecute runs there.
        dialog = new ProgressDialog(context);
        dialog.show();
    }

    @Override
    protected MatchViewResult doInBackground(Match... params) {
        try {
            String userId = params[0].getUserId();
            if (mivenixDataStore.getUser(userId) == null) {
                mivenixDataStore.doUser(userId);
            }
            User user = mivenixDataStore.getUser(userId);
            // Pictures are cached by user id, so the download and thumbnail work happen only on a
            // cache miss.
            if (mivenixDataStore.getPicture(user.getId()) == null) {
                Bitmap aPicture = URLHelper.loadPictureFromURL(context, user.getProfilePictureURL(1));
                Bitmap thumbnail = ImageUtility.createThumbnail(aPicture, hei);
                // The original is recycled only when createThumbnail returned a different bitmap;
                // if it returned the same object, recycling it would free the bitmap that is about
                // to be cached.
                if (aPicture != thumbnail) aPicture.recycle();
                mivenixDataStore.setPicture(user.getId(), thumbnail);
            }
            // The picture is read back from the store so that the cache-hit and cache-miss paths
            // return the same object.
            return new MatchViewResult(mivenixDataStore.getPicture(user.getId()), user.getFirstName(), params[0].isNew(), userId);
        } catch (MivenixException ex) {
            Logger.print(ex.getMessage());
            // A null result makes onPostExecute dismiss the dialog and change no view.
            return null;
        }
    }

    @Override
    protected void onPostExecute(MatchViewResult result) {
        // The dialog is dismissed before the activity check, so it also closes when the result is
        // thrown away.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Activity act = MivenixDataStore.getInstance().getCurrentActivity();
        if (act == null || act.isFinishing()) return;
        if (result != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null && result.getImage() != null) {
                imageView.setImageBitmap(result.getImage());
            }
            if (titleReference != null) {
                TextView textView = titleReference.get();
                if (textView != null) {
                    textView.setText(result.getName());
                }
            }
            if (badgeReference != null) {
                Badge badge = badgeReference.get();
                // A badge that is already visible keeps its state; only a hidden one is given the
                // heart and the match's new flag.
                if (badge != null && !badge.isVisible()) {
                    badge.setHeart();
                    badge.setStatus(result.isNew());
                }
            }
        }
    }
}
