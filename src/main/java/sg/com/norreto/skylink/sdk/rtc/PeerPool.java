/*
 * Tracks remote peers, keeping the MCU in its own slot and all other peers in a map capped at the
 * configured maximum. Adding and removing pick the slot or the map using the config's MCU check.
 * Map inserts run under one lock together with the space check.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PeerPool {

    private Object lock = new Object();
    private PeerConfig config;
    // The MCU is kept apart from the other peers and does not count towards the peer limit.
    Peer mcu;
    Map<String,Peer> peers;

    public PeerPool(PeerConfig config){
        this.config = config;
        peers = new ConcurrentHashMap<>(config.getMaxPeers());
    }

    final Peer removePeer(String remoteEndId)
    {
        Peer peer = null;
        if (isMcu(remoteEndId))
        {
            // Hands back the previous MCU, or null if none was set, and leaves the slot empty.
            peer = mcu;
            mcu = null;
        }
        else
        {
            synchronized (lock){
                peer = peers.remove(remoteEndId);
            }
        }
        return peer;
    }

    final boolean hasSpace(){
        synchronized (lock){
            return getPeerCount() < config.getMaxPeers();
        }
    }

    final boolean addPeer(Peer peer){
        if (isMcu(peer.getPeerId()))
        {
            mcu = peer;
        }
        else
        {
            synchronized (lock){
                // hasSpace takes the same monitor again, which Java allows, so the check and the
                // insert stay atomic against other adds.
                if(hasSpace()){
                    peers.put(peer.getPeerId(), peer);
                }
                else{
                    // A full pool turns the peer away, and the caller sees false.
                    return false;
                }
            }
        }
        return true;
    }

    final Set<String> getPeerIds(){
        return peers.keySet();
    }

    final boolean isMcu(String peerId){
        return config.isPeerMcu(peerId);
    }

    final int getPeerCount(){
        return peers.size();
    }



}
