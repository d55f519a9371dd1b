// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
