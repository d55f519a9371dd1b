/*
 * Forwards a remote peer's video mute state to the app's media listener, but only when the config
 * says video is being received. The message's "mid" names the peer and "muted" carries the state;
 * peers that PeerManager.isMcu flags are skipped. The callback is posted to the UI thread and
 * fires only if the connection is still up when it runs.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

final class VideoToggleHandler implements MessageHandler {

    SkylinkConnection skylinkConnection;

    @Override
    public final void process(final JSONObject jsonMessage) throws JSONException {
        if (skylinkConnection.skylinkConfig.hasVideoReceive()) {
            final String targetMid = Utils.jsonGetString(jsonMessage, "mid", "");
            // getBoolean throws JSONException when "muted" is absent, so a malformed message
            // reaches no listener.
            final boolean muted = jsonMessage.getBoolean("muted");
            if (!PeerManager.isMcu(targetMid)) {
                this.skylinkConnection.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The disconnect check is made at run time under lockDisconnect, so a
                        // disconnect between posting and running stops the callback.
                        synchronized (VideoToggleHandler.this.skylinkConnection.lockDisconnect) {
                            if (!VideoToggleHandler.this.skylinkConnection.isDisconnected()) {
                                skylinkConnection.getMediaListener()
                                        .onRemotePeerVideoToggle(targetMid, muted);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
