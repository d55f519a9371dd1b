// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
// Only what the SDK's data-channel code compiles against; the stand-in PeerConnection never opens one.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private State state = State.CONNECTING;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
    }

    public void unregisterObserver() {
    }

    public long bufferedAmount() {
        return 0;
    }

    public State state() {
        return state;
    }

    /** Nothing is sent while the channel is not open. */
    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void dispose() {
        state = State.CLOSED;
    }
}
