package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Builds the signalling messages and sends them through the connection service. Every message has
 * a "type"; messages for one peer name it in "target", the others go to the whole room.
 */
final class ProtocolHelper {

    private static final String TAG = ProtocolHelper.class.getName();

    /**
     * @param pairs keys and values of the message, in turn.
     * @return whether the message went out.
     */
    private static boolean send(SkylinkConnectionService service, String type, String target, Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            if (target != null) json.put("target", target);
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return service.send(json);
        } catch (JSONException e) {
            Logger.error(TAG, "Unable to form \"" + type + "\" message: " + e.getMessage());
            return false;
        }
    }

    static boolean sendJoinRoom(SkylinkConnectionService service, RoomParameters parameters) {
        return send(service, "joinRoom", null, "token", parameters.token);
    }

    /**
     * "enter" to the room when target is null, else "welcome" to the peer that entered.
     */
    static boolean sendEnter(SkylinkConnectionService service, Object userData, String target) {
        return send(service, target == null ? "enter" : "welcome", target,
                "userData", userData == null ? JSONObject.NULL : userData,
                "enableIceTrickle", true, "enableDataChannel", false);
    }

    static void sendSdp(SkylinkConnectionService service, SessionDescription sdp, String target)
            throws SkylinkException {
        if (!send(service, sdp.type.canonicalForm(), target, "sdp", sdp.description)) {
            throw new SkylinkException("Unable to send the " + sdp.type.canonicalForm() + " to Peer " + target);
        }
    }

    static boolean sendCandidate(SkylinkConnectionService service, IceCandidate candidate, String target) {
        return send(service, "candidate", target, "id", candidate.sdpMid, "label", candidate.sdpMLineIndex,
                "candidate", candidate.sdp);
    }

    static boolean sendMuteAudio(SkylinkConnectionService service, boolean muted) {
        return send(service, "muteAudioEvent", null, "muted", muted);
    }

    static boolean sendStartRecording(SkylinkConnectionService service) {
        return send(service, "recording", null, "action", "on");
    }

    static boolean sendStopRecording(SkylinkConnectionService service) {
        return send(service, "recording", null, "action", "off");
    }
}
