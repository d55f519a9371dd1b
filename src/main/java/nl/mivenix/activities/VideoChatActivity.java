/*
 * Runs a one-to-one video call for a match over the Skylink SDK connection. Each onResume starts
 * MivenixGetInfo, which loads the user and Skylink info in the background and hands its result to
 * onPostExecute; that method then joins the room named by the match id. onPause reports a hangup
 * to the server and leaves the room. The activity is the connection's lifecycle, media and
 * remote-peer listener, so the local and remote video views arrive through callbacks and are
 * placed into the two layouts. The screen closes on any of these: a "video_hangup" socket event
 * for the same match, the back button, a remote peer leaving, or a refused permission.
 */
package nl.mivenix.activities;

import android.arch.lifecycle.Lifecycle;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.socket.emitter.Emitter;

import java.util.Date;
import java.util.UUID;

import nl.mivenix.R;
import nl.mivenix.android.PermissionHelper;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.model.Skylink;
import nl.mivenix.skylink.AudioRouter;
import nl.mivenix.skylink.Utils;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;
import sg.com.norreto.skylink.sdk.listener.MediaListener;
import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;
import sg.com.norreto.skylink.sdk.rtc.SkylinkConfig;
import sg.com.norreto.skylink.sdk.rtc.SkylinkConnection;
import sg.com.norreto.skylink.sdk.rtc.SkylinkException;

/**
 * The ChatRoom is the Actual video
 * chat that uses internally the
 * skylink SDK.
 */
