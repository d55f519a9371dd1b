package sg.com.norreto.skylink.sdk.rtc;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to the signalling server of the room: it joins the room with the token from the
 * room server, sends the messages of {@link ProtocolHelper} and hands each received message, on the
 * connection thread, to the handler of its type.
 * <p>
 * Joining: the server answers "joinRoom" with "inRoom" and our peer id; we then "enter" the room.
 * A peer already there answers an "enter" with "welcome" and waits; the peer welcomed makes the offer.
 */
class SkylinkConnectionService implements AppServerListener {

    private static final String TAG = SkylinkConnectionService.class.getName();
    private final SkylinkConnection connection;
    private final Map<String, MessageHandler> handlers = new HashMap<>();
    private volatile RoomParameters roomParameters;
    private volatile Socket socket;

    SkylinkConnectionService(SkylinkConnection connection) {
        this.connection = connection;
        handle(new OfferAnswerHandler(), "offer", "answer");
        handle(new RemoteIceCandidateHandler(), "candidate");
        handle(new PeerLeftHandler(), "bye");
        handle(new SignalingListHandler(), "group");
        handle(new UserDataHandler(), "updateUserEvent");
        handle(new AudioToggleHandler(), "muteAudioEvent");
        handle(new VideoToggleHandler(), "muteVideoEvent");
    }

    private void handle(MessageHandler handler, String... types) {
        handler.setSkylinkConnection(connection);
        for (String type : types) {
            handlers.put(type, handler);
        }
    }

    /**
     * False once the connection has left the room or joined again through a newer service, so late
     * answers of this one are dropped.
     */
    private boolean isCurrent() {
        return !connection.isDisconnected() && connection.skylinkConnectionService == this;
    }

    RoomParameters getRoomParameters() {
        return roomParameters;
    }

    SkylinkConnectionService getSignalingMessageProcessingService() {
        return this;
    }

    @Override
    public void onObtainedRoomParameters(final RoomParameters params) {
        connection.runOnConnectionThread(() -> {
            if (!isCurrent()) return;
            roomParameters = params;
            connection.iceServerHolder = params;
            connectToSignalingServer(params);
        });
    }

    @Override
    public void onErrorAppServer(final String message) {
        connection.runOnUiThread(() -> {
            if (isCurrent()) connection.getLifeCycleListener().onConnect(false, message);
        });
    }

    private void connectToSignalingServer(final RoomParameters params) {
        final Socket s;
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            // Long polling only: the websocket transport needs a newer OkHttp than the app has.
            options.transports = new String[] {"polling"};
            options.reconnection = false;
            options.timeout = connection.config.getTimeout() * 1000L;
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            options.sslContext = sslContext;
            s = IO.socket(params.signalingUrl, options);
        } catch (URISyntaxException | GeneralSecurityException e) {
            onErrorAppServer("[ERROR:35] Unable to connect to the signalling server: " + e.getMessage());
            return;
        }
        socket = s;
        s.on(Socket.EVENT_CONNECT, args -> ProtocolHelper.sendJoinRoom(this, params));
        s.on(Socket.EVENT_CONNECT_ERROR, args -> onErrorAppServer("[ERROR:35] Unable to connect to the signalling server!"));
        s.on(Socket.EVENT_DISCONNECT, args -> connection.runOnUiThread(() -> {
            if (isCurrent() && socket == s) {
                connection.getLifeCycleListener().onDisconnect(0, "Lost the connection to the signalling server.");
            }
        }));
        s.on("message", args -> onMessage(String.valueOf(args[0])));
        s.connect();
    }

    /**
     * Sends the message to the room (or its "target") as coming from us.
     *
     * @return false when not connected to a room.
     */
    boolean send(JSONObject message) throws JSONException {
        Socket s = socket;
        RoomParameters params = roomParameters;
        if (s == null || params == null) return false;
        message.put("rid", params.roomId);
        message.put("mid", connection.peerManager.localPeerId);
        s.emit("message", message.toString());
        return true;
    }

    void disconnect() {
        Socket s = socket;
        socket = null;
        roomParameters = null;
        if (s != null) {
            s.off();
            s.disconnect();
        }
    }

    /**
     * Handles one received message on the connection thread, unless we have disconnected by then.
     */
    void onMessage(final String message) {
        connection.runOnConnectionThread(() -> {
            if (!isCurrent()) return;
            try {
                JSONObject json = new JSONObject(message);
                String type = json.getString("type");
                if (type.equals("inRoom")) {
                    connection.peerManager.setPeerId(json.getString("sid"));
                    connection.getLifeCycleListener().onConnect(true, "Connected to room " + roomParameters.roomId + ".");
                    ProtocolHelper.sendEnter(this, connection.peerManager.getPeerUserData(null), null);
                } else if (type.equals("enter") || type.equals("welcome")) {
                    onEnter(json, type.equals("welcome"));
                } else if (handlers.containsKey(type)) {
                    handlers.get(type).process(json);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "[ERROR:36] Ignoring a malformed message: " + message);
            }
        });
    }

    /**
     * A peer entered (we welcome it and wait for its offer) or welcomed us (we offer). Should both
     * sides have welcomed each other, the one with the lower peer id offers.
     */
    private void onEnter(JSONObject json, boolean welcome) {
        PeerManager peerManager = connection.peerManager;
        String peerId = Utils.jsonGetString(json, "mid", "");
        Peer peer = peerManager.getPeer(peerId);
        if (peer == null) {
            Object userData = json.isNull("userData") ? null : json.opt("userData");
            peer = peerManager.createPeer(peerId, welcome ? "offerer" : "answerer",
                    new UserInfo(null, userData), new PeerInfo(json));
            if (peer == null) return;
            peer.getPc().addStream(connection.mediaManager.localMediaStream);
        } else if (!welcome || peerManager.localPeerId.compareTo(peerId) > 0) {
            return;
        }
        if (welcome) {
            peerManager.getWebrtcPeerService().createOfferAnswer(peer, true);
        } else {
            ProtocolHelper.sendEnter(this, peerManager.getPeerUserData(null), peerId);
        }
    }
}
