/*
 * Lets the peer pool check which peer is the MCU and read the maximum peer count.
 */
package sg.com.norreto.skylink.sdk.rtc;

interface PeerConfig {

    boolean isPeerMcu(String peerId);

    int getMaxPeers();
}
