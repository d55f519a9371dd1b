package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONObject;

/**
 * What a remote peer announced of its connection when it entered or welcomed us.
 */
class PeerInfo {

    private final boolean enableIceTrickle;
    private final boolean enableDataChannel;

    PeerInfo(JSONObject message) {
        enableIceTrickle = Utils.jsonGetBoolean(message, "enableIceTrickle", true);
        enableDataChannel = Utils.jsonGetBoolean(message, "enableDataChannel", false);
    }

    boolean isEnableIceTrickle() {
        return enableIceTrickle;
    }

    boolean isEnableDataChannel() {
        return enableDataChannel;
    }
}
