/*
 * Receives WebRTC SDP callbacks for one peer and moves their work onto the connection's task
 * thread through postTask. onCreateSuccess rewrites a newly created SDP, keeps it as
 * localDescription and queues setLocalDescription on a TaskQueue. onSetSuccess and onSetFailure
 * report each set result back to that queue. After a successful set, the signaling state picks the
 * next step: answer a remote offer, send a local offer, or send a local answer, drain buffered
 * remote ICE candidates and announce the peer. Each callback returns early once the connection is
 * disconnecting, checked under one of the connection's locks.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * THIS CLASS IS PRIVATE.
 * This class handles SdpObserver callbacks.
 */
class PeerSdpObserver implements SdpObserver {
    private static final String TAG = PeerSdpObserver.class.getName();
    /**
     * Orders SDP set operations for this peer; each queued set stays pending until onSetSuccess or
     * onSetFailure calls onTaskDone.
     */
    TaskQueue queue;
    /**
     * The rewritten SDP last created here; onSetSuccess sends it to the peer and reads its type to
     * tell a local answer from a remote one.
     */
    private SessionDescription localDescription;
    private String peerId;
    private Peer peer;
    private SkylinkConnection connection;
    public PeerSdpObserver(String peerId, Peer peer, SkylinkConnection connection) {
        this.peerId = peerId;
        this.peer = peer;
        this.connection = connection;
        // Must exist before any set is queued, since both set callbacks report to it.
        this.queue = new TaskQueue(connection, "Set SDP");
        this.queue.maxRetries = 3;
    }

    private void postToConnection(Runnable runnable) {
        connection.postTask(runnable);
    }

    public String getPeerId() {
        return peerId;
    }

    @Override
    public void onCreateFailure(final String error) {
        postToConnection(new Runnable() {
            @Override
            public void run() {
                synchronized (connection.lockDisconnectSdpError) {
                    if (connection.isDisconnecting()) {
                        return;
                    }

                    throw new RuntimeException("createSDP error: " + error);
                }
            }
        });
    }

    @Override
    public void onCreateSuccess(final SessionDescription sdp) {
        final SessionDescription newDescription;
        final PeerConnection pc;
        // The rewrite and the read of the peer's connection happen under this lock, so a
        // disconnect that has already begun leaves nothing to set.
        synchronized (connection.lockDisconnectSdpCreate) {
            if (connection.isDisconnecting()) return;

            String sdpString = sdp.description;

            // Generate the final sdp string to have the required parameters.
            // First, we set the preferred audio codec.
            String preferredAudioCodec = connection.skylinkConfig.getPreferredAudioCodec().toString();
            // Order matters: each later edit works on the string returned by the one before,
            // starting with the preferred audio codec.
            sdpString = Utils.preferCodec(sdpString, preferredAudioCodec, true);

            // Second, we modify the stereo audio settings.
            sdpString = Utils.modifyStereoAudio(sdpString, connection.skylinkConfig);

            // Send-only edits apply only to answers, and only for media the config sends but does
            // not receive.
            if (sdp.type != SessionDescription.Type.OFFER) {
                // Third, we set send only audio and video.
                if (!connection.skylinkConfig.hasAudioReceive()
                        && connection.skylinkConfig.hasAudioSend()) {
                    // Handling sendonly audio for answer
                    sdpString = Utils.sdpAudioSendOnly(sdpString);
                }
                if (!connection.skylinkConfig.hasVideoReceive()
                        && connection.skylinkConfig.hasVideoSend()) {
                    // Handling sendonly video for answer
                    sdpString = Utils.sdpVideoSendOnly(sdpString);
                }
            }

            // Last, we set the max video/audio bitrate.
            if (connection.skylinkConfig.hasVideoSend()) {
                int maxVideoBandwidth = connection.skylinkConfig.getMaxVideoBitrate();
                // A negative bitrate means no cap; a null result from setMaxBitrate keeps the
                // string unchanged.
                if (maxVideoBandwidth >= 0) {
                    String modifiedSdpString = Utils.setMaxBitrate(sdpString, maxVideoBandwidth, Utils.SdpMedia.VIDEO);
                    if (modifiedSdpString != null) {
                        sdpString = modifiedSdpString;
                    }
                }
            }
            if (connection.skylinkConfig.hasAudioSend()) {
                int maxAudioBandwidth = connection.skylinkConfig.getMaxAudioBitrate();
                if (maxAudioBandwidth >= 0) {
                    String modifiedSdpString = Utils.setMaxBitrate(sdpString, maxAudioBandwidth, Utils.SdpMedia.AUDIO);
                    if (modifiedSdpString != null) {
                        sdpString = modifiedSdpString;
                    }
                }
            }

            // Stored both for this set and for the later send in onSetSuccess.
            newDescription = localDescription
                    = new SessionDescription(sdp.type, sdpString);
            pc = peer.getPc();
        }



        // Two hops: the posted task checks room parameters and disconnect state, then enqueues the
        // real set so it runs only after earlier queued sets finish; passing this observer routes
        // its result back to onSetSuccess or onSetFailure.
        final Runnable setLocalTask = new Runnable() {
            @Override
            public void run() {
                synchronized (connection.lockDisconnectSdpSetLocal) {
                    if (connection.skylinkConnectionService.getRoomParameters() != null && !connection.isDisconnecting()) {
                        Runnable setDescriptionTask = new Runnable() {
                            @Override
                            public void run() {
                                pc.setLocalDescription(PeerSdpObserver.this, newDescription);
                            }
                        };
                        queue.enqueue(setDescriptionTask, null);
                    }
                }
            }
        };

        postToConnection(setLocalTask);
    }

