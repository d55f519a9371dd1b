/*
 * Handles a peer leaving the room by asking PeerManager to remove that peer, named by "mid", with
 * a fixed reason text. Peers that PeerManager.isMcu flags are ignored.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

final class PeerLeftHandler implements MessageHandler {

    private SkylinkConnection skylinkConnection;

    @Override
    public final void process(final JSONObject jsonMessage) throws JSONException {
        PeerManager peerManager = skylinkConnection.peerManager;
        final String targetMid = Utils.jsonGetString(jsonMessage,"mid","");
        if (! PeerManager.isMcu(targetMid)) {
            peerManager.removePeer(targetMid, "The peer has left the room", false);
        }
    }

    @Override
    public final void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
