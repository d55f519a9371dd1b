/*
 * Loads one grid thumbnail in the background and then makes it clickable. A loaded image opens the
 * full-image viewer together with the gallery, and a video opens a web view for its address. The
 * view is held weakly so a pending download does not keep a discarded view alive. If the load
 * fails, the result is null and the view is left as it was.
 */
package nl.mivenix.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URL;

import nl.mivenix.activities.InstagramWebActivity;
import nl.mivenix.activities.ViewImageActivity;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;

public class MivenixGridImageTask extends AsyncTask<URL, Void, ImageResult> {
    /**
     * Cloned from the caller's array so later changes to that array do not alter what the viewer
     * receives.
     */
    private String[] imgCollection;
    private final WeakReference<ImageView> imageViewReference;
    private Context context;
    private boolean isVideo;

    public MivenixGridImageTask(Context ctx, ImageView img, String[] gallery, boolean isv) {
        this.imageViewReference = new WeakReference<>(img);
        this.context = ctx;
        if (gallery != null)
            this.imgCollection = gallery.clone();
        isVideo = isv;
    }

    @Override
    protected ImageResult doInBackground(URL... params) {
        try {
            Bitmap aPicture = URLHelper.loadPictureFromURL(context, params[0]);
            return new ImageResult(aPicture, params[1]);
        } catch (MivenixException e) {
            Logger.print(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(final ImageResult result) {
        if (result != null) {
            final ImageView imageView = imageViewReference.get();
            // The view may have been collected or reused after the download started; in that case
            // nothing is set.
            if (imageView != null) {
                imageView.setImageBitmap(result.image);
                // The click handler is attached only after a successful load, so this task gives
                // no click action to a view whose image failed.
                if (!isVideo) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(imageView.getContext(), ViewImageActivity.class);
                            // REORDER_TO_FRONT brings an existing viewer activity forward instead
                            // of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("https://cdn.mivenix.nl/", result.url);
                            // The gallery extra is added only when a gallery was given at
                            // construction.
                            if (imgCollection != null)
                                intent.putExtra("gallery", imgCollection);

                            imageView.getContext().startActivity(intent);
                        }
                    });
                } else {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Intent intent = new Intent(imageView.getContext(), InstagramWebActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("user.video", result.url.toString());
                            imageView.getContext().startActivity(intent);
                        }
                    });
                }
            }
        }
    }
}
