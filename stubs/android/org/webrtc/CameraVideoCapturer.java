// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
// Opening and closing the camera report the camera events as a device does, on the calling thread.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

/**
 * getSupportedFormats gives the same two fixed formats for either camera instead of asking the
 * device for them.
 */
public class CameraVideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final int cameraIndex;
    private final CameraEventsHandler events;
    private CameraEnumerationAndroid.CaptureFormat format;
    private boolean capturing;

    private CameraVideoCapturer(int cameraIndex, CameraEventsHandler events) {
        this.cameraIndex = cameraIndex;
        this.events = events;
    }

    /** Null when no camera has that name. */
    public static CameraVideoCapturer create(String deviceName, CameraEventsHandler events) {
        int index = CameraEnumerationAndroid.indexOf(deviceName);
        return index < 0 ? null : new CameraVideoCapturer(index, events);
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats() {
        return Arrays.asList(new CameraEnumerationAndroid.CaptureFormat(640, 480, 30),
                new CameraEnumerationAndroid.CaptureFormat(1280, 720, 30));
    }

    public void startCapture(int width, int height, int framerate) {
        if (capturing) return;
        capturing = true;
        format = new CameraEnumerationAndroid.CaptureFormat(width, height, framerate);
        events.onCameraOpening(cameraIndex);
        events.onFirstFrameAvailable();
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        format = new CameraEnumerationAndroid.CaptureFormat(width, height, framerate);
    }

    public void stopCapture() {
        if (!capturing) return;
        capturing = false;
        events.onCameraClosed();
    }
}
