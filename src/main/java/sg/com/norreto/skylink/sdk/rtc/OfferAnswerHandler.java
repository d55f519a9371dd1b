/*
 * Applies a remote peer's SDP offer or answer to that peer's connection. It reads "mid", "sdp" and
 * "type", rewrites the SDP to favour the configured audio codec, and wraps the
 * setRemoteDescription call in a Task. The Task is put on the peer's SDP observer queue instead of
 * running at once, so it takes its turn after the work already queued for that peer.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Process JSON messages to process offer via SDP or answer via SDP.
 */
class OfferAnswerHandler implements MessageHandler {

    private static final String className = OfferAnswerHandler.class.getName();
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(final JSONObject jsonMessage) throws JSONException {

        PeerManager peerManager = skylinkConnection.peerManager;

        String targetMid = Utils.jsonGetString(jsonMessage, "mid", "");
        String sdpString = Utils.jsonGetString(jsonMessage, "sdp", "");
        String sdpTypeName = Utils.jsonGetString(jsonMessage, "type", "");
        String sdpPreferredAudioCodec =
                peerManager.connection.skylinkConfig.getPreferredAudioCodec().toString();
        // The SDP is reordered before it is stored in the Task, so the remote description that
        // gets set already carries the preferred audio codec.
        sdpString = Utils.preferCodec(sdpString, sdpPreferredAudioCodec, true);

        // Get Peer via Peer ID
        Peer peer = peerManager.getPeer(targetMid);
        PeerSdpObserver sdpObserver = peer.getSdpObserver();

        // Queue setting of the RemoteDescription on the Peer's SDP observer.
        // Final copies are needed for use inside the anonymous Task.
        final String finalSdpString = sdpString;
        final String finalSdpTypeName = sdpTypeName;
        final Peer taskPeer = peer;

        Task task = new Task() {
            @Override
            public String getName() {
                // The name tells queued tasks apart by SDP type, for example
                // "SsaAnswer/Offer_offer" for an offer.
                return "SsaAnswer/Offer_" + finalSdpTypeName;
            }

            @Override
            public int getLockType() {
                // LOCK_TYPE_NONE asks the queue for no extra lock while this Task runs.
                return LOCK_TYPE_NONE;
            }

            @Override
            public Object execute() {
                // Create and set Remote Description
                SessionDescription sdp = PeerConnectionHelper
                        .createSessionDescription(finalSdpString, finalSdpTypeName);
                // The peer connection and observer are looked up when the Task runs, not when it
                // is queued; the outcome arrives later through the observer's callbacks.
                PeerConnectionHelper.setRemoteDescription(taskPeer.getPc(),
                        taskPeer.getSdpObserver(), sdp);
                return null;
            }

            @Override
            public void continueAfterExecute(Object res) {

            }
        };

        // The Task goes on the peer's own observer queue, so SDP steps for one peer run in queue
        // order.
        sdpObserver.queue.enqueue(task, null);


    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }

}
