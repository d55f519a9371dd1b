package sg.com.norreto.skylink.sdk.rtc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * This class represents the peer manager of the Skylink connection.
 */
class PeerManager implements PeerConfig {

    static final String logTag = PeerManager.class.getName();
    /* Peer data store. */
    PeerPool peerMap;
    /**
     * Stays null until setPeerId. While it is null, getPeerIdList returns null.
     */
    String localPeerId = null;
    UserInfo localUserInfo;
    PeerConnectionHelper webrtcPeerService;
    /*
    Used to create a PeerConnection.
     */
    private SdpConstraintsHolder pcShared;

    /* Temporary store for remote candidates until drainRemoteCandidates. */
    volatile ConcurrentHashMap<String, ArrayList<IceCandidate>> remoteCandidates;
    /*
    The Skylink connection.
     */
    SkylinkConnection connection;
    boolean ready = true;

    /**
     * Constructor.
     *
     * @param connection The reference to the connection object the peer manager belongs to.
     */
    public PeerManager(SkylinkConnection connection) {
        this.connection = connection;
        this.peerMap = new PeerPool(this);
        this.webrtcPeerService = new PeerConnectionHelper(this);
        this.remoteCandidates = new ConcurrentHashMap<>();
    }

    /**
     * Function that returns the mcu peer id constant.
     *
     * @return MCU peer id.
     */
    static String getMcuId() {

        return "MCU";
    }

    /**
     * Function to check if a peer id corresponds to mcu peer id.
     *
     * @param peerId The remote peer id.
     * @return TRUE, if the remote peer represents the mcu.
     */
    static boolean isMcu(String peerId) {
        // Comparing from the constant side makes a null peerId give false instead of throwing.
        return PeerManager.getMcuId().equals(peerId);
    }

    /**
     * This method closes the PeerConnection. Before it closes the PeerConnection, the DataChannel and
     * MediaStream, if currently in session, will be closed too.
     *
     * @param peerId The Peer ID.
     * @return TRUE if PeerConnection with Peer ID has been found and processed. FALSE otherwise.
     */

    private boolean closePeerConnection(String peerId, boolean onRefresh) {
        Peer peer = getPeer(peerId);
        if (peer != null) {

			        /*  close dc */
            if (connection.dataChannelManager != null) {
                DataChannelManager dataChannelManager = connection.dataChannelManager;
                // Iterating over a copy of the keys lets entries be removed inside the loop.
                Set<String> keys = new HashSet<>(dataChannelManager.peerObservers.keySet());

                for (String key : keys) {
                    // A null peerId matches every observer. A specific id stops after its first
                    // match.
                    if (peerId == null || key.equals(peerId)) {
                        DataChannelManager.PeerDcObserver dcPeerObserver = dataChannelManager.peerObservers.get(key);
                        if (dcPeerObserver != null) {
                            // The handler and observer are detached before dispose so the channel
                            // no longer calls back into them.
                            dcPeerObserver.setDcHandler(null);
                            DataChannel dataChannel = dcPeerObserver.getDc();
                            if (dataChannel != null) {
                                // Dispose the data channel.
                                dataChannel.unregisterObserver();
                                dataChannel.dispose();
                            }
                        }
                        dataChannelManager.peerObservers.remove(key);
                        if (peerId != null) {
                            break;
                        }
                    }
                }

                // In an MCU room the main channel is shared. It is disposed only on refresh and
                // once no per-peer observers remain, and then nulled so it is not disposed twice.
                if (dataChannelManager.isMcuRoom) {
                    // Dispose the main channel only when requested and no peer observers remain.
                    if (onRefresh && dataChannelManager.peerObservers.size() == 0 && dataChannelManager.mainPeerObserver != null) {
                        dataChannelManager.mainPeerObserver.setDcHandler(null);
                        dataChannelManager.mainDataChannel.unregisterObserver();
                        dataChannelManager.mainDataChannel.dispose();
                        dataChannelManager.mainPeerObserver = null;
                        dataChannelManager.mainDataChannel = null;
                    }
                }
                peer.setDc(null);
            }

            // Remove the Peer's media and dispose of its PeerConnection.
            connection.mediaManager.removePeerMedia(peerId);
            Peer currentPeer = getPeer(peerId);
            if (currentPeer != null) {

                PeerConnection pc = currentPeer.getPc();

                if (pc != null) {
                    // The local stream is detached before the PeerConnection is disposed.
                    if (connection.mediaManager.localMediaStream != null) {
                        pc.removeStream(connection.mediaManager.localMediaStream);
                    }
                    pc.dispose();
                }
            }

            peer.setPcObserver(null);
            peer.setSdpObserver(null);

            // The peer's monitor is held here, and drainRemoteCandidates holds it too, so the
            // queue cannot be removed in the middle of a drain.
            synchronized (peer) {
                removeCandidateQueue(peerId);
            }

            return true;
        } else {
            return false;
        }
    }

