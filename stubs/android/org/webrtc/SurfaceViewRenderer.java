// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
// The renderer is a plain View; it draws no frames.
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View {
    private boolean mirror;
    private RendererCommon.ScalingType scalingType;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
