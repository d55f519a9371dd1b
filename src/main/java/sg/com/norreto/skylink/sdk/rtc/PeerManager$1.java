package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Applies a remote SDP to the peer. The PeerConnection and SDP observer are read when this runs,
 * not when it is posted.
 */
final class PeerManager$1 implements Runnable {
    final PeerManager peerManager;
    final String sdp;
    final Peer peer;
    final String type;
    
    PeerManager$1(PeerManager peerManager, String sdp, Peer peer, String type) {
        this.peerManager = peerManager;
        this.sdp = sdp;
        this.peer = peer;
        this.type = type;
    }
    
    @Override
    public final void run() {
        PeerConnectionHelper webRTCPeerService = this.peerManager.webrtcPeerService;
        String sdpString = this.sdp;
        Peer targetPeer = this.peer;
        String sdpType = this.type;
        String peerId = targetPeer.getPeerId();
        PeerConnection pc = targetPeer.getPc();
        PeerSdpObserver sdpObserver = targetPeer.getSdpObserver();
        // The SDP text and its type are combined into a SessionDescription. The peer's SDP
        // observer receives the result of setting it as the remote description.
        SessionDescription sessionDescription = PeerConnectionHelper.createSessionDescription(sdpString, sdpType);
        PeerConnectionHelper.setRemoteDescription(pc, sdpObserver, sessionDescription);
        StringBuilder sb = new StringBuilder("[setRemoteSdp] Set WebRTC RemoteDescription ").append(sdpType).append(" in PeerConnection for Peer ").append(peerId).append(".");
    }
}
