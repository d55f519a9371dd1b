package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.CameraVideoCapturer;

import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;

/**
 * Handles the result of a camera switch. Success is only logged; failure is also passed to the
 * app's life-cycle listener.
 */
final class VideoManager$2 implements CameraVideoCapturer.CameraSwitchHandler {
    final VideoManager videoManager;
    final LifeCycleListener listener;
    
    VideoManager$2(VideoManager videoManager, LifeCycleListener listener) {
        this.videoManager = videoManager;
        this.listener = listener;
    }
    
    @Override
    public final void onCameraSwitchDone(boolean isFrontCamera) {
        String staticTag = VideoManager.TAG;
        String msg = "Switched camera. Using front camera = " + isFrontCamera + ".";
        Logger2.logInfo(staticTag, msg);
    }
    
    @Override
    public final void onCameraSwitchError(String errorMsg) {
        // The device's camera count is added to the message so a failed switch can be matched
        // against the hardware present.
        String msg = "Encountered error when switching camera, even though we have at least 2 cameras. Number of cameras on device: " + this.videoManager.cameraCount + ".";
        msg += " Description: " + errorMsg;
        this.listener.onReceiveLog(6, msg);
        StringBuilder sb = new StringBuilder("[WARN:13] ").append(errorMsg);
        Logger2.logError(VideoManager.TAG, sb.toString());
        String staticTag = VideoManager.TAG;
    }
}
