package sg.com.norreto.skylink.sdk.listener;

import android.graphics.Point;

import org.webrtc.SurfaceViewRenderer;

/**
 * Interface to manage calls from {@link sg.com.norreto.skylink.sdk.rtc.SkylinkConnection} related to media streams used in Skylink
 * connections.
 * Implement this interface in your app to respond to related callbacks.
 */
public interface MediaListener {

    /**
     * Signal that you have captured video data for the local peer. This video data
     * is rendered using the {@link SurfaceViewRenderer} which you should add to the layout.
     *
     * @param localMedia {@link SurfaceViewRenderer} corresponding to the video data captured.
     */
    void onLocalMediaCapture(SurfaceViewRenderer localMedia);

    /**
     * Signal that a media stream from the remote peer has been received.
     * This video data is rendered using the {@link SurfaceViewRenderer} which you should add
     * to the layout. In case of a one way connection you will only get a media stream from the
     * remote end, i.e. {@code onRemotePeerMediaReceive<peerID, null>}.
     *
     * @param peerId    peerID of the remote peer which this media will be received from.
     * @param remoteMedia       {@link SurfaceViewRenderer} corresponding to the video data captured for
     *                   this remote peer. If this peer is sending only an audio stream,
     *                   {@code remoteMedia} will get a {@code null} object.
     */
    void onRemotePeerMediaReceive(String peerId, SurfaceViewRenderer remoteMedia);

    /**
     * Signal a change in the size of the video being captured and sent by a remote peer.
     *
     * @param peerId  Peer ID of the remote peer which is capturing and sending the video.
     * @param videoSize A {@link Point} that specifies the new width and height of the video
     *                  that is being captured and sent by a remote peer.
     */
    void onVideoSizeChange(String peerId, Point videoSize);

    /**
     * Signal updated video mute status from a remote peer.
     *
     * @param remotePeerId The Peer ID of the remote peer.
     * @param isMuted      {@code true} if the peer's video is muted, {@code false} if it is unmuted.
     */
    void onRemotePeerVideoToggle(String remotePeerId, boolean isMuted);

    /**
     * Signal updated audio mute status from a remote peer.
     *
     * @param remotePeerId The Peer ID of the remote peer.
     * @param isMuted      {@code true} if the peer's audio is muted, {@code false} if it is unmuted.
     */
    void onRemotePeerAudioToggle(String remotePeerId, boolean isMuted);
}
