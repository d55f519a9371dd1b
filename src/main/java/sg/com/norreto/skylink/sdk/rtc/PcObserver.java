package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Handles the PeerConnection events of one peer: local candidates go to the peer, the remote stream
 * to the media manager, and a formed connection ends the ICE negotiation timeout.
 */
class PcObserver implements PeerConnection.Observer {

    private final String peerId;
    private final Peer peer;
    private final SkylinkConnection connection;

    PcObserver(String peerId, Peer peer, SkylinkConnection connection) {
        this.peerId = peerId;
        this.peer = peer;
        this.connection = connection;
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        connection.postTask(new Runnable() {
            @Override
            public void run() {
                if (!connection.isDisconnecting()) {
                    ProtocolHelper.sendCandidate(connection.skylinkConnectionService, candidate, peerId);
                }
            }
        });
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        if (newState == PeerConnection.IceConnectionState.CONNECTED && peer.iceNegotiator != null) {
            peer.iceNegotiator.stop();
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        connection.mediaManager.addMediaStream(stream, peerId);
    }
}
