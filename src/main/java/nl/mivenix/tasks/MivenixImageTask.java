/*
 * Downloads one image in the background and puts it into a circular image view when the download
 * succeeds. The view is held through a WeakReference, so it is not kept alive while the download
 * runs. Failures are logged and leave the view unchanged.
 */
package nl.mivenix.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.net.URL;

import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;

public class MivenixImageTask extends AsyncTask<URL, Void, ImageResult> {
    private final WeakReference<CircleImageView> imageViewReference;
    private Context context;

    public MivenixImageTask(Context ctx, CircleImageView img) {
        this.imageViewReference = new WeakReference<>(img);
        context = ctx;
    }

    @Override
    protected ImageResult doInBackground(URL... params) {
        try {
            Bitmap aPicture = URLHelper.loadPictureFromURL(context, params[0]);
            return new ImageResult(aPicture, params[0]);
        } catch (MivenixException e) {
            Logger.print(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ImageResult result) {
        if (result != null) {
            CircleImageView imageView = imageViewReference.get();
            // The reference is empty if the view was collected before the download finished; in
            // that case the bitmap is dropped.
            if (imageView != null) {
                imageView.setImageBitmap(result.image);
            }
        }
    }
}