    @Override
    public void onSetFailure(final String error) {
        postToConnection(new Runnable() {
            @Override
            public void run() {
                synchronized (connection.lockDisconnectSdpError) {
                    if (connection.isDisconnecting()) {
                        return;
                    }

                    // Reports the failed set to the queue, which was given up to 3 retries.
                    queue.onTaskDone(false, null);
                }
            }
        });
    }

    @Override
    public void onSetSuccess() {
        final PeerConnection pc;
        // The peer connection is read under the lock before posting, so the posted task works on
        // the same instance.
        synchronized (connection.lockDisconnectSdpSet) {
            if (connection.isDisconnecting()) {
                return;
            }
            pc = peer.getPc();
        }

        postToConnection(new Runnable() {
            @Override
            public void run() {
                synchronized (connection.lockDisconnectSdpDrain) {
                    if (connection.isDisconnecting()) {
                        return;
                    }

                    // This method is called when SetLocalSdp or SetRemoteSdp succeeds.
                    // notify that the pending task has done.
                    String peerId = PeerSdpObserver.this.peerId;
                    // Marks the pending set done first, so the next queued set can proceed
                    // whatever happens below.
                    queue.onTaskDone(true, null);

                    String logMessage = "[onSetSuccess]";
                    logMessage += " Peer " + peerId + " is able to set SDP again.";

                    // A remote description with no local one in this state means a remote offer
                    // was just applied, so an answer is created (second argument false).
                    if (pc.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                        if (pc.getRemoteDescription() != null && pc.getLocalDescription() == null) {
                            logMessage = "[onSetSuccess]";
                            logMessage += " set Remote \"offer\" succeeded for Peer " + peerId + ".";

                            logMessage = "[onSetSuccess]";
                            logMessage += " Creating \"answer\" for Peer " + peerId + ".";
                            // CreateAnswer
                            connection.peerManager.getWebrtcPeerService().createOfferAnswer(peer, false);
                        } else {
                            logMessage = "[onSetSuccess]";
                            logMessage += " Invalid state for Peer " + peerId + "!!!";
                        }
                    } else if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        logMessage = "[onSetSuccess]";
                        logMessage += " set Local \"offer\" succeeded for Peer " + peerId + ".";

                        // Send offer
                        try {
                            ProtocolHelper.sendSdp(connection.skylinkConnectionService, localDescription, peerId);
                        } catch (SkylinkException e) {
                            String errorMessage = "[ERROR:23] Unable to generate information required " +
                                    "to connect with Peer " + peerId + "!";
                            Logger.error(TAG, errorMessage);
                        }
                    } else {
                        // In other states, a stored offer means this success was for the remote
                        // answer, so nothing is sent; otherwise our local answer was set and is
                        // sent.
                        if (localDescription.type == SessionDescription.Type.OFFER) {
                            logMessage = "[onSetSuccess] set " + "Remote ";
                        } else {
                            logMessage = "[onSetSuccess] set " + "Local ";
                            try {
                                ProtocolHelper.sendSdp(connection.skylinkConnectionService, localDescription, peerId);
                            } catch (SkylinkException e) {
                                String errorMessage = "[ERROR:23] Unable to generate information required " +
                                        "to connect with Peer " + peerId + "!";
                                Logger.error(TAG, errorMessage);
                            }
                        }
                        logMessage += "\"answer\" succeeded for Peer " + peerId;
                        // This should empty the stored ICE candidates if any of remote side.
                        logMessage += " - time to drain remote candidates (if any).";

                        // With both descriptions now set, ICE candidates held back for this peer
                        // can be applied.
                        connection.peerManager.drainRemoteCandidates(peerId);

                        // MCU peers raise no join event; others do, with their stored user data
                        // and a data-channel flag that is false when no peer info exists.
                        if (!PeerManager.isMcu(peerId)) {
                            PeerInfo peerInfo = connection.peerManager.getPeer(peerId).getPeerInfo();
                            boolean hasDataChannel = false;
                            if (peerInfo != null) {
                                hasDataChannel = peerInfo.isEnableDataChannel();
                            }
                            Object peerUserData = connection.peerManager.getPeerUserData(peerId);
                            connection.getRemotePeerListener().onRemotePeerJoin(peerId, peerUserData, hasDataChannel);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posted tasks read peerId when they run, so a change here also affects tasks already posted.
     */
    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