    private void removeCandidateQueue(String peerId) {
        remoteCandidates.remove(peerId);
    }

    /**
     * Returns a view of the pool's values.
     */
    final Collection<Peer> getPeers() {
        return peerMap.peers.values();
    }

    /**
     * Perform necessary operations to create the Peer and add various objects to the new Peer.
     *
     * @param peerId The Peer ID.
     * @param iceRole The ICE negotiation role to adopt.
     * @param userInfo The user info of the Peer.
     * @param peerInfo The peer info of the Peer.
     */
    final Peer createPeer(String peerId, String iceRole, UserInfo userInfo, PeerInfo peerInfo) {
        Peer peer = null;

        // Check if there is space in the Peer array.
        if (peerMap.hasSpace() || PeerManager.isMcu(peerId)) {

            // Create new Peer.
            peer = new Peer(peerId, connection);

            // Set user info and peer info of Peer.
            peer.setUserInfo(userInfo);
            peer.setPeerInfo(peerInfo);

            // Set PeerConnection event handler for Peer.
            peer.setPcObserver(new PcObserver(peerId, peer, connection));

            // Creates a WebRTC PeerConnection for the Peer.
            synchronized (connection.pcLock) {
                boolean pcCreated = false;
                if (!connection.isDisposed()) {
                    List<PeerConnection.IceServer> iceServers = connection.iceServerHolder.getIceServers();
                    PcObserver pcObserver = peer.getPcObserver();
                    PeerConnection pc = PeerConnectionHelper.createPeerConnection(
                            webrtcPeerService.pcShared.getPeerConnectionFactory(), iceServers,
                            webrtcPeerService.pcShared.pcConstraints, pcObserver);
                    if (pc != null) {
                        peer.setPc(pc);
                        pcCreated = true;
                    }
                }
                if (!pcCreated) {
                    return null;
                }
            }

            // Start ICE negotiation.
            peer.iceNegotiator = new IceNegotiator(peer.peerId, connection);

            // Set iceRole
            IceNegotiator iceNegotiator = peer.iceNegotiator;
            iceNegotiator.iceRole = iceRole;
            // The new Peer is not in peerMap yet, so its own peer info is read.
            Peer negotiatingPeer = peer;
            if (negotiatingPeer != null) {
                PeerInfo negotiatingPeerInfo = negotiatingPeer.getPeerInfo();
                if (negotiatingPeerInfo != null) {
                    if (!negotiatingPeerInfo.isEnableIceTrickle()) {
                        iceRole = "iceTrickleOff";
                        iceNegotiator.iceRole = iceRole;
                    }
                }
            }
            // Pick the ICE negotiation timeout for the role.
            switch (iceNegotiator.iceRole) {
                case "offerer":
                    iceNegotiator.timeout = 12500L;
                    break;
                case "answerer":
                    iceNegotiator.timeout = 10000L;
                    break;
                case "iceTrickleOff":
                    iceNegotiator.timeout = 50000L;
                    break;
                default:
                    break;
            }
            peer.iceNegotiator.start(); // Start ICE negotiation timeout.

            // Set SDP peer event handler for Peer.
            peer.setSdpObserver(new PeerSdpObserver(peerId, peer, connection));

            // The pool can still refuse the Peer here. A refusal is reported as the configured
            // max-peer limit being reached, and the Peer's timer and PeerConnection are let go.
            if (!peerMap.addPeer(peer)) {
                peer.iceNegotiator.stop();
                peer.getPc().dispose();
                String errorMessage = "Unable to connect with Peer " + userInfo.getUserData() + " (" + peerId + ") as we only support " + connection.config.getMaxPeers() + " concurrent connections in this app.";
                Logger.logWarning(logTag, errorMessage);
                return null;
            }
        }

        return peer;
    }

