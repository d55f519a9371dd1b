// Stand-in for the WebRTC Android library (org.webrtc): plain Java, no native code, no real media.
// It acts out the offer/answer exchange: SDP text for the local tracks, the signalling states, one host
// candidate per media section, the remote stream (one audio and one video track when the remote
// description sends them) and the ICE connection once both descriptions and a remote candidate are in.
// Callbacks come on one signalling thread shared by all connections, as in the library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike the library, a description is read only for its media kinds and directions and is never
 * rejected as malformed, and the ICE state goes from NEW straight to CONNECTED with no checking or
 * failure states in between.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final String[] KINDS = {"audio", "video"};
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    private final Observer observer;
    private final String sessionId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SignalingState state = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private boolean remoteStreamAdded;
    private int remoteCandidates;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized SignalingState signalingState() {
        return state;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(label);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> create(sdpObserver, SessionDescription.Type.OFFER, constraints));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> create(sdpObserver, SessionDescription.Type.ANSWER, constraints));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> set(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> set(sdpObserver, sdp, false));
    }

    /** Candidates are kept whenever they come; the connection forms once both descriptions are set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The library refuses a candidate that comes before any remote description is set; here it
        // is counted at once, and its content is never looked at.
        synchronized (this) {
            if (state == SignalingState.CLOSED) return false;
            remoteCandidates++;
        }
        SIGNALING.execute(this::checkConnected);
        return true;
    }

    public synchronized void dispose() {
        state = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        localStreams.clear();
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            if (state == SignalingState.CLOSED) return;
            if (type == SessionDescription.Type.ANSWER && state != SignalingState.HAVE_REMOTE_OFFER) {
                sdp = null;
            } else {
                sdp = describe(type, constraints);
            }
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + state);
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
        }
    }

    private String describe(SessionDescription.Type type, MediaConstraints constraints) {
        // The description written here carries no ICE credentials or DTLS fingerprint, which the
        // library always includes; only m-lines, mid, direction, codecs and msid appear.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId)
                .append(" 2 IN IP4 stand-in.invalid\r\ns=-\r\nt=0 0\r\n");
        for (String kind : KINDS) {
            MediaStreamTrack track = localTrack(kind);
            boolean send = track != null;
            boolean receive;
            if (type == SessionDescription.Type.OFFER) {
                String want = constraints == null ? null : constraints.get(
                        "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
                receive = !"false".equals(want);
                if (!send && !receive) continue;
            } else {
                // An answer has the offer's sections; it sends only where the offer receives.
                String offered = direction(remoteDescription.description, kind);
                if (offered == null) continue;
                receive = offered.equals("sendrecv") || offered.equals("sendonly");
                send &= offered.equals("sendrecv") || offered.equals("recvonly");
            }
            boolean audio = kind.equals("audio");
            // An answer lists the same fixed codecs as an offer and does not narrow them to the
            // ones the remote offer names, as the library's negotiation would.
            sdp.append("m=").append(kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111 103\r\n" : " 9 UDP/TLS/RTP/SAVPF 100\r\n")
                    .append("a=mid:").append(kind).append("\r\n")
                    .append(send && receive ? "a=sendrecv" : send ? "a=sendonly" : receive ? "a=recvonly" : "a=inactive")
                    .append("\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\na=rtpmap:103 ISAC/16000\r\n"
                    : "a=rtpmap:100 VP8/90000\r\n");
            if (send) {
                sdp.append("a=msid:").append(localStreams.get(0).label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            if (!tracks.isEmpty()) return tracks.get(0);
        }
        return null;
    }

    /** The direction of the section of that kind in the SDP, or null when it has none. */
    private static String direction(String sdp, String kind) {
        String direction = null;
        String section = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                section = line.substring(2).split(" ")[0];
                if (section.equals(kind)) direction = "sendrecv";
            } else if (kind.equals(section) && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                direction = line.substring(2);
            }
        }
        return direction;
    }

    private void set(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        SignalingState next = null;
        MediaStream remoteStream = null;
        synchronized (this) {
            boolean offer = sdp.type == SessionDescription.Type.OFFER;
            if (state == SignalingState.STABLE && offer) {
                next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            } else if (!offer && state == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
                next = SignalingState.STABLE;
            }
            if (next != null) {
                state = next;
                if (local) {
                    localDescription = sdp;
                } else {
                    remoteDescription = sdp;
                    remoteStream = remoteStream(sdp.description);
                }
            }
        }
        if (next == null) {
            sdpObserver.onSetFailure("Called in wrong state: " + state);
            return;
        }
        if (remoteStream != null) observer.onAddStream(remoteStream);
        sdpObserver.onSetSuccess();
        if (local) gatherCandidates(sdp.description);
        checkConnected();
    }

    /** The remote stream, once, with one track for each kind the remote side sends. */
    private MediaStream remoteStream(String sdp) {
        if (remoteStreamAdded) return null;
        MediaStream stream = new MediaStream("remote-" + sessionId);
        for (String kind : KINDS) {
            String direction = direction(sdp, kind);
            if ("sendrecv".equals(direction) || "sendonly".equals(direction)) {
                if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(stream.label() + "a0"));
                } else {
                    stream.addTrack(new VideoTrack(stream.label() + "v0"));
                }
            }
        }
        if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) return null;
        remoteStreamAdded = true;
        return stream;
    }

    private void gatherCandidates(String sdp) {
        synchronized (this) {
            if (gathered || state == SignalingState.CLOSED) return;
            gathered = true;
        }
        // The library gathers candidates from the network asynchronously; here one host candidate
        // per m-line, with a random .local name and ports counting up from 50000, is reported
        // straight away, and only for the first local description set.
        String host = UUID.randomUUID() + ".local";
        int index = 0;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2).split(" ")[0];
                observer.onIceCandidate(new IceCandidate(kind, index,
                        "candidate:" + (index + 1) + " 1 udp 2122260223 " + host + " " + (50000 + index) + " typ host"));
                index++;
            }
        }
    }

    private void checkConnected() {
        synchronized (this) {
            if (iceState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
                    || remoteCandidates == 0 || state != SignalingState.STABLE) return;
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
