package sg.com.norreto.skylink.sdk.rtc;

/**
 * Tells the app about a peer on the UI thread.
 */
final class PeerMessenger {

    /**
     * Reports that the peer left, with the given message, unless we have disconnected meanwhile.
     */
    static void sendLeaveMessage(final SkylinkConnection connection, final String peerId, final String message) {
        connection.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (connection.lockDisconnect) {
                    if (!connection.isDisconnected()) {
                        connection.getRemotePeerListener().onRemotePeerLeave(peerId, message);
                    }
                }
            }
        });
    }
}
