// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final List<SurfaceViewRenderer> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    /** The renderer shows this track until it is released. */
    public void addSink(SurfaceViewRenderer sink) {
        sinks.add(sink);
    }
}
