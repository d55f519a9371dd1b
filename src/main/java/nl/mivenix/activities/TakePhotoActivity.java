/*
 * Camera screen that opens the camera in onResume and releases it in onPause. It asks for
 * permissions in onCreate and closes if they are denied. setCameraParameters fits the preview size
 * and frame rate to the high-quality camcorder profile and turns the preview for portrait. The
 * preview starts once the SurfaceView holder reports its surface. A tap on the accept view calls
 * takePicture, whose JPEG callback saves the file and hands its Uri to the crop screen.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.mivenix.R;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.android.PermissionHelper;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.util.StringUtils;

/**
 * Full-screen portrait camera screen. A tap on the accept view saves the picture as a JPEG under
 * the public Pictures/Mivenix folder, then opens CropImageActivity unless a "noCrop" extra was
 * passed. The TextureView callbacks do nothing; the preview is drawn through the SurfaceView
 * holder.
 */
public class TakePhotoActivity extends MivenixActivity implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    /**
     * Null whenever released. initCamera opens it only while null, so it is opened at most once
     * per resume.
     */
    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private CamcorderProfile camcorderProfile;
    private File pictureFile;
    private Uri pictureUri;
    /**
     * Only whether this is null matters. Any "noCrop" extra keeps the screen open after a save.
     */
    private String noCrop;
    private PermissionHelper permHelper;
    /**
     * Plays the system key-click effect when the shutter fires.
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    };
    /**
     * If no file can be made or saving fails, a toast is shown and the screen closes. With
     * "noCrop" set, the screen stays open after a successful save, with the preview running again.
     */
    private final Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                Toast.makeText(TakePhotoActivity.this, getString(R.string.fileCreateError), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                pictureUri = Uri.fromFile(pictureFile);
                try {
                    // data is the JPEG buffer, because takePicture registers mPicture as the JPEG
                    // callback. A MivenixException from the save is handled like a missing file.
                    ImageUtility.save(data, 270, pictureFile);
                    if (noCrop == null) {
                        startCropActivity();
                    } else {
                        // The preview stops for each picture; it runs again for the next one.
                        camera.startPreview();
                    }

                } catch (MivenixException e) {
                    Toast.makeText(TakePhotoActivity.this, getString(R.string.fileCreateError), Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }
    };

    /**
     * The picture's file Uri goes to CropImageActivity under the "uri" extra. Finishing afterwards
     * removes this screen from the back stack, so Back from the crop screen does not return here.
     */
    public void startCropActivity() {
        Intent intent = new Intent(TakePhotoActivity.this, CropImageActivity.class);
        intent.putExtra("uri", pictureUri);
        startActivity(intent);
        finish();
    }
    /** Create a File for saving an image or video */
    private  File getOutputMediaFile(){
        // Returns null, after a toast, when the Mivenix folder is missing and mkdirs fails;
        // onPictureTaken then shows its own toast and closes. Names follow IMG_yyyyMMdd_HHmmss.jpg
        // with one-second resolution, so two saves in the same second get the same name.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mivenix");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        File ret = null;
        // Because of short-circuit evaluation, mkdirs is tried only when the folder does not exist
        // yet.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Toast.makeText(this, getString(R.string.fileCreateError), Toast.LENGTH_SHORT).show();

        } else {
            // Create a media file name
            String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
            ret = new File(StringUtils.merge(mediaStorageDir.getPath(), File.separator, "IMG_", timeStamp, ".jpg"));
        }

        return ret;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes three lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_photo);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The cast throws ClassCastException if "noCrop" holds a non-String value.
            noCrop = (String) extras.get("noCrop");
        }
        permHelper = new PermissionHelper(this, true, true, true, true, false);
        permHelper.applyPermissions();

        // The profile is used only as limits: its frame width, height and rate bound the preview
        // in setCameraParameters.
        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        surfaceView = (SurfaceView) findViewById(R.id.CameraView);

        holder = surfaceView.getHolder();
        holder.addCallback(this);

        surfaceView.setClickable(true);

        ImageView accept = (ImageView) findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // Raw and postview callbacks are null, so only the shutter callback and the JPEG
                // callback run.
                camera.takePicture(shutterCallback, null, null, mPicture);
                Toast.makeText(TakePhotoActivity.this, getString(R.string.fileProcessing), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * If the helper reports false, a toast is shown and the screen closes. If it throws
     * MivenixException, the result goes to the base implementation instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,int[] grantResults) {
        try
        {
            if(!permHelper.onRequestPermissionsResult(requestCode, permissions, grantResults))
            {
                Toast.makeText(this,getString(R.string.permission_denied),Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        catch(MivenixException e)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Picks the largest supported preview size that fits the profile frame in both width and
     * height. For example, with a 1920x1080 profile and sizes 1280x720 (921,600 px), 1920x1080
     * (2,073,600 px) and 2560x1440 (too wide), it picks 1920x1080. If no size fits, the camera's
     * default preview size stays.
     */
    private void setCameraParameters() {
        Camera.Parameters p = camera.getParameters();

        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        /* Check to see if CamcorderProfile.videoFrameWidth SxS are ok to set everything to. */
        Camera.Size result = null;
        for (Camera.Size s : sizes) {
            if (s.width <= camcorderProfile.videoFrameWidth && s.height <= camcorderProfile.videoFrameHeight) {
                if (result == null) {
                    result = s;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = s.width * s.height;

                    if (newArea > resultArea)
                        result = s;
                }
            }
        }

        if (result != null) //we set the preview if we found a result from getSupportedPreviewSizes.
        {
            p.setPreviewSize(result.width, result.height);
        }

        p.setPreviewFrameRate(camcorderProfile.videoFrameRate);
        p.set("orientation", "portrait");
        // Rotates the preview by 90 degrees to match the fixed portrait orientation set in
        // onCreate.
        camera.setDisplayOrientation(90);
        camera.setParameters(p);

    }

    /**
     * Uses the front-facing id when the device has more than one camera. Otherwise Camera.open()
     * takes the default back-facing camera.
     */
    private void initCamera() {

        if (camera == null) {
            if (Camera.getNumberOfCameras() > 1) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT); // attempt to get a Camera instance
            } else {
                camera = Camera.open();
            }
            setCameraParameters();
        }
    }

    /**
     * The preview stops before release, and clearing the field lets initCamera open the camera
     * again on the next resume.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Attaches the preview to the new surface and starts it. On IOException the message is logged
     * and no preview is shown.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.print(e.getMessage());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    /**
     * Only the preview stops here; the camera itself stays open until onPause releases it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
