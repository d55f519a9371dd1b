/*
 * Resolves the other party of a message and shows that user's profile thumbnail and first name in
 * a circular image view and a title view. doInBackground gets the sender id and the recipient id.
 * It picks the recipient when the current user sent the message and the sender otherwise. That
 * user and their thumbnail are loaded into the shared data store only if absent. On the UI thread,
 * onPostExecute sets the image and makes it visible. It then uses updateStatus to draw a green
 * border when the cached match for that user is online.
 */
package nl.mivenix.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;

import nl.mivenix.R;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;
import nl.mivenix.model.Match;
import nl.mivenix.model.MatchViewResult;
import nl.mivenix.model.Matches;
import nl.mivenix.model.User;

public class MivenixMessageImageTask extends AsyncTask<String, Void, MatchViewResult> {

    /**
     * Weak references let the views be released while the task is still running; onPostExecute
     * skips any view that has been collected.
     */
    private final WeakReference<CircleImageView> imageViewReference;
    private final WeakReference<TextView> titleReference;
    private int hei;
    private MivenixDataStore mivenixDataStore;

    private Context context;

    public MivenixMessageImageTask(Context ctx, CircleImageView img, TextView title, int hei) {
        mivenixDataStore = MivenixDataStore.getInstance();
        this.imageViewReference = new WeakReference<CircleImageView>(img);
        this.titleReference = new WeakReference<TextView>(title);
        this.hei = hei;
        context = ctx;
    }

    /**
     * Changes nothing when there are no cached matches or no match for this user id; otherwise the
     * border is five wide and green for status "online" and zero wide for any other status.
     */
    private void updateStatus(CircleImageView imageView, String id) {
        Matches matches = MivenixDataStore.getInstance().getMatches();
        if (matches != null) {
            Match match = matches.findByUserId(id);
            if (match != null) {
                if (match.getStatus().equals("online")) {
                    imageView.setBorderColor(imageView.getResources().getColor(R.color.green));
                    imageView.setBorderWidth(5);
                } else {
                    imageView.setBorderWidth(0);
                }
            }
        }
    }

    @Override
    protected MatchViewResult doInBackground(String... params) {
        try {
            // Callers must pass at least two strings: the sender id first, then the recipient id.
            String sentBy = params[0];
            String sentTo = params[1];

            // When the current user sent the message, the recipient is the one to show; for
            // example, sentBy equal to my id with sentTo "B" loads user "B".
            if (sentBy.equals(mivenixDataStore.getMe().getId())) {
                if (mivenixDataStore.getUser(sentTo) == null) {
                    mivenixDataStore.doUser(sentTo);
                }
                User user = mivenixDataStore.getUser(sentTo);
                if (mivenixDataStore.getPicture(user.getId()) == null) {
                    // Apart from which id they resolve, the two branches differ only in the
                    // argument given to getProfilePictureURL: 0 here, 1 in the other branch.
                    Bitmap aPicture = URLHelper.loadPictureFromURL(context, user.getProfilePictureURL(0));
                    Bitmap thumbnail = ImageUtility.createThumbnail(aPicture, hei);
                    // Recycle the source only when the thumbnail is a separate bitmap, so the
                    // cached image is never the one freed.
                    if (aPicture != thumbnail) aPicture.recycle();
                    mivenixDataStore.setPicture(user.getId(), thumbnail);
                }
                // The new flag is always false for message views.
                return new MatchViewResult(mivenixDataStore.getPicture(user.getId()), user.getFirstName(), false, user.getId());
            } else {
                if (mivenixDataStore.getUser(sentBy) == null) {
                    mivenixDataStore.doUser(sentBy);
                }
                User user = mivenixDataStore.getUser(sentBy);
                if (mivenixDataStore.getPicture(user.getId()) == null) {
                    Bitmap aPicture = URLHelper.loadPictureFromURL(context, user.getProfilePictureURL(1));
                    Bitmap thumbnail = ImageUtility.createThumbnail(aPicture, hei);
                    if (aPicture != thumbnail) aPicture.recycle();
                    mivenixDataStore.setPicture(user.getId(), thumbnail);
                }
                return new MatchViewResult(mivenixDataStore.getPicture(user.getId()), user.getFirstName(), false, user.getId());
            }
        } catch (MivenixException ex) {
            Logger.print(ex.getMessage());
        }
        // Reached only after a MivenixException; null leaves both views unchanged.
        return null;
    }

    @Override
    protected void onPostExecute(MatchViewResult result) {
        if (result != null) {
            CircleImageView imageView = imageViewReference.get();
            TextView textView = titleReference.get();
            if (imageView != null && result.getImage() != null) {
                imageView.setImageBitmap(result.getImage());
                // The view is made visible only once a picture is actually set, so a missing image
                // leaves it in its previous visibility.
                imageView.setVisibility(View.VISIBLE);
                updateStatus(imageView, result.getId());
            }
            // A null first name leaves the existing title text in place.
            if (textView != null && result.getName() != null) {
                textView.setText(result.getName());
            }
        }
    }
}
