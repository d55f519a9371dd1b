package sg.com.norreto.skylink.sdk.rtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * What the room server gives for joining a room: the signalling server, the room, the token that
 * admits us to it, and the ICE servers.
 */
class RoomParameters {

    final String signalingUrl;
    final String roomId;
    final String token;
    private final List<PeerConnection.IceServer> iceServers;

    RoomParameters(String signalingUrl, String roomId, String token, List<PeerConnection.IceServer> iceServers) {
        this.signalingUrl = signalingUrl;
        this.roomId = roomId;
        this.token = token;
        this.iceServers = iceServers;
    }

    List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }
}
