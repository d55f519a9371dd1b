/*
 * Parses the room server's JSON reply and reports the result to the listener. That listener must
 * be set before processRoomParameters runs. A successful reply becomes RoomParameters; a failed
 * one reports its info text, and any JSON error is also sent to onErrorAppServer.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Reads the room server's answer into {@link RoomParameters}, or reports the reason it gives.
 */
class RoomParameterProcessor implements RoomParameterHandler {

    private AppServerListener listener;

    @Override
    public void setRoomParameterListener(AppServerListener listener) {
        this.listener = listener;
    }

    @Override
    public void processRoomParameters(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // optBoolean yields false for a missing key, so a reply without "success" counts as a
            // failure.
            if (!json.optBoolean("success")) {
                listener.onErrorAppServer(Utils.jsonGetString(json, "info", "Unable to join the room."));
                return;
            }
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            JSONArray servers = json.optJSONArray("iceServers");
            // A missing iceServers array gives an empty list. Each entry needs "url", while
            // "username" and "credential" default to "".
            for (int i = 0; servers != null && i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                iceServers.add(new PeerConnection.IceServer(server.getString("url"),
                        Utils.jsonGetString(server, "username", ""), Utils.jsonGetString(server, "credential", "")));
            }
            listener.onObtainedRoomParameters(new RoomParameters(json.getString("signalingUrl"),
                    json.getString("rid"), json.getString("token"), iceServers));
        } catch (JSONException e) {
            listener.onErrorAppServer("[ERROR:41] Unable to read the room parameters: " + e.getMessage());
        }
    }
}
