package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Posted work that reports a remote peer's newly added stream to the media listener. It runs under
 * the shared lock passed in, which is also handed to the renderer it creates.
 */
final class VideoManager$1 implements Runnable {
    final VideoManager videoManager;
    final Object lock;
    final MediaStream stream;
    final String peerId;
    
    VideoManager$1(VideoManager videoManager, Object lock, MediaStream stream, String peerId) {
        this.videoManager = videoManager;
        this.lock = lock;
        this.stream = stream;
        this.peerId = peerId;
    }
    
    @Override
    public final void run() {
        synchronized (this.lock) {
            // Once the connection is disposed nothing is reported and no renderer is created.
            if (!this.videoManager.skylinkConnection.isDisposed()) {
                // Streams are expected to carry at most one audio and one video track. Only the
                // first video track is ever rendered below.
                Utils.checkTrue(this.stream.audioTracks.size() <= 1 && this.stream.videoTracks.size() <= 1, "Weird-looking stream: " + this.stream);
                // The MCU peer is not reported to the listener as a remote peer.
                if (!PeerManager.isMcu(this.peerId)) {
                    int videoTrackCount = this.stream.videoTracks.size();
                    String staticTag;
                    String msg;
                    if (videoTrackCount > 0) {
                        staticTag = VideoManager.TAG;
                        msg = videoTrackCount + " video track(s) has been added to Peer " + this.peerId + ".";
                        StringBuilder sb = new StringBuilder("[addMediaStream] ").append(msg).append(" I.e., to its PeerConnection.");
                        Logger2.logInfo(staticTag, msg);
                        staticTag = VideoManager.TAG;
                        SurfaceViewRenderer renderer = videoManager.createRenderer(this.stream.videoTracks.get(0), RendererCommon.ScalingType.SCALE_ASPECT_FIT, this.peerId, this.lock);
                        videoManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.peerId, renderer);
                    } else {
                        staticTag = VideoManager.TAG;
                        msg = "NO video track has been added to Peer " + this.peerId + ".";
                        StringBuilder sb = new StringBuilder("[addMediaStream] ").append(msg).append(" I.e., to its PeerConnection.");
                        Logger2.logInfo(staticTag, msg);
                        staticTag = VideoManager.TAG;
                        // A peer without video is still reported, with a null renderer, so
                        // audio-only peers also reach the listener.
                        this.videoManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.peerId, null);
                    }
                }
            }
        }
    }
}
