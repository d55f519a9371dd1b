/*
 * Wraps the WebRTC calls a PeerManager needs to build peer connections and session descriptions,
 * add ICE candidates, set remote descriptions and start offers or answers. The static helpers are
 * thin pass-throughs to PeerConnectionFactory and PeerConnection. The instance keeps its
 * PeerManager and a shared SdpConstraintsHolder. setPcShared must be called before
 * createOfferAnswer, because that method reads the SDP media constraints from it.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * Creates different objects related to WebRTC operations, to be used by PeerManager.
 */
class PeerConnectionHelper {
    private static String className = PeerConnectionHelper.class.getName();

    private PeerManager connectionManager;
    /**
     * Holds the media constraints passed to every createOffer and createAnswer call; setPcShared
     * sets it.
     */
    SdpConstraintsHolder pcShared;

    public PeerConnectionHelper(PeerManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * Creates a PeerConnection from the given factory.
     */
    static PeerConnection createPeerConnection(PeerConnectionFactory pcf,
                                               List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return pcf.createPeerConnection(iceServers, constraints, observer);
    }

    /**
     * Creates a SessionDescription from the SDP string and its canonical type name.
     */
    static SessionDescription createSessionDescription(String sdp, String type) {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
    }

    /**
     * A peer with no PeerConnection yet gets no candidate, and the candidate is dropped without
     * notice.
     */
    static void addIceCandidate(IceCandidate candidate, Peer peer){
        PeerConnection pc = peer.getPc();
        if (pc != null) {
            pc.addIceCandidate(candidate);
        }
    }

    /**
     * The call is asynchronous: success or failure is reported to sdpObserver, not returned.
     */
    static void setRemoteDescription(PeerConnection pc, PeerSdpObserver sdpObserver,
                                     SessionDescription sdp){
        pc.setRemoteDescription(sdpObserver, sdp);
    }

    /**
     * Initializes and creates Offer or Answer.
     */
    final void createOfferAnswer(Peer peer, boolean isCreateOffer) {

        // Create offer/answer
        String targetMid = peer.getPeerId();

        PeerSdpObserver sdpObserver = peer.getSdpObserver();
        // When the peer has no SDP observer or no PeerConnection, nothing happens and nothing is
        // reported.
        if (sdpObserver == null) {
        } else {
            PeerConnection pc = peer.getPc();
            if (pc == null) {
            } else {
                if (isCreateOffer) {
                    // The peer's candidate queue is reset before the new offer starts, so
                    // candidates queued under an earlier exchange are not kept for this one.
                    connectionManager.resetCandidateQueue(targetMid);
                    // The created SDP is delivered to sdpObserver, not returned from this method.
                    pc.createOffer(sdpObserver, this.pcShared.sdpMediaConstraints);
                } else {
                    pc.createAnswer(sdpObserver, this.pcShared.sdpMediaConstraints);
                }
            }
        }
    }

    public void setPcShared(SdpConstraintsHolder pcShared) {
        this.pcShared = pcShared;
    }
}
