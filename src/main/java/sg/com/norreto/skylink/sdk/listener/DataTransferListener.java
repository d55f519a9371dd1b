package sg.com.norreto.skylink.sdk.listener;

/**
 * Interface for byte arrays from remote peers over the data channel.
 */
public interface DataTransferListener {

    void onDataReceive(String remotePeerId, byte[] data);
}
