/*
 * Forwards a remote peer's audio mute state to the app's media listener, but only when the config
 * says audio is being received. The message's "mid" names the peer and "muted" carries the state;
 * peers that PeerManager.isMcu flags are skipped. The callback is posted to the UI thread and
 * fires only if the connection is still up when it runs.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

final class AudioToggleHandler implements MessageHandler {

    SkylinkConnection skylinkConnection;

    @Override
    public final void process(final JSONObject jsonMessage) throws JSONException {
        if (skylinkConnection.skylinkConfig.hasAudioReceive()) {
            final String targetMid = Utils.jsonGetString(jsonMessage, "mid", "");
            // getBoolean throws JSONException when "muted" is absent, so a malformed message
            // reaches no listener.
            final boolean muted = jsonMessage.getBoolean("muted");
            if (!PeerManager.isMcu(targetMid)) {
                skylinkConnection.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The disconnect check is made at run time under lockDisconnect, so a
                        // disconnect between posting and running stops the callback.
                        synchronized (AudioToggleHandler.this.skylinkConnection.lockDisconnect) {
                            if (!AudioToggleHandler.this.skylinkConnection.isDisconnected()) {
                                skylinkConnection.getMediaListener()
                                        .onRemotePeerAudioToggle(targetMid, muted);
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
