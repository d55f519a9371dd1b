/*
 * Callbacks for file transfers with a remote peer, each naming the peer and the file. They cover a
 * permission request and its answer, send and receive progress as a percentage, completion in each
 * direction, and a drop with a message.
 */
package sg.com.norreto.skylink.sdk.listener;

/**
 * Interface for file transfers with remote peers over the data channel.
 */
public interface FileTransferListener {

    void onFileTransferPermissionRequest(String remotePeerId, String fileName, boolean isPrivate);

    void onFileTransferPermissionResponse(String remotePeerId, String fileName, boolean isPermitted);

    void onFileTransferDrop(String remotePeerId, String fileName, String message, boolean isExplicit);

    void onFileSendProgress(String remotePeerId, String fileName, double percentage);

    void onFileSendComplete(String remotePeerId, String fileName);

    void onFileReceiveProgress(String remotePeerId, String fileName, double percentage);

    void onFileReceiveComplete(String remotePeerId, String fileName);
}
