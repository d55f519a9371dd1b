package sg.com.norreto.skylink.sdk.adapter;

import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;

/**
 * This is an adapter class for {@link RemotePeerListener} interface. {@link RemotePeerListener} has
 * the methods implemented in this adapter class such that an app that uses this library can extend
 * this class to implement the methods defined in {@link RemotePeerListener} that they are interested
 * in.
 */
public class RemotePeerAdapter implements RemotePeerListener {
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onRemotePeerJoin(String remotePeerId, Object userData, boolean hasDataChannel) {
        // No implementation.
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onRemotePeerLeave(String remotePeerId, String message) {
        // No implementation.
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onOpenDataConnection(String remotePeerId) {
        // No implementation.
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onRemotePeerUserDataReceive(String remotePeerId, Object userData) {
        // No implementation
    }
}
