// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
