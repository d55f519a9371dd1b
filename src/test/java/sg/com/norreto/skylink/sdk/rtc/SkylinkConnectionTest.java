package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import nl.mivenix.skylink.Utils;
import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;
import sg.com.norreto.skylink.sdk.listener.MediaListener;
import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;
import stub.SkylinkServer;

/**
 * Two peers in one room through the stub room and signalling server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SkylinkConnectionTest {

    @BeforeClass
    public static void startServer() {
        SkylinkServer.start();
    }

    /** Records what the SDK reports to the app. */
    static class App implements LifeCycleListener, MediaListener, RemotePeerListener {
        final List<String> events = new ArrayList<>();
        final SkylinkConnection connection = new SkylinkConnection();

        App(String room, String secret, String name) {
            SkylinkConfig config = new SkylinkConfig();
            config.setMaxPeers(1);
            connection.init(SkylinkServer.APP_KEY, config, RuntimeEnvironment.getApplication());
            connection.setLifeCycleListener(this);
            connection.setMediaListener(this);
            connection.setRemotePeerListener(this);
            assertTrue(connection.connectToRoom(
                    Utils.getSkylinkConnectionString(room, SkylinkServer.APP_KEY, secret, new Date(), 1), name));
        }

        Peer peer() {
            return connection.peerManager.getPeers().iterator().next();
        }

        @Override public void onConnect(boolean isSuccess, String message) { events.add("connect " + isSuccess); }
        @Override public void onDisconnect(int errorCode, String message) { events.add("disconnect"); }
        @Override public void onLockRoomStatusChange(String remotePeerId, boolean lockEnabled) { }
        @Override public void onWarning(int errorCode, String message) { }
        @Override public void onReceiveLog(int logType, String message) { }
        @Override public void onLocalMediaCapture(SurfaceViewRenderer localMedia) { events.add("local " + (localMedia != null)); }
        @Override public void onRemotePeerMediaReceive(String peerId, SurfaceViewRenderer remoteMedia) { events.add("remote " + (remoteMedia != null)); }
        @Override public void onVideoSizeChange(String peerId, Point videoSize) { }
        @Override public void onRemotePeerVideoToggle(String remotePeerId, boolean isMuted) { }
        @Override public void onRemotePeerAudioToggle(String remotePeerId, boolean isMuted) { events.add("audio muted " + isMuted); }
        @Override public void onRemotePeerJoin(String remotePeerId, Object userData, boolean mediaEnabled) { events.add("join " + userData); }
        @Override public void onRemotePeerLeave(String remotePeerId, String message) { events.add("leave " + message); }
        @Override public void onOpenDataConnection(String remotePeerId) { }
        @Override public void onRemotePeerUserDataReceive(String remotePeerId, Object userData) { }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void newcomerOffersAndBothSeeEachOther() throws Exception {
        App first = new App("match1", SkylinkServer.SECRET, "first");
        await(() -> first.events.contains("connect true") && first.events.contains("local true"));
        App second = new App("match1", SkylinkServer.SECRET, "second");
        await(() -> first.events.contains("join second") && second.events.contains("join first")
                && first.events.contains("remote true") && second.events.contains("remote true"));
        // The peer that entered last made the offer, the one already in the room answered.
        assertEquals(SessionDescription.Type.OFFER, second.peer().getPc().getLocalDescription().type);
        assertEquals(SessionDescription.Type.ANSWER, first.peer().getPc().getLocalDescription().type);

        second.connection.muteLocalAudio(true);
        await(() -> first.events.contains("audio muted true"));
        second.connection.disconnectFromRoom();
        await(() -> first.events.contains("leave The peer has left the room"));
        assertFalse(second.events.contains("leave The peer has left the room"));
        first.connection.disconnectFromRoom();
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        App app = new App("match2", "not-the-secret", "x");
        await(() -> app.events.contains("connect false"));
        assertFalse(app.events.contains("connect true"));
        app.connection.disconnectFromRoom();
    }

    @Test
    public void roomParametersGoToTheListenerSetLast() throws Exception {
        RoomParameters[] got = new RoomParameters[2];
        class Listener implements AppServerListener {
            final int index;
            Listener(int index) { this.index = index; }
            @Override public void onObtainedRoomParameters(RoomParameters params) { got[index] = params; }
            @Override public void onErrorAppServer(String message) { }
        }
        AppServerClient client = new AppServerClient(new Listener(0), new RoomParameterProcessor());
        client.setAppServerClientListener(new Listener(1));
        client.getAppParams("https://skylink.example:8443/room/" + SkylinkServer.APP_KEY + "/"
                + Utils.getSkylinkConnectionString("match3", SkylinkServer.APP_KEY, SkylinkServer.SECRET, new Date(), 1));
        await(() -> got[0] != null || got[1] != null);
        assertTrue(got[1] != null);
    }

    @Test
    public void peerWithoutIceTrickleTakesItsRoleAndTimeout() throws Exception {
        App app = new App("match4", SkylinkServer.SECRET, "alone");
        await(() -> app.events.contains("connect true"));
        Peer peer = app.connection.peerManager.createPeer("other", "answerer",
                new UserInfo(null, "other"), new PeerInfo(new JSONObject("{\"enableIceTrickle\":false}")));
        assertEquals("iceTrickleOff", peer.iceNegotiator.iceRole);
        assertEquals(50000L, peer.iceNegotiator.timeout);
        app.connection.disconnectFromRoom();
    }
}
