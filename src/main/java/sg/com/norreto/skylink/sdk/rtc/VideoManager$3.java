package sg.com.norreto.skylink.sdk.rtc;

import java.util.Date;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Camera event handler. It records which camera is open, builds the local video track and view on
 * the first open, and sets mirroring per camera.
 */
final class VideoManager$3 implements CameraVideoCapturer.CameraEventsHandler {
    /**
     * Set to 4 for the front camera, 5 for any other camera and 7 after a failed open. It is read
     * later, when VideoManager$3$1 runs.
     */
    int logCode;
    final VideoManager videoManager;
    final Object lock;
    
    VideoManager$3(VideoManager videoManager, Object lock) {
        this.videoManager = videoManager;
        this.lock = lock;
    }
    
    @Override
    public final void onCameraClosed() {
        StringBuilder sb = new StringBuilder("[SMS][camClose] ").append(CameraEnumerationAndroid.getDeviceName(this.videoManager.currentCameraIndex)).append(".");
        // -1 means no camera is currently open.
        this.videoManager.currentCameraIndex = -1;
        String staticTag = VideoManager.TAG;
    }
    
    @Override
    public final void onCameraError(String errorDescription) {
        String message = "[SMS][camErr] Camera encountered error in opening! ";
        message += "Video call will not be possible with this Camera! ";
        message += "Error: " + errorDescription + ".";
        String msg = "[ERROR]: " + message;
        this.videoManager.skylinkConnection.getLifeCycleListener().onReceiveLog(7, msg);
        Logger2.logError(VideoManager.TAG, msg);
    }
    
    @Override
    public final void onCameraFreezed(String errorDescription) {
        StringBuilder sb = new StringBuilder("[SMS][camFroze] Error: ").append(errorDescription).append(".");
        String staticTag = VideoManager.TAG;
    }
    
    @Override
    public final void onCameraOpening(int cameraIndex) {
        // hasError starts true so that the path with no capturer is reported as an error.
        boolean hasError = true;
        this.videoManager.currentCameraIndex = cameraIndex;
        boolean newTrack;
        String message;
        if (this.videoManager.videoCapturer != null) {
            String staticTag = VideoManager.TAG;
            String deviceName = CameraEnumerationAndroid.getDeviceName(cameraIndex);
            List<CameraEnumerationAndroid.CaptureFormat> supportedFormats = this.videoManager.videoCapturer.getSupportedFormats();
            StringBuilder sb = new StringBuilder("[SMS][camOpen] This ").append(deviceName).append(", has following formats: ").append(supportedFormats.toString()).append(".");
            staticTag = VideoManager.TAG;
            SkylinkConfig config = this.videoManager.skylinkConnection.config;
            // The configured width, height and fps are applied on every open, including after a
            // camera switch.
            this.videoManager.videoCapturer.changeCaptureFormat(config.getVideoWidth(), config.getVideoHeight(), config.getVideoFps());
            String prefix;
            // The track is created only on the first open. Later opens, such as switches, reuse
            // the existing track and view, so newTrack is false.
            if (this.videoManager.localVideoTrack == null) {
                String trackIdPrefix = "SkylinkAndroid-" + SkylinkConnection.getSkylinkVersion() + "-";
                String trackIdBase;
                // Track id is prefix, local peer id (first entry of the id list) and ISO
                // timestamp. Before the local id is known the list is null and the id becomes
                // "<prefix>-<version>--<timestamp>" with a double dash.
                if (this.videoManager.skylinkConnection.getPeerIdList() != null) {
                    trackIdBase = trackIdPrefix + this.videoManager.skylinkConnection.getPeerIdList()[0];
                } else {
                    trackIdBase = trackIdPrefix;
                }

                String trackId = trackIdBase + "-" + Utils.getISOTimeStamp(new Date());
                staticTag = VideoManager.TAG;
                this.videoManager.localVideoTrack = this.videoManager.pcShared.getPeerConnectionFactory().createVideoTrack(trackId, this.videoManager.videoSource);
                if (this.videoManager.localVideoTrack != null) {
                    staticTag = VideoManager.TAG;
                    this.videoManager.localMediaStream.addTrack(this.videoManager.localVideoTrack);
                    staticTag = VideoManager.TAG;
                    this.videoManager.localVideoView = this.videoManager.createRenderer(this.videoManager.localVideoTrack, RendererCommon.ScalingType.SCALE_ASPECT_FIT, null, this.lock);
                    hasError = false;
                    prefix = "[SMS][camOpen]";
                    newTrack = true;
                } else {
                    prefix = "[SMS][camOpen]" + " LocalVideoTrack could not be created. ";
                    newTrack = true;
                    hasError = true;
                }
            } else {
                hasError = false;
                prefix = "[SMS][camOpen]";
                newTrack = false;
            }

            // For the front camera, mirroring is only ever switched on here, and only if the
            // config asks for it. Any other camera is always unmirrored.
            if (this.videoManager.localVideoView != null && !hasError) {
                staticTag = VideoManager.TAG;
                message = prefix + " Started/switched camera: " + deviceName + ".";
                if (CameraEnumerationAndroid.getNameOfFrontFacingDevice().equals(deviceName)) {
                    this.logCode = 4;
                    if (this.videoManager.skylinkConnection.config.isMirrorLocalView()) {
                        this.videoManager.localVideoView.setMirror(true);
                    }
                } else {
                    this.logCode = 5;
                    this.videoManager.localVideoView.setMirror(false);
                }
            } else {
                // Also reached when track creation failed, so that prefix text and this one both
                // end up in the message.
                message = prefix + " LocalVideoView could not be created. ";
                hasError = true;
            }
        } else {
            // hasError keeps its initial true here.
            message = "[SMS][camOpen]" + " Local VideoCapturer does not exist! ";
            newTrack = false;
        }

        // The view is captured now, so the deferred report carries the view as it stood at open
        // time.
        SurfaceViewRenderer localVideoView = this.videoManager.localVideoView;
        // Listener callbacks are delivered on the connection thread, not on the camera callback
        // thread.
        this.videoManager.skylinkConnection.runOnConnectionThread(new VideoManager$3$1(this, hasError, newTrack, localVideoView, message));
    }

    @Override
    public final void onFirstFrameAvailable() {
    }
}
