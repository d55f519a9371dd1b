package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The media of a connection: the local stream (microphone and front camera) and the views of the
 * local and remote video. Its callbacks are the VideoManager$N classes (no anonymous classes here,
 * so that javac's numbering cannot meet those names).
 */
class VideoManager {

    static final String TAG = VideoManager.class.getName();
    final SkylinkConnection skylinkConnection;
    final Object lock = new Object();
    SdpConstraintsHolder pcShared;
    MediaStream localMediaStream;
    AudioTrack localAudioTrack;
    CameraVideoCapturer videoCapturer;
    VideoSource videoSource;
    VideoTrack localVideoTrack;
    SurfaceViewRenderer localVideoView;
    int currentCameraIndex = -1;
    int cameraCount;

    VideoManager(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }

    /**
     * Makes the local stream with the media the config sends; the camera reports its opening
     * through VideoManager$3, which adds the video track and view.
     *
     * @return the factory and constraints for the PeerConnections.
     */
    SdpConstraintsHolder startLocalMedia() {
        SkylinkConfig config = skylinkConnection.config;
        PeerConnectionFactory factory = new PeerConnectionFactory();
        pcShared = new SdpConstraintsHolder(factory, config);
        localMediaStream = factory.createLocalMediaStream("SkylinkAndroid-" + SkylinkConnection.getSkylinkVersion());
        if (config.hasAudioSend()) {
            localAudioTrack = factory.createAudioTrack("SkylinkAndroid-audio",
                    factory.createAudioSource(new MediaConstraints()));
            localMediaStream.addTrack(localAudioTrack);
        }
        if (config.hasVideoSend()) {
            cameraCount = CameraEnumerationAndroid.getDeviceCount();
            videoCapturer = CameraVideoCapturer.create(CameraEnumerationAndroid.getNameOfFrontFacingDevice(),
                    new VideoManager$3(this, lock));
            if (videoCapturer != null) {
                videoSource = factory.createVideoSource(videoCapturer);
                videoCapturer.startCapture(config.getVideoWidth(), config.getVideoHeight(), config.getVideoFps());
            }
        }
        return pcShared;
    }

    /**
     * Stops the camera and lets go of the local media.
     */
    void stopLocalMedia() {
        if (videoCapturer != null) {
            videoCapturer.stopCapture();
            videoCapturer = null;
        }
        localVideoTrack = null;
        localVideoView = null;
        localAudioTrack = null;
        localMediaStream = null;
    }

    /**
     * Reports a remote peer's stream to the app on the UI thread.
     */
    void addMediaStream(MediaStream stream, String peerId) {
        skylinkConnection.runOnUiThread(new VideoManager$1(this, lock, stream, peerId));
    }

    /**
     * A remote view belongs to the app once handed over, so nothing of the peer's media is held here.
     */
    void removePeerMedia(String peerId) {
    }

    /**
     * A view showing the track; peerId is null for the local video.
     */
    SurfaceViewRenderer createRenderer(VideoTrack track, RendererCommon.ScalingType scalingType,
                                       String peerId, Object lock) {
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(skylinkConnection.context);
        renderer.setScalingType(scalingType);
        track.addSink(renderer);
        return renderer;
    }
}
