/*
 * Takes one remote ICE candidate from a signaling message and either buffers it or applies it to
 * the peer's connection. The candidate goes on the peer's queue in PeerManager.remoteCandidates
 * when one exists; when none exists, it is added to the PeerConnection directly. If the peer or
 * its connection is missing, the candidate is dropped.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

final class RemoteIceCandidateHandler implements MessageHandler {

    private SkylinkConnection skylinkConnection;

    @Override
    public final void process(final JSONObject jsonMessage) throws JSONException {

        PeerManager peerManager = skylinkConnection.peerManager;

        final String targetMid = Utils.jsonGetString(jsonMessage,"mid","");
        String candidateId = Utils.jsonGetString(jsonMessage,"id","");
        // "label" is the m-line index; getInt throws JSONException when it is absent, so no
        // candidate is built.
        int candidateLabel = jsonMessage.getInt("label");
        String candidateStr = Utils.jsonGetString(jsonMessage,"candidate","");
        // The three fields fill the IceCandidate's media id, m-line index and SDP line, in that
        // order.
        IceCandidate remoteCandidate = new IceCandidate(candidateId, candidateLabel, candidateStr);

        String logName = "[addRemoteCandidate] ";
        String errorMessage;
        Peer peer = peerManager.getPeer(targetMid);
        ArrayList<IceCandidate> remoteCandidateQueue;
        if (peer == null) {
            errorMessage = "and could not get Peer, hence not adding candidate!";
        } else {
            // Locking on the peer makes checking for the queue and then adding to it, or to the
            // PC, one step, so other code that locks the peer cannot change the queue in between.
            synchronized (peer) {
                remoteCandidateQueue = peerManager.remoteCandidates.get(targetMid);
                // A queue means the peer is not ready for candidates yet, so the candidate waits
                // there to be added later.
                if (remoteCandidateQueue != null) {
                    remoteCandidateQueue.add(remoteCandidate);
                    logName += "Found remote candidate Q for Peer " + targetMid
                            + ", so added candidate to queue.";
                } else {
                    String initialMessage =
                            "Did not find remote candidate Q for Peer " + targetMid + ", ";
                    PeerConnection pc = peer.getPc();
                    if (pc == null) {
                        errorMessage = "and could not get PC, hence not adding candidate!";
                    } else {
                        // The candidate is added through the peer service, which skips it if the
                        // PC has since become null.
                        peerManager.webrtcPeerService.addIceCandidate(remoteCandidate, peer);
                        errorMessage = "so directly added it to peerConnection.";
                    }
                    logName += initialMessage+errorMessage;
                }
            }
        }
    }

    @Override
    public final void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
