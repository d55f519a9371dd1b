/*
 * Facebook login screen with a decorative particle animation. onStart places seven
 * ParticleCountDownTimer instances at random points along the top edge of the bottom image and
 * starts them; onPause stops them. onCreate keeps any notification extras in fields, building a
 * fallback data string when needed. If the activity was launched with extras and has no token,
 * onCreate presses the login button itself. onResume checks connectivity and runs MivenixLoginTask
 * when a token already exists.
 */
package nl.mivenix.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import nl.mivenix.R;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.android.ParticleCountDownTimer;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.tasks.MivenixLoginTask;
import nl.mivenix.tasks.MivenixLogoutTask;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;

/**
 * Facebook login screen. Once a token exists, MivenixLoginTask runs, and onPostExecute either shows
 * a fatal error or opens CardDeckActivity, forwarding any notification extras.
 */
public class LoginActivity extends AppCompatActivity implements MivenixTaskInterface, View.OnClickListener {

    private CallbackManager callbackManager;
    private LoginManager loginManager;
    private ImageView fb, bottom;
    /**
     * Number of particle timers created in onStart and stopped in onPause.
     */
    private final int N = 7;
    private String data, type, extra, timestamp;
    /**
     * Static, so the array is shared by all instances of this activity; onStart replaces it with a
     * new array each time.
     */
    private static ParticleCountDownTimer[] timers;

    /**
     * Scans column x from the bottom row upward and returns the first fully transparent pixel's y;
     * row 0 is never tested, and 0 is returned if no transparent pixel is found. For example, in a
     * 200-pixel-high image whose bottom 50 rows are opaque, the scan passes rows 199 to 150 and
     * returns 149, just above the opaque edge.
     */
    private int findYposition(Bitmap b, int x) {
        for (int y = b.getHeight() - 1; y > 0; y--) {
            int pixel = b.getPixel(x, y);
            if (pixel == Color.TRANSPARENT) {
                return y;
            }
        }
        return 0;
    }

    private ParticleCountDownTimer createCDT(int delay, int stepsize, int x, int y, Bitmap[] balloons) {
        // Picks one of the balloon bitmaps at random for this timer.
        int b = CommonUtil.randInt(0, balloons.length - 1);
        return new ParticleCountDownTimer(delay, stepsize, this, 1, balloons[b], 3000, x, y);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, a fatal dialog is shown and no login is attempted.
        if (!CommonUtil.isConnectedToInternet(getApplicationContext())) {
            DialogError.fatal(this, getResources().getString(R.string.netprob), getResources().getString(R.string.nointernet));
        }
        else {
            // An existing token means Facebook login already succeeded, so the app login starts
            // without a button press.
            if (AccessToken.getCurrentAccessToken() != null) {
                new MivenixLoginTask(LoginActivity.this).execute();
            }

       }
    }

    @Override
    protected void onStart() {
        super.onStart();
        timers = new ParticleCountDownTimer[N];
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // bottom is assigned in onCreate, which always runs before onStart.
        Bitmap b = ((BitmapDrawable) bottom.getDrawable()).getBitmap();
        b = ImageUtility.scaleAR(b, width);
        int oBox_width = b.getWidth();
        int oBox_height = b.getHeight();
        Bitmap[] balloons = {
                BitmapFactory.decodeResource(getResources(), R.drawable.like),
                BitmapFactory.decodeResource(getResources(), R.drawable.dislike),
                BitmapFactory.decodeResource(getResources(), R.drawable.terug)
        };
        for (int i = 0; i < N; i++) {
            // x stays at least 8 pixels from each side of the scaled image.
            int x = CommonUtil.randInt(8, (oBox_width - 8) - 1);
            int y = findYposition(b, x);
            // Converts y to screen coordinates with the image's top at height minus its height.
            // For example, with a screen height of 1920, an image height of 400 and y 120, the
            // timer gets 1640.
            timers[i] = createCDT(720000, 1000, x, (height - oBox_height) + y, balloons);
            timers[i].start();
        }
    }

