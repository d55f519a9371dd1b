/*
 * Lets the user crop a picture and uploads the crop as the new profile photo. onCreate takes the
 * image from the intent extras, either as a Uri loaded through URLHelper or as a Bitmap under
 * data. It rejects a missing image or a width/height ratio outside 0.25 to 4. Accepting the crop
 * shows the progress dialog and starts MivenixUploadProfilePictureTask, which uploads, polls until
 * the upload is reported complete, reloads the user's own data and clears the picture cache. The
 * activity then finishes with a toast or an error dialog.
 */
package nl.mivenix.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import nl.mivenix.R;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.util.DialogError;

public class CropImageActivity extends MivenixActivity {

    private ProgressDialog dialog;

    /**
     * Shows the shared progress dialog; a call while it is already showing does nothing.
     */
    private void showWheeler(String message) {
        if(!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Returns null when loading fails, and onCreate reports that as a file error.
     */
    private Bitmap getImage(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = URLHelper.loadBitmap(this, uri);
        } catch(MivenixException te) {
            // bitmap already null
        }
        return bitmap;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing, so it is not left attached to the destroyed activity's
        // window.
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        MivenixDataStore.getInstance().analyticsStart(this);

        dialog = new ProgressDialog(this);

        // image is in extras, but can be given as Uri or as Bitmap
        Bundle extras = getIntent().getExtras();

        // The uri extra takes priority; the data Bitmap is read only when no uri is given.
        Uri uri = (Uri)extras.get("uri");
        Bitmap image;

        if(uri!=null) {
            image = getImage(uri);
        } else {
            image = (Bitmap)extras.get("data");
        }

        // the width/height ratio must lie between 0.25 and 4
        float ratio = 1;

        if(image==null) {
            Toast.makeText(this, getString(R.string.fileCreateError), Toast.LENGTH_SHORT).show();
            delayedFinish(0);

        } else {
            // Example: 1200x300 gives 4.0 and passes; 1300x300 gives about 4.33 and is rejected.
            ratio = ((float)image.getWidth()) / ((float) image.getHeight());
        }

        // When image is null, ratio stays 1, so only the file error toast is shown and not this
        // size toast.
        if(ratio > 4 || ratio <.25) {
            Toast.makeText(this, getString(R.string.pictureTooLarge), Toast.LENGTH_SHORT).show();
            delayedFinish(0);
        }

        // Checks both conditions again, so the crop view and accept button are set up only for a
        // usable image.
        if(image!=null && ratio >= .25 && ratio <=4) {
            final ImageCropView crop = (ImageCropView) findViewById(R.id.cropImage);

            crop.setImageBitmap(image);

            final ImageView accept = (ImageView) findViewById(R.id.accept);

            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bitmap croppedImage = crop.getCroppedImage();
                    showWheeler(getString(R.string.uploadPhoto));
                    new MivenixUploadProfilePictureTask(CropImageActivity.this).execute(croppedImage);
                }
            });

        }
    }

    /**
     * Returns null on success and a MivenixResult holding the exception on failure or timeout; a
     * null picture skips the upload and also counts as success.
     */
    private class MivenixUploadProfilePictureTask extends AsyncTask<Bitmap, Void, MivenixResult> {
        private MivenixDataStore tds = MivenixDataStore.getInstance();
        private AppCompatActivity context;

        public MivenixUploadProfilePictureTask(AppCompatActivity ctx) {
            context = ctx;
        }

        @Override
        protected MivenixResult doInBackground(Bitmap... params) {
            MivenixResult result = null;
            Bitmap picture = params[0];

            try {
                if(picture!=null) {
                    String uploadId = tds.doUploadProfilePicture(picture);
                    boolean completed = false;

                    // wait for response upload
                    int timeout = 180;
                    // Checks once per second, up to 180 checks, roughly three minutes. Once the
                    // upload is reported complete, it reloads the user's own data with doMe and
                    // wipes the cached own picture.
                    do {
                        if(tds.isUploadCompleted(uploadId)) {
                            tds.doMe();
                            tds.wipeMyPictureCache();
                            completed = true;
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                            // timeout is lowered only after a full sleep, so an interrupted sleep
                            // adds an extra check.
                            timeout--;
                        } catch(InterruptedException ie) {
                            // don't care
                        }
                    } while(timeout > 0);

                    // timeout
                    if(!completed) {
                        result = new MivenixResult(new MivenixException("timeout"));
                    }
                }
            } catch(MivenixException te) {
                result = new MivenixResult(te);
            }

            return result;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            // Skips all UI work if the activity is already destroyed, because the dialog, toast
            // and finish need a live activity.
            if(!CropImageActivity.this.isDestroyed()){
                if(CropImageActivity.this.dialog.isShowing()) {
                    CropImageActivity.this.dialog.dismiss();
                }

                if(result!=null) {
                    // Any failure, including the timeout, shows DialogError.fatal; the activity
                    // finishes in both cases.
                    DialogError.fatal(context, getResources().getString(R.string.error), getString(R.string.errorDetail));
                } else {
                    Toast.makeText(CropImageActivity.this, getString(R.string.profilePhotoUploaded), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }
    }
}
