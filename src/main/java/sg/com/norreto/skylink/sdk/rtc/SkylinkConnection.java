package sg.com.norreto.skylink.sdk.rtc;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import sg.com.norreto.skylink.sdk.adapter.RemotePeerAdapter;
import sg.com.norreto.skylink.sdk.listener.DataTransferListener;
import sg.com.norreto.skylink.sdk.listener.FileTransferListener;
import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;
import sg.com.norreto.skylink.sdk.listener.MediaListener;
import sg.com.norreto.skylink.sdk.listener.MessagesListener;
import sg.com.norreto.skylink.sdk.listener.RecordingListener;
import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;

/**
 * The connection to a video room: {@link #init}, set the listeners, {@link #connectToRoom}, and
 * {@link #disconnectFromRoom} when done. The room server is asked for the room with the app key and
 * the connection string; the signalling and the PeerConnections follow from there.
 * <p>
 * The SDK's work and all listener calls run on the app's main thread (the "connection thread" and
 * the UI thread are the same here); network and WebRTC callbacks are posted to it.
 */
public class SkylinkConnection {

    private static final String APP_SERVER_URL = "https://skylink.example:8443/room/";
    private static SkylinkConnection instance;

    Context context;
    Handler mainHandler;
    SkylinkConfig config;
    /** The same config, under the name the message handlers read. */
    SkylinkConfig skylinkConfig;
    private String appKey;
    PeerManager peerManager;
    VideoManager mediaManager;
    SkylinkConnectionService skylinkConnectionService;
    RoomParameters iceServerHolder;
    /** Stays null: the calls open no data channel. */
    DataChannelManager dataChannelManager;
    /** Stays null: only rooms with an MCU record. */
    RecordingHandler recordingHandler;
    boolean isMcuRoom;
    private volatile boolean disconnected = true;

    final Object lock = new Object();
    final Object lockDisconnect = new Object();
    final Object lockDisconnectMsg = new Object();
    final Object lockDisconnectSdpCreate = new Object();
    final Object lockDisconnectSdpSet = new Object();
    final Object lockDisconnectSdpSetLocal = new Object();
    final Object lockDisconnectSdpDrain = new Object();
    final Object lockDisconnectSdpError = new Object();
    final Object pcLock = new Object();
    final Object candidateLock = new Object();

    private LifeCycleListener lifeCycleListener;
    private MediaListener mediaListener;
    private RemotePeerListener remotePeerListener = new RemotePeerAdapter();

    SkylinkConnection() {
    }

    public static synchronized SkylinkConnection getInstance() {
        if (instance == null) {
            instance = new SkylinkConnection();
        }
        return instance;
    }

    static String getSkylinkVersion() {
        return "1.0.0";
    }

    public void init(String appKey, SkylinkConfig config, Context context) {
        this.appKey = appKey;
        this.config = config;
        this.skylinkConfig = config;
        this.context = context;
        this.mainHandler = new Handler(context.getMainLooper());
        Logger.enabled = config.enableLogs;
    }

    /**
     * Starts the local media and joins the room; {@link LifeCycleListener#onConnect} tells how that
     * went.
     *
     * @param skylinkConnectionString the room, its time and the credential signed for them.
     * @param userData                given to the other peers.
     * @return false without {@link #init} or while still connected to a room.
     */
    public boolean connectToRoom(String skylinkConnectionString, Object userData) {
        if (context == null || !disconnected) return false;
        disconnected = false;
        peerManager = new PeerManager(this);
        peerManager.setPeerUserData(null, userData);
        mediaManager = new VideoManager(this);
        skylinkConnectionService = new SkylinkConnectionService(this);
        peerManager.setPcShared(mediaManager.startLocalMedia());
        new AppServerClient(skylinkConnectionService, new RoomParameterProcessor())
                .getAppParams(APP_SERVER_URL + appKey + "/" + skylinkConnectionString);
        return true;
    }

    /**
     * Turns the microphone off or on, and tells the peers.
     */
    public void muteLocalAudio(boolean isMuted) {
        if (disconnected || mediaManager.localAudioTrack == null) return;
        mediaManager.localAudioTrack.setEnabled(!isMuted);
        ProtocolHelper.sendMuteAudio(skylinkConnectionService, isMuted);
    }

    /**
     * Leaves the room: closes the PeerConnections, stops the local media and the signalling. The
     * peers are told by the signalling server. Nothing is reported to the listeners after this.
     */
    public void disconnectFromRoom() {
        synchronized (lockDisconnectSdpCreate) {
            synchronized (lockDisconnectSdpSet) {
                if (disconnected) return;
                disconnected = true;
            }
        }
        for (String peerId : new ArrayList<>(peerManager.peerMap.getPeerIds())) {
            peerManager.removePeer(peerId, null, false);
        }
        mediaManager.stopLocalMedia();
        skylinkConnectionService.disconnect();
    }

    /**
     * @return the user info of the remote peer, or null for an unknown peer.
     */
    public UserInfo getUserInfo(String remotePeerId) {
        Peer peer = peerManager.getPeer(remotePeerId);
        return peer == null ? null : peer.getUserInfo();
    }

    /**
     * @return our peer id followed by the remote peers' ids, or null before we are in a room.
     */
    public String[] getPeerIdList() {
        return peerManager == null ? null : peerManager.getPeerIdList();
    }

    public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void setRemotePeerListener(RemotePeerListener remotePeerListener) {
        this.remotePeerListener = remotePeerListener;
    }

    LifeCycleListener getLifeCycleListener() {
        return lifeCycleListener;
    }

    MediaListener getMediaListener() {
        return mediaListener;
    }

    RemotePeerListener getRemotePeerListener() {
        return remotePeerListener;
    }

    /** None: the data channel code that asks for it is not reached (no data channel is opened). */
    FileTransferListener getFileTransferListener() {
        return null;
    }

    /** None, as for {@link #getFileTransferListener}. */
    MessagesListener getMessagesListener() {
        return null;
    }

    /** None, as for {@link #getFileTransferListener}. */
    DataTransferListener getDataTransferListener() {
        return null;
    }

    /** None: only rooms with an MCU record. */
    RecordingListener getRecordingListener() {
        return null;
    }

    boolean isDisconnected() {
        return disconnected;
    }

    boolean isDisconnecting() {
        return disconnected;
    }

    boolean isDisposed() {
        return disconnected;
    }

    boolean isVideoDisabled() {
        return !config.hasVideoSend();
    }

    void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    void runOnConnectionThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    void postTask(Runnable runnable) {
        mainHandler.post(runnable);
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
