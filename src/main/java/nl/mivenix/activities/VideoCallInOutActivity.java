/*
 * Shows a full-screen, portrait ringing screen for a video call, either incoming (with an accept
 * button) or outgoing, over a live camera preview. onCreate reads the call ids and direction from
 * the intent extras and marks the call expired when its event time is more than 50 s old. onResume
 * opens the camera, starts a 50 s auto-close timer, plays a looping ring or dial tone and
 * registers socket callbacks for hangup and accept. onPause undoes each of these. Accepting,
 * locally or through the socket event, opens VideoChatActivity, and hanging up tells the server
 * before the screen closes.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import java.io.IOException;
import java.util.List;

import nl.mivenix.R;
import nl.mivenix.android.CameraUtil;
import nl.mivenix.android.PermissionHelper;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.model.User;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.tasks.MivenixUserTask;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class VideoCallInOutActivity extends MivenixActivity implements SurfaceHolder.Callback, MivenixTaskInterface,
                TextureView.SurfaceTextureListener{

    /**
     * Id of the user whose picture and first name are shown; it is also passed on to the chat
     * screen and compared with the sender of a hangup event.
     */
    private String user_id;
    private String match_id;
    /**
     * Shared singleton that makes the server calls, caches users and pictures, and holds the
     * socket callbacks.
     */
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    private PermissionHelper permHelper;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;
    /**
     * Opened in onResume through initCamera and set back to null by releaseCamera, so a later
     * resume opens it again.
     */
    private Camera camera;
    private CamcorderProfile camcorderProfile;
    private CountDownTimer countDowntimer;
    /**
     * Set while an accept request is running, so repeated taps send only one request.
     */
    private boolean accept_clicked;
    /**
     * True for an outgoing call. It stays false when the extra is missing, so the screen then
     * behaves as an incoming call.
     */
    private boolean isOut;
    private MediaPlayer player;
    /**
     * Set once in onCreate. It hides the buttons, skips the tone and picks the expired text in
     * refreshData.
     */
    private Boolean callExpired = false;

    /**
     * Passes the match and user ids on to the chat screen and closes this one, so returning does
     * not show the ringing screen again.
     */
    private void startVideoChat(){
        Intent intent = new Intent(this, VideoChatActivity.class);
        intent.putExtra("matchId", match_id);
        intent.putExtra("id", user_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the hangup with the given reason off the main thread, then closes the screen.
     */
    private void hangup(final String reason)
    {
        new AsyncTask<Void,Void,MivenixResult>()
        {
            @Override
            protected MivenixResult doInBackground(Void... params) {
                // Stays null on success. A MivenixException is wrapped rather than thrown, so the
                // task always reaches onPostExecute.
                MivenixResult error=null;
                try {
                    mivenixDataStore.doVideoHangup(match_id, reason);
                }catch(MivenixException ex)
                {
                    error = new MivenixResult(ex);
                }
                return error;
            }

            @Override
            protected void onPostExecute(MivenixResult error)
            {
                // The screen closes whether or not the server call failed. The check avoids a
                // second finish when back press or the timer already closed it.
                if (!isFinishing())
                    finish();
            }

        }.execute();
    }

    private void setFontFace(int id, Typeface typeface)
    {
        TextView tv = (TextView) findViewById(id);
        tv.setTypeface(typeface);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // getExtras gives null when the intent has no extras, so this screen needs at least the id
        // and matchId extras.
        Bundle bundles = getIntent().getExtras();
        user_id = (String) bundles.get("id");
        match_id = (String) bundles.get("matchId");
        //The extra is passed as a string, so convert it manually
        String callOut = (String) bundles.get("vidcallout");
        if (callOut !=null)
            isOut = Boolean.valueOf(callOut);
        // The extra holds the event time in milliseconds as a string. For example, an event 60000
        // ms old gives 60000 > 50000, so the call is expired. One exactly 50000 ms old is not.
        String time = (String) bundles.get("vidcallexpired");
        if (time != null){
            long timeNow = System.currentTimeMillis();
            long timeAtEvent = Long.valueOf(time);
            if (timeNow -timeAtEvent > 50000)
                callExpired = true;
        }
        setContentView(R.layout.activity_videocallout);
        mivenixDataStore.analyticsStart(this);

        // Permissions are requested before the camera is opened in onResume. A refusal is handled
        // in onRequestPermissionsResult.
        permHelper = new PermissionHelper(this, true, true, true, true, false);
        permHelper.applyPermissions();
        // The high-quality profile's frame size and rate are later used to pick the preview size
        // in setCameraParameters.
        camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        surfaceView = (SurfaceView) findViewById(R.id.CameraView);
        holder = surfaceView.getHolder();
        // The camera preview starts only in surfaceCreated, once this holder's surface exists.
        holder.addCallback(this);
        surfaceView.setClickable(true);
        TextureView textureView = (TextureView) findViewById(R.id.videoView);
        textureView.setSurfaceTextureListener(this);
        // A negative x scale mirrors the video view horizontally.
        textureView.setScaleX(-1);

       // An expired call closes at once. The layout is set first, so onResume, which still runs,
       // finds its views in place.
       if (callExpired){
            ImageView hangup = (ImageView) findViewById(R.id.hangup);
            hangup.setVisibility(View.INVISIBLE);
            finish();
        }
        else {
        if (!isOut) {
            ImageView acceptButton  = (ImageView) findViewById(R.id.accept);
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Ignore clicks while an accept request is still running
                    if (!accept_clicked) {
                        // Cleared again in onPostExecute, so after a failed request the user can
                        // tap again.
                        accept_clicked = true;
                        new AsyncTask<Void, Void, MivenixResult>() {
                            @Override
                            protected MivenixResult doInBackground(Void... params) {
                                MivenixResult error = null;
                                try {
                                    mivenixDataStore.doVideoAccept(match_id);
                                } catch (MivenixException ex) {
                                    error = new MivenixResult(ex);
                                }
                                return error;
                            }

                            @Override
                            protected void onPostExecute(MivenixResult error) {
                                // Cleared before the branches, so a later tap works whatever the
                                // outcome was.
                                accept_clicked = false;
                                if (isFinishing())
                                    Logger.print("VideoCallInOut already finishing");
                                else if (error != null)
                                {
                                    Toast.makeText(VideoCallInOutActivity.this, getString(R.string.errorDetail),
                                            Toast.LENGTH_SHORT).show();
                                }
                                else
                                    startVideoChat();
                            }
                        }.execute();
                    }
                }

            });
        }
        ImageView hangup = (ImageView) findViewById(R.id.hangup);
        hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button sends the same "refused" reason for incoming and outgoing calls.
                hangup("refused");
            }

        });
        hangup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        try {
            // False means a needed permission was denied. The screen cannot work without it, so it
            // closes.
            if (!permHelper.onRequestPermissionsResult(requestCode, permissions, grantResults))
            {
                Toast.makeText(VideoCallInOutActivity.this, getString(R.string.permission_denied),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }catch (MivenixException ex)
        {
            // When the helper throws, the result is handed to the base class instead.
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
        // Returning false leaves the SurfaceTexture unreleased by the view.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Asks CameraUtil for a preview size based on the supported video and preview sizes and the
     * profile's frame size, then sets that size and the profile's frame rate. The display is
     * rotated 90 degrees to match the locked portrait orientation. The parameters take effect only
     * in the final setParameters call.
     */
    private void setCameraParameters() {
        Camera.Parameters cameraParams = camera.getParameters();
        List<Camera.Size> mSupportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
        List<Camera.Size> mSupportedVideoSizes = cameraParams.getSupportedVideoSizes();
        Camera.Size optimalSize = CameraUtil.getOptimalVideoSize(mSupportedVideoSizes, mSupportedPreviewSizes,
                camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
        cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
        cameraParams.setPreviewFrameRate(camcorderProfile.videoFrameRate);
        cameraParams.set("orientation", "portrait");
        Logger.print(cameraParams.flatten());
        camera.setDisplayOrientation(90);
        camera.setParameters(cameraParams);
    }

    /**
     * Opens the camera only when none is held, so a repeated resume does not open it twice.
     * Camera.open signals a busy or missing camera with a RuntimeException, which ends in a fatal
     * error dialog here.
     */
    private void initCamera()
    {
        try {
            if (camera == null) {
                camera = getCamera();
                setCameraParameters();
            }
        }catch (RuntimeException ex)
        {
            DialogError.fatal(this, getString(R.string.error), getString(R.string.cameraError));
        }
    }

    // Prefers the front camera when more than one camera is available
    private Camera getCamera()
    {
        Camera camera = null;
        if (Camera.getNumberOfCameras()>1)
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        else
            camera = Camera.open();

        return camera;
    }

    /**
     * Stops the preview before releasing and clears the field, so a second call, from
     * surfaceDestroyed and onPause, does nothing.
     */
    private void releaseCamera()
    {
        if (camera !=null)
        {
            camera.stopPreview();
            camera.release();
            camera=null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A cached user is shown at once. Otherwise the user task loads it with a picture 250 dp
        // wide in pixels and calls back onPostExecute, which then runs refreshData.
        User user = mivenixDataStore.getUser(user_id);
        if (user == null) {
            MivenixUserTask getPicTask = new MivenixUserTask(this, (int) CommonUtil.convertDpToPixel(getResources(), 250),
                    this);
            getPicTask.execute(user_id);
        }
        else
            refreshData();

        initCamera();
        // Closes the screen after 50000 ms. The ticks every 1000 ms do nothing, and onPause
        // cancels the timer.
        countDowntimer = new CountDownTimer(50000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    finish();
                }
            }.start();

        // start playing the ringing or dialing sound, looping; create gives null for a sound it
        // cannot play (no default ringtone set, or an unreadable one), and the call rings silently
        if (!callExpired){
            if (!isOut) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                player = MediaPlayer.create(this,uri);
            }
            else
                player = MediaPlayer.create(this, R.raw.dialing_tone_eu);

            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        // The callbacks are registered on every resume and removed in onPause, so events are only
        // handled while the screen is visible.
        try {
            attachEvents();
        }catch (MivenixException ex)
        {
            DialogError.fatal(this, this.getString(R.string.error), this.getString(R.string.errorDetail));
        }
    }

    private void attachEvents() throws MivenixException
    {
        // Clears the defaults before adding this screen's two callbacks. setAllListeners is called
        // last, after both are registered.
        mivenixDataStore.clearDefaultsCallbacks();
        mivenixDataStore.registerCallback("video_hangup", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument is the event's JSON body. Events for other matches are
                // ignored.
                JSONObject message = (JSONObject)args[0];
                final String vh_matchId = JSONUtil.getString("matchId", message);
                final String vh_userId = JSONUtil.getString("userId", message);
                final String reason = JSONUtil.getString("reason",message);
                if (match_id.equals(vh_matchId)) {
                    // Socket callbacks arrive off the main thread, so the toast and finish are
                    // posted to the main looper.
                    Handler handler = new Handler(VideoCallInOutActivity.this.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A toast appears only when the other user hung up. Only the reason
                            // "refused" shows the refused text; any other reason shows the leave
                            // text. In both cases the screen closes.
                            if (!user_id.equals(vh_userId)) {
                                if ("refused".equals(reason))
                                    Toast.makeText(VideoCallInOutActivity.this,
                                            getString(R.string.remotePeerRefused),
                                            Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(VideoCallInOutActivity.this,
                                            getString(R.string.remotePeerLeave),
                                            Toast.LENGTH_SHORT).show();
                            }
                            delayedFinish(0);
                        }
                    });
                }
            }
        });
        // The remote side accepted, so the caller side moves into the chat the same way a local
        // accept does.
        mivenixDataStore.registerCallback("video_accept", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject message = (JSONObject)args[0];
                String vh_matchId = JSONUtil.getString("matchId", message);
                Logger.print("video_accept " + message.toString() + "{ this is " + match_id + "} ");
                if (match_id.equals(vh_matchId)) {

                    Handler handler = new Handler(VideoCallInOutActivity.this.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startVideoChat();
                        }
                    });

                }
            }
        });
        mivenixDataStore.setAllListeners();
    }

    private void detachEvents() throws MivenixException
    {
        mivenixDataStore.unregisterCallbacks();
    }

    @Override
    public void onBackPressed() {
        // The base class closes the screen first. Because of that, hangup's later finish is
        // skipped through its isFinishing check.
        super.onBackPressed();
        hangup("refused");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Errors while removing callbacks are ignored so the camera, timer and player are still
        // released.
        try {
            detachEvents();
        }catch (MivenixException ex)
        {

        }
        releaseCamera();
        countDowntimer.cancel();
        // Stops and frees the ring or dial tone. The player is null when no tone was started.
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Fills in the caller's picture, first name and status text from the data store cache, so the
     * user must already be loaded. The status text is expired first, then calling for outgoing
     * calls, otherwise being called. Text sizes are in points.
     */
    private void refreshData()
    {
        Typeface titleFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "Montserrat-Regular.otf");
        CircleImageView civ = (CircleImageView) findViewById(R.id.callingUserPicture);
        Bitmap userPicture = mivenixDataStore.getPicture(user_id);
        civ.setImageBitmap(userPicture);
        civ.setBorderColor(ContextCompat.getColor(this,R.color.white));
        civ.setBorderWidth(3);
        civ.setVisibility(View.VISIBLE);
        User user = mivenixDataStore.getUser(user_id);
        TextView callingUser = (TextView) findViewById(R.id.callingUser);
        callingUser.setText(user.getFirstName());
        callingUser.setTextColor(ContextCompat.getColor(this,R.color.white));
        callingUser.setTextSize(TypedValue.COMPLEX_UNIT_PT, 22);
        setFontFace(R.id.callingUser, titleFace);
        TextView callingNow = (TextView) findViewById(R.id.phoneRigning);
        if(callExpired)
            callingNow.setText(getString(R.string.videoCallExpired));
        else if (isOut)
            callingNow.setText(getString(R.string.callingUser));
        else
            callingNow.setText(getString(R.string.youAreCalled));

        callingNow.setTextColor(getResources().getColor(R.color.white));
        callingNow.setTextSize(TypedValue.COMPLEX_UNIT_PT, 20);
        setFontFace(R.id.phoneRigning, titleFace);

    }

    /**
     * Callback of the user task started in onResume. On an error the picture and name stay unset.
     */
    @Override
    public void onPostExecute(MivenixResult error)
    {
        if ((error==null) && !isFinishing())
            refreshData();
    }

    /**
     * Starts the preview only if onResume already opened the camera. An IOException from attaching
     * the surface is only logged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera!=null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        }catch (IOException ex)
        {
            Logger.print(ex.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Frees the camera when its preview surface goes away. onPause does the same, and a second
     * call is harmless.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
