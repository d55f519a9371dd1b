/*
 * Tests the video call screen for outgoing and incoming calls. The app user is logged in through
 * MivenixDataStore, and the other side is played by a second MivenixAPI that accepts, refuses,
 * calls or sends messages. The app's socket must be online before the partner's events can reach
 * it, so online is awaited first. Events the app itself emits are caught by listeners that heard
 * attaches to its socket, and it must be attached before the tap that triggers them. The timeout
 * is checked by advancing the main looper, and a call intent's age by the "vidcallexpired" extra.
 * Sounds go through ShadowMediaPlayer, whose created players are recorded.
 */
package nl.mivenix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;

import io.socket.emitter.Emitter;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.tasks.MivenixRegisterDeviceTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCallInOutActivityTest extends ScreenTest {
    /**
     * Every MediaPlayer created during a test, in creation order, so the ringing sound can be
     * checked. A copy-on-write list allows reads while a listener adds to it.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    /** The host's part: the device plays every sound it is given. */
    @Before
    public void sounds() {
        // Every data source reports a duration of 600000 ms and no preparation delay, so preparing
        // any sound succeeds unless a test registers an exception for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Registered before any screen opens, so the first player the call screen creates is
        // players.get(0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Logs the app in as me, matched with the partner, who logs in through her own API: {partner's id, match id}. */
    static String[] matched(String me, MivenixAPI partner, String partnerName) throws Exception {
        // The partner logs in through her own API, while the app user logs in through the shared
        // store with a Facebook token.
        partner.authFacebook("fb-" + partnerName);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + me));
        MivenixDataStore store = MivenixDataStore.getInstance();
        store.doLogin();
        String partnerId = partner.me().getId();
        // The partner likes first, so the store's like completes the match. getLiked then returns
        // the match whose id is the second element.
        partner.like(store.getMe().getId());
        store.doLike(partnerId);
        return new String[] { partnerId, store.getLiked(partnerId).getId() };
    }

    /** Waits until the app's socket has signed in, so that the partner's events reach it. */
    static void online(MivenixAPI partner, String matchId) {
        // The partner's view of the match says "online" only once the app's socket is signed in.
        // Events sent before that would be lost, so partner actions that must reach the app wait
        // on this.
        Screens.waitFor("the app online", () -> {
            try {
                // doGetMatch throws checked exceptions, which the condition lambda cannot pass on.
                // They are rethrown as an AssertionError.
                return "online".equals(partner.doGetMatch(matchId).getStatus());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The events of this name that reach the app's socket. */
    static List<JSONObject> heard(String event) throws Exception {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        // Only events that arrive after this listener is attached are collected, so it must be
        // called before the action that causes them. The first argument of each event is taken as
        // its JSON body.
        MivenixDataStore.getInstance().getSocket().get().on(event, (Emitter.Listener) a -> events.add((JSONObject) a[0]));
        return events;
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent ring(String[] ids, String out) {
        // vidcallout is the string "true" for a call the app user makes and "false" for one they
        // receive. id is the partner's user id and matchId the match.
        return new Intent().putExtra("id", ids[0]).putExtra("matchId", ids[1]).putExtra("vidcallout", out);
    }

    @Test
    public void callingFromTheChatRingsTheCalleeAndHerAcceptOpensTheVideoChat() throws Exception {
        MivenixAPI callee = new MivenixAPI();
        String[] ids = matched("vidcaller", callee, "vidcallee");
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("id", ids[0]).putExtra("matchId", ids[1]));
        // The chat's video button needs the callee's user loaded in the store before it can start
        // a call.
        Screens.waitFor("the callee loaded", () -> MivenixDataStore.getInstance().getUser(ids[0]) != null);
        // The tap opens a confirm dialog, and its positive button places the call.
        chat.findViewById(R.id.videochatButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent ring = Screens.nextActivity(chat);
        assertEquals(VideoCallInOutActivity.class.getName(), ring.getComponent().getClassName());
        VideoCallInOutActivity call = open(VideoCallInOutActivity.class, ring);
        TextView name = call.findViewById(R.id.callingUser);
        // The callee's name is shown with its first letter in upper case, and it arrives
        // asynchronously.
        Screens.waitFor("the callee's name", () -> "Vidcallee".equals(name.getText().toString()));
        assertEquals(call.getString(R.string.callingUser), ((TextView) call.findViewById(R.id.phoneRigning)).getText().toString());
        assertNotNull(((ImageView) call.findViewById(R.id.callingUserPicture)).getDrawable());
        // An outgoing call has no accept button. The first created player plays the ringing sound
        // in a loop.
        assertEquals(View.GONE, call.findViewById(R.id.accept).getVisibility());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());

        // The accept is sent only once the app can hear it. Otherwise the event would miss the
        // socket and no video chat would start.
        online(callee, ids[1]);
        callee.doVideoAccept(ids[1]);
        Intent video = Screens.nextActivity(call);
        assertEquals(VideoChatActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(ids[1], video.getStringExtra("matchId"));
        assertEquals(ids[0], video.getStringExtra("id"));
    }

    @Test
    public void anOutgoingCallClosesWhenRefusedOrUnansweredFor50s() throws Exception {
        MivenixAPI callee = new MivenixAPI();
        String[] ids = matched("vidcaller2", callee, "vidrefuser");
        VideoCallInOutActivity refused = open(VideoCallInOutActivity.class, ring(ids, "true"));
        online(callee, ids[1]);
        // A refusal with reason "refused" closes the screen and shows the remotePeerRefused toast.
        callee.doVideoHangup(ids[1], "refused");
        Screens.waitFor("the refused call to close", refused::isFinishing);
        assertEquals(refused.getString(R.string.remotePeerRefused), ShadowToast.getTextOfLatestToast());

        VideoCallInOutActivity unanswered = open(VideoCallInOutActivity.class, ring(ids, "true"));
        // The 50 s timeout is checked at its edge. After 49 s of looper time the call is still
        // open, and one more second, 50 s in all, closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertFalse(unanswered.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(unanswered.isFinishing());
    }

    @Test
    public void theIncomingCallPushOpensTheCallScreenWhereAcceptOpensTheVideoChatAndHangupRefuses() throws Exception {
        MivenixAPI caller = new MivenixAPI();
        String[] ids = matched("vidcallee2", caller, "vidcaller3");
        MivenixDataStore store = MivenixDataStore.getInstance();
        // The device is registered under the store's registration token, so the caller's call can
        // reach it as a push that opens the call screen from the chat.
        new MivenixRegisterDeviceTask(store.getOneSignalRegistrationToken()).execute().get();
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("id", ids[0]).putExtra("matchId", ids[1]));
        caller.doVideoChat(ids[1]);

        Intent ring = Screens.nextActivity(chat);
        assertEquals(VideoCallInOutActivity.class.getName(), ring.getComponent().getClassName());
        VideoCallInOutActivity call = open(VideoCallInOutActivity.class, ring);
        View accept = call.findViewById(R.id.accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        // Both listeners are attached before the accept tap, so any event the tap causes would be
        // caught.
        List<JSONObject> accepts = heard("video_accept"), messages = heard("match_message");
        accept.performClick();
        Intent video = Screens.nextActivity(call);
        assertEquals(VideoChatActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(ids[1], video.getStringExtra("matchId"));
        // A message sent after the accept reaches the socket after any event about the accept.
        caller.doSendMessage(MivenixDataStore.getInstance().getMe().getId(), "Zie je me?");
        // The caller's message arrives after any event about the accept. An empty accepts list
        // then shows that the app's own accept came back as no video_accept event. The call screen
        // also started nothing beyond the video chat.
        Screens.waitFor("the caller's message", () -> !messages.isEmpty());
        assertTrue(accepts.isEmpty());
        assertNull(shadowOf(call).getNextStartedActivity());

        // A second call screen opened from the same ring intent is used to check the hangup path.
        // The listener is attached first.
        List<JSONObject> hangups = heard("video_hangup");
        VideoCallInOutActivity again = open(VideoCallInOutActivity.class, ring);
        again.findViewById(R.id.hangup).performClick();
        // Both must hold: the server relayed a video_hangup and the screen finished. The event
        // carries the match id and reason "refused".
        Screens.waitFor("the hangup to reach the server", () -> !hangups.isEmpty() && again.isFinishing());
        assertEquals(ids[1], hangups.get(0).getString("matchId"));
        assertEquals("refused", hangups.get(0).getString("reason"));
    }

    @Test
    public void anIncomingCallRingsOnADeviceWithoutARingtone() throws Exception {
        // Loading the default ringtone URI throws an IOException, as on a device with no ringtone.
        // The incoming screen must still open and show accept.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException("no ringtone"));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-vidsilent"));
        MivenixDataStore.getInstance().doLogin();
        // No partner is needed here. The screen gets the app user's own id and the literal match
        // id "none".
        String[] ids = { MivenixDataStore.getInstance().getMe().getId(), "none" };
        VideoCallInOutActivity call = open(VideoCallInOutActivity.class, ring(ids, "false"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.accept).getVisibility());
    }

    @Test
    public void aCallOlderThan50sHasExpired() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-vidlate"));
        MivenixDataStore.getInstance().doLogin();
        String[] ids = { MivenixDataStore.getInstance().getMe().getId(), "none" };
        long now = System.currentTimeMillis();
        // The call intent is 50500 ms old, just over 50 s, so the screen finishes at once and
        // hides hangup. The second intent is 45000 ms old, still within 50 s, so it stays open
        // with accept shown.
        VideoCallInOutActivity late = open(VideoCallInOutActivity.class, ring(ids, "false").putExtra("vidcallexpired", String.valueOf(now - 50_500)));
        assertTrue(late.isFinishing());
        assertEquals(View.INVISIBLE, late.findViewById(R.id.hangup).getVisibility());
        VideoCallInOutActivity recent = open(VideoCallInOutActivity.class, ring(ids, "false").putExtra("vidcallexpired", String.valueOf(now - 45_000)));
        assertFalse(recent.isFinishing());
        assertEquals(View.VISIBLE, recent.findViewById(R.id.accept).getVisibility());
    }
}