    /**
     * Replacing the queue discards any candidates already queued for this peer.
     */
    final void resetCandidateQueue(String peerId) {
        removeCandidateQueue(peerId);
        // Create queue for remote ICE candidates.
        // This will be drained later at the appropriate time.
        ArrayList<IceCandidate> array = new ArrayList<>();
        remoteCandidates.put(peerId, array);
    }

    /**
     * A null peerId means the local user. Its UserInfo is created on first use from the config.
     */
    final void setPeerUserData(String peerId, Object userData) {
        // Set user data for self.
        if (peerId == null) {
            if (localUserInfo == null) {
                localUserInfo = new UserInfo(connection.config, userData);
            } else {
                localUserInfo.setUserData(userData);
            }
        }

        // Set user data for Peer.
        else {
            Peer peer = getPeer(peerId);
            if (peer != null) {
                UserInfo userInfo = peer.getUserInfo();
                // A peer without a UserInfo keeps no user data.
                if (userInfo != null) {
                    userInfo.setUserData(userData);
                }
            }
        }
    }

    /**
     * Returns false if the peer is unknown. The leave message is sent before teardown, and only
     * when a target is given.
     */
    final boolean removePeer(String peerId, String msgTarget, boolean onRefresh) {

        Peer peer = getPeer(peerId);
        if (peer != null) {
            if (msgTarget != null) {
                // Send leave message to the target.
                PeerMessenger.sendLeaveMessage(connection, peerId, msgTarget);
            }

            // Remove all objects of Peer.
            closePeerConnection(peerId, onRefresh);

            // Remove Peer from peer list.
            peerMap.removePeer(peerId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Function to add remote ICE candidates which were stored in a queue.
     *
     * @param peerId The Peer ID to retrieve queue for.
     */
    final void drainRemoteCandidates(final String peerId) {

        // Locks are taken as candidateLock, then the peer's monitor. closePeerConnection takes
        // only the peer's monitor.
        synchronized (connection.candidateLock) {
            if (!connection.isDisposed()) {
                String candidateDialog = "[drainRemoteCandidates] For Peer " + peerId + ": ";
                Peer peer = getPeer(peerId);
                if (peer == null) {
                    StringBuilder sb = new StringBuilder().append(candidateDialog).append("Not draining as unable to get Peer!");
                } else {
                    synchronized (peer) {
                        if (peer.getPc() == null) {
                            StringBuilder sb = new StringBuilder().append(candidateDialog).append("Not draining as unable to get peerConnection!");
						} else {

                            // Get variables.
                            ArrayList<IceCandidate> array = remoteCandidates.get(peerId);
                            if (array == null) {
                                StringBuilder sb = new StringBuilder().append(candidateDialog).append("Not draining as there is no candidate queue!");
							} else {

                                // Add all remote candidates in the queue
                                candidateDialog = new StringBuilder().append(candidateDialog).append("Candidate queue found, starting to drain.").toString();

                                // Candidates are added in queue order. The queue is removed only
                                // after all of them have been added.
                                for (IceCandidate candidate : array) {
                                    candidateDialog = new StringBuilder().append(candidateDialog).append("\nAdding candidate: ").append(candidate.toString()).toString();
                                    PeerConnectionHelper.addIceCandidate(candidate, peer);
                                }

                                // Remove the entry in the Hashtable.
                                candidateDialog = new StringBuilder().append(candidateDialog).append("\nAll queued candidates added. Removing candidate queue...").toString();
                                removeCandidateQueue(peerId);
                                StringBuilder sb = new StringBuilder().append(candidateDialog).append(" Done!");
                            }
                        }
                    }
                }
            }
        }
    }

    final Peer getPeer(String peerId) {
        // The MCU id resolves to the pool's dedicated MCU slot instead of the map. The result is
        // null while no pool exists.
        return peerMap == null ? null : (peerMap.isMcu(peerId) ? peerMap.mcu : peerMap.peers.get(peerId));
    }

    final Object getPeerUserData(String peerId) {
        Object userData = null;

        // Get user data of self.
        if (peerId == null) {
            // Requires setPeerUserData(null, ...) to have created localUserInfo first.
            userData = localUserInfo.getUserData();
        }

        // Get user data of Peer.
        else {
            Peer peer = getPeer(peerId);
            if (peer != null) {
                UserInfo userInfo = peer.getUserInfo();
                userData = userInfo.getUserData();
            }
        }

        return userData;
    }

	@Override
	public boolean isPeerMcu(final String peerId) {
		return isMcu(peerId);
	}

	@Override
    public int getMaxPeers() {
		SkylinkConfig config =	connection.config;
		// Without a config, the default SkylinkConfig limit is used.
		return config == null ? new SkylinkConfig().getMaxPeers() : config.getMaxPeers();
    }

    /**
     * Obtain the list of currently connected peer ids.
     *
     * @return String[] object that contains the list of currently connected peers.
     */
    public String[] getPeerIdList() {
		String[] peerIdList;
		if (localPeerId == null) {
			peerIdList = null;
		} else {
			// Size is pool count + 1, with the local id first. For example, local "A" with peers
			// "B" and "C" gives three entries, "A" then the others in getPeers() order.
			peerIdList = new String[peerMap.getPeerCount() + 1];
			peerIdList[0] = localPeerId;

			int index = 1;
			// Check for Peer array first.
			for (Peer peer : getPeers()) {
				peerIdList[index++] = peer.getPeerId();
			}
		}
        return peerIdList;
    }

    /**
     * Obtain the WebRTC peer service manager.
     *
     * @return The helper which handles Peer connections.
     */
    public PeerConnectionHelper getWebrtcPeerService() {

        return webrtcPeerService;
    }

    /**
     * Forwarded to the helper as well, because createPeer reads the factory and constraints
     * through webrtcPeerService.pcShared.
     */
    public void setPcShared(SdpConstraintsHolder pcShared) {
        this.pcShared = pcShared;
        this.webrtcPeerService.setPcShared(pcShared);
    }

    public void setPeerId(String peerId) {
		localPeerId = peerId;
    }

    /**
     * Applies a remote SDP to the peer. The PeerConnection and SDP observer are read when this runs,
     * not when it is posted.
     */
    private static final class SetRemoteSdpTask implements Runnable {
        final PeerManager peerManager;
        final String sdp;
        final Peer peer;
        final String type;

        SetRemoteSdpTask(PeerManager peerManager, String sdp, Peer peer, String type) {
            this.peerManager = peerManager;
            this.sdp = sdp;
            this.peer = peer;
            this.type = type;
        }

        @Override
        public final void run() {
            String sdpString = this.sdp;
            Peer targetPeer = this.peer;
            String sdpType = this.type;
            PeerConnection pc = targetPeer.getPc();
            PeerSdpObserver sdpObserver = targetPeer.getSdpObserver();
            // The SDP text and its type are combined into a SessionDescription. The peer's SDP
            // observer receives the result of setting it as the remote description.
            SessionDescription sessionDescription = PeerConnectionHelper.createSessionDescription(sdpString, sdpType);
            PeerConnectionHelper.setRemoteDescription(pc, sdpObserver, sessionDescription);
        }
    }
}
