/*
 * Holds one remote peer's id, what it announced (user and peer info), its PeerConnection with both
 * observers, its data channel and its ICE timeout. Apart from the id, all of these are filled
 * through setters after construction and stay null until then.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * A remote peer in the room and the WebRTC objects of the connection with it.
 */
class Peer {

    final String peerId;
    /**
     * Package-visible so PcObserver can stop the timeout once ICE connects; it checks for null
     * first.
     */
    IceNegotiator iceNegotiator;
    private UserInfo userInfo;
    private PeerInfo peerInfo;
    private PeerConnection pc;
    private PcObserver pcObserver;
    private PeerSdpObserver sdpObserver;
    private DataChannel dc;

    Peer(String peerId, SkylinkConnection connection) {
        this.peerId = peerId;
    }

    String getPeerId() {
        return peerId;
    }

    UserInfo getUserInfo() {
        return userInfo;
    }

    void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    PeerInfo getPeerInfo() {
        return peerInfo;
    }

    void setPeerInfo(PeerInfo peerInfo) {
        this.peerInfo = peerInfo;
    }

    PeerConnection getPc() {
        return pc;
    }

    void setPc(PeerConnection pc) {
        this.pc = pc;
    }

    PcObserver getPcObserver() {
        return pcObserver;
    }

    void setPcObserver(PcObserver pcObserver) {
        this.pcObserver = pcObserver;
    }

    PeerSdpObserver getSdpObserver() {
        return sdpObserver;
    }

    void setSdpObserver(PeerSdpObserver sdpObserver) {
        this.sdpObserver = sdpObserver;
    }

    void setDc(DataChannel dc) {
        this.dc = dc;
    }
}
