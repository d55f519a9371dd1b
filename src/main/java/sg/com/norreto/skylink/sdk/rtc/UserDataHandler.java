/*
 * Handles a message that carries a peer's user data: it reads "mid" and "userData" and, unless the
 * peer is an MCU, posts a task that stores the data and then fires onRemotePeerUserDataReceive.
 * setSkylinkConnection must be called before process. A missing key throws JSONException to the
 * caller before anything is posted.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * THIS CLASS IS PRIVATE.
 * This class handles user data.
 */
final class UserDataHandler implements MessageHandler {
    SkylinkConnection connection;
    @Override
    public void process(JSONObject json) throws JSONException {
        final String peerId = json.getString("mid");
        final Object userData = json.get("userData");

        if (!PeerManager.isMcu(peerId)) {
            // Fire onRemotePeerUserDataReceive
            connection.postTask(new Runnable() {
                @Override
                public void run() {
                    // Nothing is stored or fired once disconnecting; storing first means a
                    // listener reading peer data sees the new value.
                    synchronized (connection.lockDisconnectMsg) {
                        if (connection.isDisconnecting()) return;

                        // Save user data for future use.
                        connection.peerManager.setPeerUserData(peerId, userData);
                        // Fire onRemotePeerUserDataReceive
                        connection.getRemotePeerListener().onRemotePeerUserDataReceive(peerId, userData);
                    }
                }
            });
        }
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        connection = skylinkConnection;
    }
}
