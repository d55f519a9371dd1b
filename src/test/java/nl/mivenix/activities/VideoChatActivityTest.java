/*
 * Tests the video chat screen against the stub server used by the SkylinkConnection SDK. A second
 * SDK connection, built by reflection, joins the match's room as the partner and records the mute
 * toggles it hears. The activity controller is kept in a field so tests can pause and resume the
 * screen. Whether the app's connection is in the room, and the state of its microphone, are read
 * from private SDK fields. The partner's connection is closed after each test.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;


import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.skylink.Utils;
import nl.mivenix.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;

import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;
import sg.com.norreto.skylink.sdk.listener.MediaListener;
import sg.com.norreto.skylink.sdk.rtc.SkylinkConfig;
import sg.com.norreto.skylink.sdk.rtc.SkylinkConnection;
import stub.SkylinkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoChatActivityTest extends ScreenTest {
    /**
     * Kept so tests can drive lifecycle steps such as pause and resume after the screen opens.
     */
    private ActivityController<VideoChatActivity> screen;
    private SkylinkConnection partner;
    /**
     * Entries have the form "muted true" or "muted false", one per audio toggle the partner hears.
     */
    private final List<String> partnerHeard = new CopyOnWriteArrayList<>();

    @After
    public void partnerLeaves() {
        // Tests that never call partnerJoins leave partner null.
        if (partner != null) partner.disconnectFromRoom();
    }

    private VideoChatActivity open(String[] ids) {
        screen = Robolectric.buildActivity(VideoChatActivity.class, new Intent().putExtra("id", ids[0]).putExtra("matchId", ids[1])).setup();
        return screen.get();
    }

    /** The partner's phone: the SDK's own connection to the room of the match, noting the mutes it hears. */
    private void partnerJoins(String room) throws Exception {
        // The no-argument constructor is not public, so it is opened by reflection. This makes a
        // second connection beside the app's own SkylinkConnection.getInstance().
        Constructor<SkylinkConnection> make = SkylinkConnection.class.getDeclaredConstructor();
        make.setAccessible(true);
        partner = make.newInstance();
        partner.init(SkylinkServer.APP_KEY, new SkylinkConfig(), screen.get().getApplicationContext());
        // One dynamic proxy serves as both listeners. Every callback returns null, and only
        // onRemotePeerAudioToggle records its second argument.
        Object phone = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LifeCycleListener.class, MediaListener.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("onRemotePeerAudioToggle")) partnerHeard.add("muted " + args[1]);
                    return null;
                });
        partner.setLifeCycleListener((LifeCycleListener) phone);
        partner.setMediaListener((MediaListener) phone);
        // The connection string is signed with the stub server's key and secret for the match's
        // room, and connectToRoom must report success.
        assertTrue(partner.connectToRoom(Utils.getSkylinkConnectionString(room, SkylinkServer.APP_KEY, SkylinkServer.SECRET, new Date(), 1), "partner"));
    }

    @Test
    public void theVideoChatConnectsShowsBothVideosMutesAndClosesWhenThePartnerLeaves() throws Exception {
        String[] ids = VideoCallInOutActivityTest.matched("vidchatter", new MivenixAPI(), "vidchatpartner");
        VideoChatActivity chat = open(ids);
        LinearLayout mine = chat.findViewById(R.id.ll_self_video), theirs = chat.findViewById(R.id.ll_video_call);
        Screens.waitFor("the own video", () -> mine.getChildCount() == 1);
        // The own video view is sized to 150 dp, converted to pixels and truncated to int. The
        // partner's view fills its parent's width.
        assertEquals((int) CommonUtil.convertDpToPixel(chat.getResources(), 150), mine.getChildAt(0).getLayoutParams().width);

        partnerJoins(ids[1]);
        Screens.waitFor("the partner's video", () -> theirs.getChildCount() == 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, theirs.getChildAt(0).getLayoutParams().width);

        // Each tap toggles the mute. The first must reach the partner as "muted true" and the
        // second as "muted false", each with its toast.
        chat.findViewById(R.id.audioMute).performClick();
        Screens.waitFor("the partner to hear the mute", () -> partnerHeard.contains("muted true"));
        assertEquals(chat.getString(R.string.audioMuted), ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.audioMute).performClick();
        Screens.waitFor("the partner to hear the unmute", () -> partnerHeard.contains("muted false"));
        assertEquals(chat.getString(R.string.audioUnmuted), ShadowToast.getTextOfLatestToast());

        // The partner leaving closes the screen with the remotePeerLeave toast.
        partner.disconnectFromRoom();
        Screens.waitFor("the video chat to close", chat::isFinishing);
        assertEquals(chat.getString(R.string.remotePeerLeave), ShadowToast.getTextOfLatestToast());
    }

    private static boolean inRoom() {
        // Reads the SDK connection's private "disconnected" flag. The app is in the room when that
        // flag is false.
        return !(Boolean) ReflectionHelpers.getField(SkylinkConnection.getInstance(), "disconnected");
    }

    @Test
    public void aScreenPausedBeforeItsRoomInfoArrivesStaysOutOfTheRoom() throws Exception {
        String[] ids = VideoCallInOutActivityTest.matched("vidpauser", new MivenixAPI(), "vidpausepartner");
        // The app's tasks run one at a time, so a held task keeps the screen's info back until it has paused.
        CountDownLatch held = Screens.holdTasks();
        open(ids);
        // The pause happens while the held task still keeps the room info back. Releasing the task
        // and waiting for all tasks then shows whether the late info still joins the room.
        screen.pause();
        held.countDown();
        Screens.awaitTasks();
        assertFalse(inRoom());
    }

    /** A pause whose hangup fails leaves the screen open; the room session it resumes with stays muted. */
    @Test
    public void aMuteOutlastsAPauseOfTheScreen() throws Exception {
        String[] ids = VideoCallInOutActivityTest.matched("vidmuter", new MivenixAPI(), "vidmutepartner");
        VideoChatActivity chat = open(ids);
        // The room is joined before the mute, so the mute applies to a live session.
        Screens.waitFor("the room joined", VideoChatActivityTest::inRoom);
        chat.findViewById(R.id.audioMute).performClick();
        // The pause runs while server calls fail, so its hangup fails and the screen stays open to
        // be resumed.
        CardDeckActivityTest.whileTheServerFails(() -> {
            screen.pause();
            Screens.awaitTasks();
        });
        screen.resume();
        Screens.waitFor("the room joined again", VideoChatActivityTest::inRoom);
        // The SDK's private local audio track must still be disabled after the room is rejoined.
        AudioTrack microphone = ReflectionHelpers.getField(ReflectionHelpers.getField(SkylinkConnection.getInstance(), "mediaManager"), "localAudioTrack");
        assertFalse(microphone.enabled());
    }

    @Test
    public void hangingUpTellsTheServerAndCloses() throws Exception {
        MivenixAPI other = new MivenixAPI();
        String[] ids = VideoCallInOutActivityTest.matched("vidhanger", other, "vidhangpartner");
        VideoChatActivity chat = open(ids);
        // The app's socket must be online, and the listener attached, before the goBack tap, or
        // the hangup event would not be seen.
        VideoCallInOutActivityTest.online(other, ids[1]);
        List<JSONObject> hangups = VideoCallInOutActivityTest.heard("video_hangup");
        chat.findViewById(R.id.goBack).performClick();
        // The screen must finish and the server must relay a video_hangup for the match with
        // reason "ended".
        Screens.waitFor("the hangup to reach the server", () -> !hangups.isEmpty() && chat.isFinishing());
        assertEquals(ids[1], hangups.get(0).getString("matchId"));
        assertEquals("ended", hangups.get(0).getString("reason"));
    }
}