    /**
     * Only a change to no token, as when Facebook logs out, triggers MivenixLogoutTask. Tracking
     * ends in onDestroy.
     */
    private AccessTokenTracker accessTokenTracker  = new AccessTokenTracker(){
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            if (oldAccessToken != currentAccessToken) {
                if (currentAccessToken == null) {
                    new MivenixLogoutTask(LoginActivity.this).execute();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            data = extras.getString("data");
            type = extras.getString("type");
            extra = extras.getString("extra");
            // The handler's call time, "0" when the key is absent. It is forwarded as
            // "vidcallexpired".
            timestamp = extras.getString("vidcallexpired", "0");
            // The values are appended without quotes, so they must already be valid JSON tokens.
            // For example, matchId 42 and userId 7 give { "fallback": true,"matchId": 42,"userId":
            // 7}, and with neither key present the result is { "fallback": true}.
            if (data == null) { // Check for fallback data.
                StringBuilder builderRoot = new StringBuilder();
                builderRoot.append("{ \"fallback\": true");
                if (extras.getString("matchId") != null) {
                    builderRoot.append(",\"matchId\": ").append(extras.getString("matchId"));
                }
                if (extras.getString("userId") != null) {
                    builderRoot.append(",\"userId\": ").append(extras.getString("userId"));
                }
                builderRoot.append("}");
                data = builderRoot.toString();
            }
        }
        // Must exist before registerCallback and before onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        bottom = (ImageView) findViewById(R.id.bluebottom);
        loginManager = LoginManager.getInstance();
        fb = (ImageView) findViewById(R.id.fblogin);
        fb.setOnClickListener(this);
        final LoginActivity activity = this;
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful Facebook login runs the same MivenixLoginTask that onResume starts
                // for an existing token.
                new MivenixLoginTask(activity).execute();
            }

            @Override
            public void onCancel() {
                showAlert(R.string.cancelled, getString(R.string.auth_cancel));
            }

            @Override
            public void onError(FacebookException exception) {
                showAlert(R.string.error, exception.getMessage());
            }

            private void showAlert(int title, String message) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        // Only a launch with extras, such as from a notification, starts login by itself.
        // performClick goes through onClick, so the connectivity check still applies.
        if (AccessToken.getCurrentAccessToken() == null) {
            if (extras != null) {
               fb.performClick();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each timer's particle system is stopped and its countdown cancelled; onStart builds new
        // timers.
        for (int i = 0; i < N; i++) {
            if (timers[i] != null) {
                timers[i].stopParticleSystem();
                timers[i].cancel();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the Facebook login activity's result to callbackManager, which calls the
        // FacebookCallback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPostExecute(MivenixResult result) {
        // Skipped while the activity is finishing, so no dialog or new activity comes from a
        // closing screen.
        if (!isFinishing()) {
            if (result != null) {
                String err = getResources().getString(R.string.errorDetail);
                // Uses the error's own message when there is one, otherwise the generic
                // errorDetail text.
                DialogError.fatal(this, getResources().getString(R.string.loginerror), (result.getError() != null) ? result.getError().getMessage() : err);
            } else {
                MivenixDataStore tds = MivenixDataStore.getInstance();
                tds.analyticsStart(this);
                tds.analyticsSetUserInfo();
                Intent mainIntent = new Intent(this, CardDeckActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // CLEAR_TASK together with NEW_TASK empties the current task, so CardDeckActivity
                // becomes its root and Back does not return here.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Extras are forwarded only when a notification type was received; data may be the
                // fallback string built in onCreate.
                if (type != null) { // Pass extras for notification.
                    mainIntent.putExtra("type", type);
                    mainIntent.putExtra("data", data);
                    mainIntent.putExtra("extra", extra);
                    mainIntent.putExtra("vidcallexpired", timestamp);
                }
                startActivity(mainIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends token tracking so the tracker stops calling back into this destroyed activity.
        accessTokenTracker.stopTracking();
    }

    @Override
    public void onClick(View v) {
        if (v == fb) {
            if (!CommonUtil.isConnectedToInternet(getApplicationContext())) {
                DialogError.message(this, getResources().getString(R.string.netprob), getResources().getString(R.string.nointernet));
            }
            else {
                // Opens Facebook login with these read permissions; the outcome reaches the
                // callback through onActivityResult.
                loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "user_birthday", "email", "user_likes"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MivenixDataStore tds = MivenixDataStore.getInstance();
        // Runs after the default back handling and sets the restart flag on the shared data store.
        tds.setRestartApp(true);
    }
}
