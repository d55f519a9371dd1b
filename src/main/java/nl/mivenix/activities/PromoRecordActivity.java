/*
 * Records a short promo video with the front camera when the device has more than one camera,
 * replays it in a loop, and on accept stores a thumbnail and a blurred background and uploads it.
 * onResume opens and configures the camera and adds the surface callback, so surfaceCreated starts
 * the preview. The record button unlocks the camera to a MediaRecorder and starts a 10-second
 * countdown. The stop button or the end of the countdown calls stopRecording, which stops the
 * recorder, takes the camera back, swaps the buttons and shows the looping playback. Accept hands
 * the file to MivenixUploadMyPromoTask, whose result returns through onPostExecute. onPause
 * releases the recorder before the camera, and onDestroy releases the player.
 */
package nl.mivenix.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import nl.mivenix.R;
import nl.mivenix.android.CameraUtil;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.android.PermissionCheck;
import nl.mivenix.android.PermissionHelper;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.tasks.MivenixUploadMyPromoTask;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;

public class PromoRecordActivity extends MivenixActivity implements SurfaceHolder.Callback, MivenixTaskInterface, TextureView.SurfaceTextureListener {
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private Camera camera;
    private SurfaceView surfaceView;
    private PermissionHelper permHelper;
    private CamcorderProfile camcorderProfile;
    /**
     * Milliseconds per second, used both for the timer tick and for the recorder's duration limit.
     */
    private static long MS = 1000;
    /**
     * Recording limit in seconds. It drives both the countdown timer and
     * MediaRecorder.setMaxDuration.
     */
    private static int MAX_DURATION = 10;
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    /**
     * Temp file of the latest recording. It is set in startRecording and then played, accepted or
     * deleted.
     */
    private File aRecording = null;
    /**
     * Counts timer ticks, so the display shows MAX_DURATION minus ticks seen.
     */
    private int cnt = 0;
    private CountDownTimer countDownTimer;
    /**
     * One player for the life of the activity; it loops the recording on the TextureView and is
     * released in onDestroy.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private void takeFirstFrame(final String path) {
        // The first frame is scaled to the store's required width.
        final Bitmap firstFrame = ImageUtility.getFirstFrame(path, mivenixDataStore.getReqWidth());
        if (firstFrame != null) {
            mivenixDataStore.setPromoThumbnail(firstFrame);

            // A blurred copy is saved as PNG to the promo background file. PNG is lossless, so the
            // quality value 99 has no effect. A failed write is only logged, and the thumbnail
            // stays set.
            File f = CommonUtil.getPromoBG(this);
            FileOutputStream fOut;
            try {
                fOut = new FileOutputStream(f);
                final Bitmap bg = ImageUtility.applyBlur(firstFrame, getApplicationContext());
                bg.compress(Bitmap.CompressFormat.PNG, 99, fOut);
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                Logger.print(e.getMessage());
            }
        }
    }

    private void uploadVideo() {
        // The uploading flag is set before the task starts, and onPostExecute clears it whatever
        // the outcome.
        mivenixDataStore.setIsPromoUploading(true);
        new MivenixUploadMyPromoTask(this, this).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_record);

        mivenixDataStore.analyticsStart(this);

        permHelper = new PermissionHelper(this, true, true, true, true, false);
        permHelper.applyPermissions();
        // QUALITY_HIGH fixes the frame size, frame rate and file format used for the preview size,
        // the recorder and the output file suffix.
        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        surfaceView = (SurfaceView) this.findViewById(R.id.CameraView);

        holder = surfaceView.getHolder();
        holder.addCallback(this);
        surfaceView.setClickable(true);

        final TextView countdown = (TextView) this.findViewById(R.id.countdown);

        // One tick per second over 10 seconds. After the first tick, cnt is 1 and secondsLeft is
        // 9, shown as "00:00:09". Seconds are not reduced modulo 60, which is fine while the limit
        // stays under a minute.
        countDownTimer = new CountDownTimer(MAX_DURATION * MS, MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                ++cnt;
                long secondsLeft = MAX_DURATION - cnt;

                int minutes = (int) (secondsLeft / 60);
                int hours = minutes / 60;
                minutes = minutes % 60;
                countdown.setText(String.format("%02d:%02d:%02d", hours, minutes, secondsLeft));
            }

            @Override
            public void onFinish() {
                // Reset so the display starts over on the next count.
                cnt = 0;
                stopRecording();
            }
        };

        final ImageView startRecord = (ImageView) this.findViewById(R.id.record);
        final ImageView stopRecord = (ImageView) this.findViewById(R.id.stoprecord);
        final ImageView accept = (ImageView) this.findViewById(R.id.accept);

        // start recording
        startRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
                countDownTimer.start();
                startRecord.setVisibility(View.INVISIBLE);
                stopRecord.setVisibility(View.VISIBLE);
            }
        });

        // stop recording
        stopRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an existing file is turned into a thumbnail, stored as the promo candidate
                // and uploaded. The screen closes in either case.
                if (aRecording.exists()) {
                    takeFirstFrame(aRecording.getAbsolutePath());
                    mivenixDataStore.setPromoCandidate(aRecording.getAbsolutePath());
                    uploadVideo();
                }
                finish();
            }
        });

        TextureView videoView = (TextureView) this.findViewById(R.id.videoView);
        videoView.setSurfaceTextureListener(this);
        // A scale of -1 on X mirrors playback horizontally.
        videoView.setScaleX(-1f);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // False means a permission was refused, so the screen closes. A MivenixException hands
            // the result to the default handling.
            if (!permHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (MivenixException e) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Plays the recording on the TextureView as soon as its surface exists. A player that is
        // still playing is stopped and reset first, so setDataSource can be called again.
        mediaPlayer.setSurface(new Surface(surface));

        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(aRecording.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.errorDetail), Toast.LENGTH_SHORT).show();
        }

        // Restarting on completion makes playback loop until the screen is destroyed.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.start();
            }

        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Nothing here keeps or reuses the SurfaceTexture, so the TextureView releases it.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    private void startPlaying() {
        SurfaceView sv = (SurfaceView) this.findViewById(R.id.CameraView);
        // Hides the camera preview and the recording status and shows the playback view, whose
        // surface then becomes available and starts the player.
        sv.setVisibility(View.INVISIBLE);

        RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.recordstatus);
        rl.setVisibility(View.INVISIBLE);

        TextureView videoView = (TextureView) this.findViewById(R.id.videoView);
        videoView.setVisibility(View.VISIBLE);
    }

    private void stopRecorder() {
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // for example when stop follows start too closely. The unusable file is then
                // deleted and the screen closes.
                recorder.stop();
            } catch (RuntimeException e) {
                Toast.makeText(this, getString(R.string.noVideo), Toast.LENGTH_SHORT).show();
                aRecording.delete();
                finish();
            }
            recorder.reset();
        }
    }

    private void stopRecording() {
        final ImageView startRecord = (ImageView) this.findViewById(R.id.record);
        final ImageView stopRecord = (ImageView) this.findViewById(R.id.stoprecord);
        final ImageView accept = (ImageView) this.findViewById(R.id.accept);
        final TextView countdown = (TextView) this.findViewById(R.id.countdown);

        // The countdown display is forced to 00:00:00 whether the stop came from the button or the
        // timer.
        countdown.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
        stopRecorder();

        // Cancelling also covers a manual stop, so onFinish cannot call stopRecording a second
        // time.
        countDownTimer.cancel();

        if (camera != null) {
            try {
                // reconnect and lock take the camera back from the MediaRecorder, which got it
                // through camera.unlock in startRecording.
                camera.reconnect();
            } catch (IOException e) {
                Logger.print(e.getMessage());
            }
            camera.lock();
        }

        startRecord.setVisibility(View.INVISIBLE);
        stopRecord.setVisibility(View.INVISIBLE);
        accept.setVisibility(View.VISIBLE);

        startPlaying();
        // The recorder is released last, after stopRecorder has already stopped and reset it.
        releaseRecorder();
    }

    private void setCameraParameters() {
        final Camera.Parameters params = camera.getParameters();

        List<Size> mSupportedPreviewSizes = params.getSupportedPreviewSizes();
        List<Size> mSupportedVideoSizes = params.getSupportedVideoSizes();
        // Picks the supported size best suited to the profile's frame size from the supported
        // video and preview sizes.
        Size optimalSize = CameraUtil.getOptimalVideoSize(mSupportedVideoSizes,
                mSupportedPreviewSizes, camcorderProfile.videoFrameWidth,
                camcorderProfile.videoFrameHeight);

        params.setPreviewSize(optimalSize.width, optimalSize.height);
        params.setPreviewFrameRate(camcorderProfile.videoFrameRate);
        params.set("orientation", "portrait");

        Logger.print(params.flatten());
        // A rotation of 90 shows the preview upright in the fixed portrait orientation.
        camera.setDisplayOrientation(90);

        camera.setParameters(params);
    }

    private void initCamera() {
        if (camera == null) {
            // Camera id CAMERA_FACING_FRONT is used only when the device reports more than one
            // camera; otherwise Camera.open() picks the default.
            if (Camera.getNumberOfCameras() > 1)
                camera = Camera.open(CameraInfo.CAMERA_FACING_FRONT);
            else
                camera = Camera.open();
            setCameraParameters();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            // The surface callback is removed as well; onResume adds it back after reopening the
            // camera.
            holder.removeCallback(this);
            camera.release();
            // Setting this to null lets initCamera open the camera again on the next resume.
            camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        File f = CommonUtil.getPromoBG(this);
        // Any background and thumbnail left over from an earlier visit are discarded before a new
        // recording.
        f.delete();
        mivenixDataStore.setPromoThumbnail(null);
        initCamera();
        // releaseCamera removed the surface callback, so surfaceCreated can show the reopened
        // camera's preview; the holder adds a callback only once.
        holder.addCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recorder is released before the camera it uses.
        releaseRecorder();
        releaseCamera();
    }

    private void startRecording() {
        // The camera must be unlocked before MediaRecorder.setCamera can use it.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);

        PermissionCheck permCheck = new PermissionCheck(this);
        // An audio source is only added when this permission check passes. The video source is
        // always set, and both are set before setProfile, which applies the format and encoders.
        if (permCheck.checkPermissions(false, true, false, false, false))
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

        recorder.setProfile(camcorderProfile);
        recorder.setPreviewDisplay(holder.getSurface());

        // The file suffix follows the profile's output format: .3gp for THREE_GPP, and .mp4 for
        // MPEG_4 and any other format.
        if (camcorderProfile.fileFormat == MediaRecorder.OutputFormat.THREE_GPP) {
            try {
                aRecording = File.createTempFile("mypromovideo", ".3gp", Environment.getExternalStorageDirectory());
                recorder.setOutputFile(aRecording.getAbsolutePath());
            } catch (IOException e) {
                DialogError.fatal(this, getString(R.string.error), getString(R.string.writeError));
            }

        } else if (camcorderProfile.fileFormat == MediaRecorder.OutputFormat.MPEG_4) {
            try {
                aRecording = File.createTempFile("mypromovideo", ".mp4", Environment.getExternalStorageDirectory());
                recorder.setOutputFile(aRecording.getAbsolutePath());
            } catch (IOException e) {
                DialogError.fatal(this, getString(R.string.error), getString(R.string.writeError));
            }

        } else {
            try {
                aRecording = File.createTempFile("mypromovideo", ".mp4", Environment.getExternalStorageDirectory());
                recorder.setOutputFile(aRecording.getAbsolutePath());
            } catch (IOException e) {
                DialogError.fatal(this, getString(R.string.error), getString(R.string.writeError));
            }
        }

        // 1000 × 10 = 10000 ms, matching the countdown.
        recorder.setMaxDuration((int) MS * MAX_DURATION);

        try {
            // The orientation hint must be set before prepare. A value of 270 marks the portrait
            // front-camera recording's rotation for playback.
            recorder.setOrientationHint(270);
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            Toast.makeText(this, getString(R.string.noVideo), Toast.LENGTH_SHORT).show();
            finish();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.noVideo), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview starts once the surface exists, using the camera opened in onResume
            // before the callback was added.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.print(e.getMessage());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null)
            camera.stopPreview();
    }

    @Override
    public void onPostExecute(MivenixResult mivenixResult) {
        // The flag is cleared whatever the result. Null means the upload succeeded and closes the
        // screen; anything else shows a fatal error.
        mivenixDataStore.setIsPromoUploading(false);

        if (mivenixResult == null) {
            finish();
        } else {
            DialogError.fatal(this, getResources().getString(R.string.error), getString(R.string.errorDetail));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
    }
}
