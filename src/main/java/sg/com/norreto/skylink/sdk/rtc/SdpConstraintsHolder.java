package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;

/**
 * The factory and the constraints shared by all PeerConnections of a connection. Offers ask to
 * receive the media the config receives.
 */
class SdpConstraintsHolder {

    private final PeerConnectionFactory factory;
    final MediaConstraints pcConstraints = new MediaConstraints();
    final MediaConstraints sdpMediaConstraints = new MediaConstraints();

    SdpConstraintsHolder(PeerConnectionFactory factory, SkylinkConfig config) {
        this.factory = factory;
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", Boolean.toString(config.hasAudioReceive())));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", Boolean.toString(config.hasVideoReceive())));
    }

    PeerConnectionFactory getPeerConnectionFactory() {
        return factory;
    }
}
