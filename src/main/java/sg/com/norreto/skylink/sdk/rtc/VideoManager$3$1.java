package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.SurfaceViewRenderer;

/**
 * Posted by onCameraOpening so that the camera-open outcome reaches the listeners on the
 * connection thread, under the camera handler's lock.
 */
final class VideoManager$3$1 implements Runnable {
    final VideoManager$3 cameraHandler;
    final boolean hasError;
    final boolean newTrack;
    final SurfaceViewRenderer localVideoView;
    final String message;
    
    VideoManager$3$1(VideoManager$3 cameraHandler, boolean hasError, boolean newTrack, SurfaceViewRenderer localVideoView, String message) {
        this.cameraHandler = cameraHandler;
        this.hasError = hasError;
        this.newTrack = newTrack;
        this.localVideoView = localVideoView;
        this.message = message;
    }
    
    @Override
    public final void run() {
        synchronized (this.cameraHandler.lock) {
            // If video has been disabled by the time this runs, the outcome is dropped entirely.
            if (!this.cameraHandler.videoManager.skylinkConnection.isVideoDisabled()) {
                String staticTag;
                String msg;
                if (!this.hasError) {
                    // onLocalMediaCapture fires only when a new local track was created. A camera
                    // switch that reuses the existing track is only logged.
                    if (this.newTrack) {
                        this.cameraHandler.videoManager.skylinkConnection.getMediaListener().onLocalMediaCapture(this.localVideoView);
                        staticTag = VideoManager.TAG;
                    }
                    msg = "[INFO]: " + this.message + " " + Info.getInfoString(this.cameraHandler.logCode);
                    Logger2.logInfo(VideoManager.TAG, msg);
                    this.cameraHandler.videoManager.skylinkConnection.getLifeCycleListener().onReceiveLog(this.cameraHandler.logCode, msg);
                } else {
                    staticTag = this.message + " Camera(s) exist and was started on device, but due to the above, video call with this camera will not be possible!";
                    msg = "[ERROR]: " + staticTag;
                    // An error replaces logCode with 7, the same code onCameraError reports. The
                    // next successful open sets it back to 4 or 5.
                    this.cameraHandler.logCode = 7;
                    this.cameraHandler.videoManager.skylinkConnection.getLifeCycleListener().onReceiveLog(this.cameraHandler.logCode, msg);
                    Logger2.logError(VideoManager.TAG, msg);
                }
            }
        }
    }
}
