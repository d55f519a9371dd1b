// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
// The device has a front and a back camera.
package org.webrtc;

public class CameraEnumerationAndroid {
    private static final String[] NAMES = {
            "Camera 0, Facing front, Orientation 270", "Camera 1, Facing back, Orientation 90"};

    public static class CaptureFormat {
        public final int width;
        public final int height;
        public final int maxFramerate;

        public CaptureFormat(int width, int height, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.maxFramerate = maxFramerate;
        }

        @Override
        public String toString() {
            return width + "x" + height + "@" + maxFramerate;
        }
    }

    public static int getDeviceCount() {
        return NAMES.length;
    }

    /** Null for an index that names no camera. */
    public static String getDeviceName(int index) {
        return index < 0 || index >= NAMES.length ? null : NAMES[index];
    }

    public static String getNameOfFrontFacingDevice() {
        return NAMES[0];
    }

    static int indexOf(String deviceName) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(deviceName)) return i;
        }
        return -1;
    }
}
