package sg.com.norreto.skylink.sdk.listener;

/**
 * RemotePeerAdapter implements every method with an empty body, so apps can extend it and override
 * only the callbacks they need. userData is an untyped Object in both the join and receive
 * callbacks. Implementers must check its runtime type before casting.
 */
public interface RemotePeerListener
{

    /**
     * Signal a remote peer has joined.
     *
     * @param remotePeerId the Peer ID of the remote peer who has joined.
     * @param userData     JSON object associated with the remote peer
     * @param hasDataChannel {@code true} if the remote peer has enabled the data channel
     */
    void onRemotePeerJoin(String remotePeerId, Object userData, boolean hasDataChannel);

    /**
     * Signal a remote peer has left.
     *
     * @param remotePeerId PeerID of the remote peer who has left.
     */
    void onRemotePeerLeave(String remotePeerId, String message);

    /**
     * Signal that successful data channel to/from the specified peer has opened.
     *
     * @param remotePeerId Peer ID of the remote peer.
     */
    void onOpenDataConnection(String remotePeerId);

    /**
     * Signal userData of the remote peer has been received for the peer correponding to
     * remotePeerId.
     *
     * @param remotePeerId the Peer ID of the remote peer whose user data is received.
     * @param userData     JSON object associated with the remote peer corresponding to
     *                     remotePeerId. The JSON object can be an {@link org.json.JSONObject} or
     *                     {@link org.json.JSONArray} or any primitives or strings. It is callbacks
     *                     upto each implementer of this function to do necessary checks and parsing
     *                     based on their use case.
     */
    void onRemotePeerUserDataReceive(String remotePeerId, Object userData);

}
