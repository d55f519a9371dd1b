package sg.com.norreto.skylink.sdk.listener;

/**
 * Interface for messages from remote peers over the data channel.
 */
public interface MessagesListener {

    void onP2PMessageReceive(String remotePeerId, Object message, boolean isPrivate);
}
