package sg.com.norreto.skylink.sdk.rtc;

/**
 * The ICE negotiation timeout of one peer: if the connection has not formed within the timeout of
 * its role, the app is told so.
 */
class IceNegotiator implements Runnable {

    private static final String TAG = IceNegotiator.class.getName();
    final String peerId;
    final SkylinkConnection connection;
    String iceRole;
    long timeout;

    IceNegotiator(String peerId, SkylinkConnection connection) {
        this.peerId = peerId;
        this.connection = connection;
    }

    void start() {
        connection.mainHandler.postDelayed(this, timeout);
    }

    void stop() {
        connection.mainHandler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (connection.isDisconnected() || connection.peerManager.getPeer(peerId) == null) return;
        String message = "[WARN] ICE connection with Peer " + peerId + " (" + iceRole
                + ") has not formed within " + timeout + " ms.";
        Logger.warn(TAG, message);
        connection.getLifeCycleListener().onReceiveLog(Info.GENERAL, message);
    }
}