public class VideoChatActivity extends MivenixActivity
        implements LifeCycleListener, MediaListener, RemotePeerListener, MivenixTaskInterface {
    /**
     * Comes from the "matchId" extra. It serves as the room id, the id sent with each hangup, the
     * data store's video-chat marker, and the filter for incoming hangup events.
     */
    private String match_id;
    /**
     * Rebuilt by every connectToRoom call, so each join gets a fresh configuration.
     */
    private SkylinkConfig config;
    private String user_id;
    /**
     * Set true only when the connectToRoom call returns success. onConnect, onDisconnect and
     * disconnectFromRoom clear it again.
     */
    private boolean connecting;
    /**
     * Stays null until the first join. The mute click handler and disconnectFromRoom both test for
     * null, so they do nothing before that point.
     */
    private SkylinkConnection skylinkConnection;

    /**
     * Id of the peer whose video currently fills yourLayout. addRemoteView sets it, and
     * onRemotePeerLeave compares against it.
     */
    private String peerId;
    private LinearLayout yourLayout;
    private LinearLayout myLayout;
    /**
     * Kept across pause and resume because the activity instance survives. connectToRoom reapplies
     * it to each new connection.
     */
    private boolean audioMuted;
    private ImageView audioMute;
    private PermissionHelper permHelper;

    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

    /**
     * Sends the hangup for match_id with the reason "ended" off the main thread. A
     * MivenixException is wrapped, but onPostExecute does not look at the result. So with isFinish
     * true the screen closes even if the report failed. With false (the onPause path) the screen
     * is left open.
     */
    private void hangup(final boolean isFinish) {
        new AsyncTask<Void, Void, MivenixResult>() {

            @Override
            protected MivenixResult doInBackground(Void... params) {
                MivenixResult result = null;
                try {
                    mivenixDataStore.doVideoHangup(match_id, "ended");
                } catch (MivenixException e) {
                    result = new MivenixResult(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(MivenixResult e) {
                if (isFinish) {
                    // Skips the call when the activity is already closing, so finish is not
                    // requested twice.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }
        }.execute();

    }

    /**
     * Skylink config used for the video chat.
     */
    private SkylinkConfig getSkylinkConfig() {
        // Both directions carry audio and video, and only one remote peer is allowed, which makes
        // this a two-party call.
        SkylinkConfig config = new SkylinkConfig();
        config.setAudioVideoSendConfig(SkylinkConfig.AudioVideoConfig.AUDIO_AND_VIDEO);
        config.setAudioVideoReceiveConfig(SkylinkConfig.AudioVideoConfig.AUDIO_AND_VIDEO);

        // Connection timeout for connecting to room.
        config.setTimeout(180);
        // Number of remote peers allowed to connect to the room.
        config.setMaxPeers(1);
        // Enable/Disable initiation of P2P messaging.
        config.setHasPeerMessaging(true);
        // Enable/Disable initiation of file transfers.
        config.setHasFileTransfer(true);
        // Native SDK logs stay off.
        config.setEnableLogs(false);
        // Enable to mirror your own local PiP.
        config.setMirrorLocalView(true);
        // Frames per second of the sent video.
        config.setVideoFps(20);

        // Set preferred audio codec.
        config.setPreferredAudioCodec(SkylinkConfig.AudioCodec.OPUS);

        try {
            config.setTransport("udp");
        } catch (SkylinkException ise) {
            // Not triggered. Unless an illegal transport option is used.
        }

        return config;
    }

    /**
     * Connects to the room.
     */
    private void connectToRoom(String room_id, String userData) {
        // Create your SkylinkConfig config.
        config = getSkylinkConfig();

        // Create Singleton SkylinkConnection object.
        skylinkConnection = SkylinkConnection.getInstance();

        // Set config and app context.
        Skylink skylink = mivenixDataStore.getSkylink();
        // getSkylink() is non-null here only because MivenixGetInfo loaded it before onPostExecute
        // called this method.
        skylinkConnection.init(skylink.getKey(), config, getApplicationContext());
        // Listen to the different Listeners.
        skylinkConnection.setLifeCycleListener(this);
        skylinkConnection.setMediaListener(this);
        skylinkConnection.setRemotePeerListener(this);

        // Your connection string is required when connecting to the room.
        String skylinkConnString = Utils.getSkylinkConnectionString(room_id, skylink.getKey(), skylink.getSecret(), new Date(), 24);

        // Attempt to connect to room.
        // 2nd parameter represents your user data.
        boolean connectFailed = !skylinkConnection.connectToRoom(skylinkConnString, userData);

        // Check that connectToRoom was successful.
        if (connectFailed) {
            // A false return from connectToRoom shows a fatal error dialog instead of joining.
            // Audio routing is not started on this branch.
            DialogError.fatal(this, getString(R.string.error), getString(R.string.errorDetail));
            connecting = false;
        } else {
            connecting = true;
            // A new session starts with the microphone on; a mute chosen earlier holds for it too.
            if (audioMuted) {
                skylinkConnection.muteLocalAudio(true);
            }
            // Audio routing starts only on a successful connect call. disconnectFromRoom stops it.
            AudioRouter.startAudioRouting(this);
        }

    }

    /**
     * Callback of MivenixGetInfo, which runs on every onResume. A null result means the user and
     * Skylink info are loaded. A finishing screen never joins the room, nor does one paused before
     * the info came (onPause has already left the room; the next onResume loads again and joins).
     * The user data sent to the room is a fresh random UUID, not a name.
     */
    @Override
    public void onPostExecute(MivenixResult e) {
        if (!isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            String userData = UUID.randomUUID().toString();
            if (e == null) {
                connectToRoom(match_id, userData);
            } else {
                // error while loading the user and skylink info
                DialogError.fatal(this, getString(R.string.error), getString(R.string.errorDetail));
            }
        }
    }


    /**
     * The server hangup is queued asynchronously, then the room is left right away. The store's
     * video-chat marker is cleared last, pairing with the setVideoChatWith(match_id) call in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        hangup(false);
        disconnectFromRoom();
        mivenixDataStore.setVideoChatWith(null);
    }

    /**
     * The marker is set at once, before the room connection exists; connecting only happens once
     * MivenixGetInfo reports back.
     */
    @Override
    public void onResume() {
        super.onResume();
        new MivenixGetInfo(this).execute();
        mivenixDataStore.setVideoChatWith(match_id);
    }

    private void showAudioFeedback(boolean muted) {
        if (!muted) {
            Toast.makeText(this, getString(R.string.audioUnmuted), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.audioMuted), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_skylink);

        // If attaching events fails, a fatal dialog is shown, but onCreate still goes on to set up
        // the views and extras.
        try {
            attachEvents();
        } catch (MivenixException e) {
            DialogError.fatal(this, getString(R.string.error), getString(R.string.errorDetail));
        }
        mivenixDataStore.analyticsStart(this);
        yourLayout = (LinearLayout) findViewById(R.id.ll_video_call);
        myLayout = (LinearLayout) findViewById(R.id.ll_self_video);
        audioMute = (ImageView) findViewById(R.id.audioMute);

        // get Extra from previous activity

        Bundle bundle = getIntent().getExtras();
        // Requires the launching intent to carry extras with "matchId" and "id". A null bundle
        // would throw here.
        match_id = (String) bundle.get("matchId");
        user_id = (String) bundle.get("id");
        // While this screen is shown, the hardware volume keys adjust AudioRouter.AUDIO_STREAM.
        setVolumeControlStream(AudioRouter.AUDIO_STREAM);

        audioMute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before the first join the tap does nothing: the flag, the icon and the toast all
                // stay unchanged. After a join, a tap flips the flag. For example, false becomes
                // true, the local audio is muted, the mute icon is shown and a "muted" toast
                // appears.
                if (skylinkConnection != null) {
                    audioMuted = !audioMuted;
                    skylinkConnection.muteLocalAudio(audioMuted);
                    if (audioMuted) {
                        audioMute.setImageResource(R.drawable.mute);
                    } else {
                        audioMute.setImageResource(R.drawable.audio);
                    }
                    // give some feedback
                    showAudioFeedback(audioMuted);
                }
            }
        });

        ImageView cancelButton = (ImageView) findViewById(R.id.goBack);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reports the hangup, then finishes once the report returns. Finishing runs
                // onPause, which sends a second hangup with isFinish false and leaves the room.
                hangup(true);
            }
        });

        // check if we have the permission to record
        permHelper = new PermissionHelper(this, true, true, false, false, false);
        // The grant or refusal is handled in onRequestPermissionsResult.
        permHelper.applyPermissions();

    }

    /**
     * Does nothing before the first join. After that, it leaves the room, clears connecting and
     * stops audio routing on every call.
     */
    private void disconnectFromRoom() {
        if (skylinkConnection != null) {
            skylinkConnection.disconnectFromRoom();
            connecting = false;
            AudioRouter.stopAudioRouting(getApplicationContext());
        }
    }

    @Override
    public void onRemotePeerVideoToggle(String remotePeerId, boolean isVideoMuted) {
    }

    @Override
    public void onRemotePeerMediaReceive(String remotePeerId, SurfaceViewRenderer videoView) {
        // Replaces whatever view was in the remote layout with this peer's video.
        addRemoteView(remotePeerId, videoView);
    }

    @Override
    public void onRemotePeerLeave(String remotePeerId, String message) {
        // Only clears the remote view when the leaving peer is the one on screen. The toast and
        // the finish still happen for any peer. With max peers set to 1, any departure ends the
        // call.
        if (remotePeerId != null) {
            if (remotePeerId.equals(peerId)) {
                peerId = null;
                yourLayout.removeAllViews();
                yourLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            }
        }
        Toast.makeText(this, getString(R.string.remotePeerLeave), Toast.LENGTH_SHORT).show();
        delayedFinish(0);
    }

    @Override
    public void onLocalMediaCapture(SurfaceViewRenderer videoView) {
        addSelfView(videoView);
    }

    @Override
    public void onRemotePeerJoin(String remotePeerId, Object userData, boolean hasDataChannel) {
        // The value returned by getUserInfo is not kept.
        skylinkConnection.getUserInfo(remotePeerId);
    }

    @Override
    public void onRemotePeerUserDataReceive(String remotePeerId, Object userData) {
    }

    @Override
    public void onLockRoomStatusChange(String remotePeerId, boolean lockEnabled) {
    }

    @Override
    public void onWarning(int errorCode, String message) {
    }

    @Override
    public void onRemotePeerAudioToggle(String remotePeerId, boolean isAudioMuted) {
    }

    @Override
    public void onVideoSizeChange(String peerId, Point size) {
    }

    @Override
    public void onOpenDataConnection(String remotePeerId) {
    }

    @Override
    public void onReceiveLog(int logType, String message) {
    }

    @Override
    public void onConnect(boolean isSuccess, String message) {
        // connecting is cleared on both branches; onConnectUIChange and onDisconnectUIChange have
        // empty bodies.
        if (isSuccess) {
            connecting = false;
            onConnectUIChange();
        } else {
            // Error when connecting
            connecting = false;
            onDisconnectUIChange();
        }
    }

    @Override
    public void onDisconnect(int errorCode, String message) {
        onDisconnectUIChange();
        connecting = false;
    }

    private void onConnectUIChange() {
    }

    private void onDisconnectUIChange() {
    }

    /**
     * The self-preview is set to 150 dp square, converted to pixels by CommonUtil. The layout's
     * own params object is changed and then passed to the child view.
     */
    private void addSelfView(SurfaceViewRenderer videoView) {
        if (videoView == null) {
            return;
        }

        // Clearing first means a repeated local capture replaces the preview rather than stacking
        // a second one.
        myLayout.removeAllViews();
        ViewGroup.LayoutParams lp = myLayout.getLayoutParams();
        lp.height = (int) CommonUtil.convertDpToPixel(getResources(), 150);
        lp.width = (int) CommonUtil.convertDpToPixel(getResources(), 150);
        myLayout.addView(videoView, lp);
    }

    private void addRemoteView(String remotePeerId, SurfaceViewRenderer videoView) {
        if (videoView == null) {
            return;
        }

        // Cleared first so a second media callback replaces the remote video rather than adding to
        // it.
        yourLayout.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        yourLayout.addView(videoView, layoutParams);
        yourLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        // Recorded after the view is attached, so onRemotePeerLeave can tell whether the leaving
        // peer is the one displayed.
        peerId = remotePeerId;
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------- */
    /* ------------------------------------------------------Permission Denied------------------------------------------------------------------------ */
    /* ---------------------------------------------------------------------------------------------------------------------------------- */

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            // A false result means a permission was refused, which shows a toast and closes the
            // screen. A MivenixException hands the result to the superclass handler instead.
            boolean check = permHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (!check) {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                delayedFinish(0);
            }
        } catch (MivenixException te) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------- */
    /* ------------------------------------------------------EVENTS--------------------------------------------------------------------- */
    /* ---------------------------------------------------------------------------------------------------------------------------------- */

    private void attachEvents() throws MivenixException {
        MivenixDataStore store = MivenixDataStore.getInstance();
        // Default callbacks are cleared first, then "video_hangup" is registered, then
        // setAllListeners is called. The new listener is registered between those two calls.
        store.clearDefaultsCallbacks();
        store.registerCallback("video_hangup", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs off the main thread and expects args[0] to be a JSONObject. Events whose
                // matchId differs from match_id are only logged.
                JSONObject message = (JSONObject) args[0];
                final String vh_matchId = JSONUtil.getString("matchId", message);
                final String vh_userId = JSONUtil.getString("userId", message);
                Logger.print("video_hangup " + message.toString() + "{ this is " + match_id + "} ");
                if (match_id.equals(vh_matchId)) {
                    // The toast and finish must run on the main thread, so the work is posted to
                    // the main looper.
                    Handler mainHandler = new Handler(getMainLooper());
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The toast appears only when another user sent the hangup. In either
                            // case the screen closes.
                            if (!user_id.equals(vh_userId)) {
                                Toast.makeText(VideoChatActivity.this, getString(R.string.remotePeerLeave), Toast.LENGTH_SHORT).show();
                            }
                            delayedFinish(0);
                        }
                    });
                }
            }
        });
        store.setAllListeners();
    }

    /**
     * For passing tasks to api
     *
     * @see MivenixTaskInterface
     */
    private class MivenixGetInfo extends AsyncTask<Integer, Void, MivenixResult> {
        /**
         * Fetches the user and the Skylink info only when the store has none cached. Returns null
         * on success, or a result wrapping the MivenixException.
         */
        private final MivenixDataStore tds = MivenixDataStore.getInstance();
        /**
         * Receives the load result on the main thread through onPostExecute; in practice this is
         * the VideoChatActivity.
         */
        private final MivenixTaskInterface tti;

        public MivenixGetInfo(MivenixTaskInterface t) {
            this.tti = t;
        }

        @Override
        protected MivenixResult doInBackground(Integer... params) {
            MivenixResult e = null;
            try {
                // Each fetch is skipped when the store already holds the value, so resumes after
                // the first successful load make neither call.
                if (tds.getMe() == null)
                    tds.doMe();
                if (tds.getSkylink() == null)
                    tds.doSkylink();
            } catch (MivenixException ex) {
                // An exception from doMe jumps here, so doSkylink is not attempted on that run.
                e = new MivenixResult(ex);
            }
            return e;
        }

        @Override
        protected void onPostExecute(MivenixResult e) {
            tti.onPostExecute(e);
        }
    }

}
