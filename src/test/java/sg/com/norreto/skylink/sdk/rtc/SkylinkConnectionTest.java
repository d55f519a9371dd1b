/*
 * Tests the real-time SDK under Robolectric at SDK 35, against a stub server started once for the
 * class. App wires one SkylinkConnection's listeners to a list of event strings and joins a room
 * with a connection string built from room, key and secret. await pumps the main looper until a
 * condition holds. Transfers skips the room: it subclasses SkylinkConnection, opens data channels
 * to named peers directly, and feeds raw messages to their observers. A dynamic proxy records
 * every file-transfer and life-cycle report it gets.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.webrtc.DataChannel;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import nl.mivenix.skylink.Utils;
import sg.com.norreto.skylink.sdk.listener.FileTransferListener;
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
        /**
         * Events are plain strings such as "connect true" or "join second", so tests wait on exact
         * text with contains.
         */
        final List<String> events = new ArrayList<>();
        final SkylinkConnection connection = new SkylinkConnection();

        App(String room, String secret, String name) {
            SkylinkConfig config = new SkylinkConfig();
            // Each connection here allows one peer, enough for the two-party rooms in these tests.
            config.setMaxPeers(1);
            connection.init(SkylinkServer.APP_KEY, config, RuntimeEnvironment.getApplication());
            // The listeners are registered before connectToRoom, so reports from the connection
            // attempt are recorded.
            connection.setLifeCycleListener(this);
            connection.setMediaListener(this);
            connection.setRemotePeerListener(this);
            // connectToRoom returning true only means the attempt began; wrongSecretIsRefused
            // shows a refusal still arrives later through onConnect.
            assertTrue(connection.connectToRoom(
                    Utils.getSkylinkConnectionString(room, SkylinkServer.APP_KEY, secret, new Date(), 1), name));
        }

        Peer peer() {
            // With at most one peer, the first in the manager's collection is the only one.
            return connection.peerManager.getPeers().iterator().next();
        }

        /**
         * Only connect, disconnect, media, audio toggle, join and leave reports are recorded; the
         * other callbacks stay empty because no test waits on them.
         */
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
        /**
         * userData carries the joining peer's name, which is why the waits look for "join second"
         * and "join first".
         */
        @Override public void onRemotePeerJoin(String remotePeerId, Object userData, boolean mediaEnabled) { events.add("join " + userData); }
        @Override public void onRemotePeerLeave(String remotePeerId, String message) { events.add("leave " + message); }
        @Override public void onOpenDataConnection(String remotePeerId) { }
        @Override public void onRemotePeerUserDataReceive(String remotePeerId, Object userData) { }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 15000 ms from the start; past it, the assertion fails the test with
        // "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper on each 20 ms pass lets work posted to the main thread run
            // while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void newcomerOffersAndBothSeeEachOther() throws Exception {
        App first = new App("match1", SkylinkServer.SECRET, "first");
        // The second app is created only after the first is connected with local media, so the
        // first is already in the room when the newcomer joins.
        await(() -> first.events.contains("connect true") && first.events.contains("local true"));
        App second = new App("match1", SkylinkServer.SECRET, "second");
        await(() -> first.events.contains("join second") && second.events.contains("join first")
                && first.events.contains("remote true") && second.events.contains("remote true"));
        // The peer that entered last made the offer, the one already in the room answered.
        assertEquals(SessionDescription.Type.OFFER, second.peer().getPc().getLocalDescription().type);
        assertEquals(SessionDescription.Type.ANSWER, first.peer().getPc().getLocalDescription().type);

        // Muting on the second peer must reach the first as an audio toggle with isMuted true.
        second.connection.muteLocalAudio(true);
        await(() -> first.events.contains("audio muted true"));
        second.connection.disconnectFromRoom();
        // The remaining peer gets the leave report with this exact message; the one leaving gets
        // no leave report about itself.
        await(() -> first.events.contains("leave The peer has left the room"));
        assertFalse(second.events.contains("leave The peer has left the room"));
        first.connection.disconnectFromRoom();
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        App app = new App("match2", "not-the-secret", "x");
        // The refusal arrives as onConnect(false) even though connectToRoom returned true.
        await(() -> app.events.contains("connect false"));
        assertFalse(app.events.contains("connect true"));
        app.connection.disconnectFromRoom();
    }

    @Test
    public void roomParametersGoToTheListenerSetLast() throws Exception {
        // got[0] is filled by the listener given to the constructor and got[1] by the one set
        // afterwards. Either answer ends the wait, and only got[1] may be set.
        RoomParameters[] got = new RoomParameters[2];
        class Listener implements AppServerListener {
            final int index;
            Listener(int index) { this.index = index; }
            @Override public void onObtainedRoomParameters(RoomParameters params) { got[index] = params; }
            @Override public void onErrorAppServer(String message) { }
        }
        AppServerClient client = new AppServerClient(new Listener(0), new RoomParameterProcessor());
        client.setAppServerClientListener(new Listener(1));
        // The room URL is the stub's room endpoint, then the app key, then the connection string
        // for match3.
        client.getAppParams("https://skylink.example:8443/room/" + SkylinkServer.APP_KEY + "/"
                + Utils.getSkylinkConnectionString("match3", SkylinkServer.APP_KEY, SkylinkServer.SECRET, new Date(), 1));
        await(() -> got[0] != null || got[1] != null);
        assertTrue(got[1] != null);
    }

    @Test
    public void peerWithoutIceTrickleTakesItsRoleAndTimeout() throws Exception {
        App app = new App("match4", SkylinkServer.SECRET, "alone");
        await(() -> app.events.contains("connect true"));
        // The peer info turns ICE trickle off. Its negotiator must then take the "iceTrickleOff"
        // role and a timeout of 50000.
        Peer peer = app.connection.peerManager.createPeer("other", "answerer",
                new UserInfo(null, "other"), new PeerInfo(new JSONObject("{\"enableIceTrickle\":false}")));
        assertEquals("iceTrickleOff", peer.iceNegotiator.iceRole);
        assertEquals(50000L, peer.iceNegotiator.timeout);
        app.connection.disconnectFromRoom();
    }

    /** Our side of data channels with the given peers; records the file transfer and life-cycle reports. */
    static class Transfers extends SkylinkConnection {
        final List<String> events = new ArrayList<>();
        /**
         * A single proxy implements both listener interfaces. Each call is logged as the method
         * name plus Arrays.toString of its arguments, such as "onFileTransferDrop[p1, ...", and
         * returns null, which suits their void methods.
         */
        final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FileTransferListener.class, LifeCycleListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        final DataChannelManager dcm = new DataChannelManager(this, 1, false, true);

        Transfers(String... peers) {
            init(SkylinkServer.APP_KEY, new SkylinkConfig(), RuntimeEnvironment.getApplication());
            // A fresh PeerManager is assigned directly, since no room is joined.
            peerManager = new PeerManager(this);
            setLifeCycleListener((LifeCycleListener) listener);
            for (String peer : peers) {
                // Each peer gets a data channel on a new peer connection made with null arguments,
                // and dcm.peerObservers is keyed by the peer name that receive and the assertions
                // use.
                dcm.createDataChannel(new PeerConnectionFactory().createPeerConnection(null, null, null),
                        "me", peer, "", null, peer);
            }
            // Idling after setup runs anything the new channels posted before the first message is
            // fed in.
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        FileTransferListener getFileTransferListener() {
            return (FileTransferListener) listener;
        }

        void receive(String peer, String text) {
            // The text is wrapped as a non-binary buffer (false) and handed straight to the peer's
            // observer as if the peer had sent it; idling then runs what the observer posted.
            dcm.peerObservers.get(peer).onMessage(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes()), false));
            shadowOf(Looper.getMainLooper()).idle();
        }

        void send(String peer, String file) {
            // The request uses the bare file name, with the full path for reading the file.
            dcm.sendFileTransferRequest(peer, new File(file).getName(), file);
            shadowOf(Looper.getMainLooper()).idle();
        }

        boolean reported(String event) {
            // A prefix match, because events carry every argument while tests know only the first
            // few.
            return events.stream().anyMatch(e -> e.startsWith(event));
        }
    }

    private static File temp() throws Exception {
        // Temp files go in the app's cache directory.
        return File.createTempFile("file", ".txt", RuntimeEnvironment.getApplication().getCacheDir());
    }

    /**
     * Builds a write request for a file of the given name and size; every other field stays fixed.
     */
    private static String wrq(String name, int size) {
        return "{\"type\":\"WRQ\",\"sender\":\"x\",\"name\":\"" + name + "\",\"size\":" + size
                + ",\"chunkSize\":65536,\"timeout\":60,\"isPrivate\":true}";
    }

    @Test
    public void fileRequestsAreTakenFromTheStartAndAfterADecline() throws Exception {
        Transfers transfers = new Transfers("p1", "p2");
        transfers.receive("p1", wrq("a.txt", 8));
        assertTrue(transfers.reported("onFileTransferPermissionRequest[p1, a.txt"));
        // p1's request is declined: false, with no path.
        transfers.dcm.acceptFileTransfer("p1", false, null);
        transfers.receive("p2", wrq("b.txt", 8));
        // A request from p2 after that decline must still be offered to the app.
        assertTrue(transfers.reported("onFileTransferPermissionRequest[p2, b.txt"));

        File file = temp();
        transfers.send("p1", file.getPath());
        // Sending to p1 after those requests must raise no warning, and p1's observer then holds
        // the outgoing file's name.
        assertFalse(transfers.reported("onWarning"));
        assertEquals(file.getName(), transfers.dcm.peerObservers.get("p1").getFileName());
    }

    @Test
    public void aChunkThatCannotBeWrittenDropsTheFile() throws Exception {
        Transfers transfers = new Transfers("p1");
        File saved = temp();
        transfers.receive("p1", wrq("a.txt", 8));
        // The transfer is accepted into an existing temp file, and the chunk that follows is
        // written there.
        transfers.dcm.acceptFileTransfer("p1", true, saved.getPath());
        transfers.receive("p1", "aGVsbG8=");
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));

        transfers.receive("p1", wrq("b.txt", 8));
        // This path lies inside a regular file, so it cannot be created. Writing the chunk must
        // drop the transfer, and onFileReceiveComplete stays at one, from the first file.
        transfers.dcm.acceptFileTransfer("p1", true, new File(saved, "b.txt").getPath());
        transfers.receive("p1", "aGVsbG8=");
        assertTrue(transfers.reported("onFileTransferDrop[p1"));
        assertEquals(1, transfers.events.stream().filter(e -> e.startsWith("onFileReceiveComplete")).count());
    }

    @Test
    public void aFileThatCannotBeReadIsDropped() throws Exception {
        Transfers transfers = new Transfers("p1");
        File file = temp();
        Files.write(file.toPath(), "hello".getBytes());
        transfers.send("p1", file.getPath());
        // The file is deleted after the request went out, so reading starts only on p1's ACK with
        // ackN 0 and finds nothing.
        assertTrue(file.delete());
        transfers.receive("p1", "{\"type\":\"ACK\",\"sender\":\"p1\",\"ackN\":0}");
        assertTrue(transfers.reported("onFileTransferDrop[p1, " + file.getName()));
    }

    @Test
    public void aLateReportOnAFileLeavesTheNextFileRunning() throws Exception {
        Transfers transfers = new Transfers("p1", "p2");
        String[] files = new String[3];
        for (int i = 0; i < 3; i++) {
            files[i] = temp().getPath();
            // File 0 goes to p1, and files 1 and 2 to p2, where file 2 queues behind file 1.
            transfers.send(i == 0 ? "p1" : "p2", files[i]);
        }
        // p1 does not answer in time; the second file goes to p2, and then p1 reports its own timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After 1100 ms of looper time, p2's observer holds file 1, the first of its two.
        assertEquals(new File(files[1]).getName(), transfers.dcm.peerObservers.get("p2").getFileName());
        transfers.receive("p1", "{\"type\":\"ERROR\",\"sender\":\"p1\",\"content\":\"timeout\",\"isUploadError\":false}");
        // p1's late timeout report must leave p2's transfer as it was, still on file 1 rather than
        // moved on to file 2.
        assertEquals(new File(files[1]).getName(), transfers.dcm.peerObservers.get("p2").getFileName());
    }
}
