/*
 * Covers how pushes reach the user in three cases. With the app in front, a push shows as a banner
 * fragment over the matches screen. In the background, it shows as a system notification. Opened
 * while signed out, it leads through login and the card deck. Each test signs in through the real
 * login task with a fake Facebook token, and a second API client plays the partner whose like,
 * messages and calls cause the pushes. next() polls the application's queue of started activities
 * for the screen each tap opens.
 */
package nl.mivenix.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.activities.CardDeckActivity;
import nl.mivenix.activities.ChatActivity;
import nl.mivenix.activities.LoginActivity;
import nl.mivenix.activities.MatchesActivity;
import nl.mivenix.activities.NotificationFragment;
import nl.mivenix.activities.VideoCallInOutActivity;
import nl.mivenix.activities.YouHaveAMatchActivity;
import nl.mivenix.onesignal.MivenixNotificationOpenedHandler;
import nl.mivenix.tasks.MivenixLoginTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MivenixNotificationHandlerTest extends ScreenTest {

    /** Logs in as the app does, registering this device for pushes; returns the partner's API. */
    static String[] signInAndMatch(String name, MivenixAPI partner) throws Exception {
        // The login task reads the current access token, so it must be set before execute.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + name));
        boolean[] done = { false };
        // The callback only flips done; the boolean array is a mutable holder the lambda can write
        // to.
        new MivenixLoginTask(result -> done[0] = true).execute();
        Screens.waitFor("the login", () -> done[0]);
        MivenixDataStore store = MivenixDataStore.getInstance();
        // The partner's token is the user's name plus "-p", which is why the checks below expect
        // the capitalized form, such as "Note-front-p", as the partner's name.
        String partnerId = partner.authFacebook("fb-" + name + "-p").getString("userId");
        store.doLike(partnerId);
        // The user likes first, and the partner's like then completes the match. The result is
        // {partner's user id, match id}, the second taken from the partner's like answer.
        return new String[] { partnerId, partner.like(store.getMe().getId()).getId() };
    }

    static Intent next() {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the Intent that ended the wait. Taking it from
        // Robolectric's queue also removes it, so consecutive calls return consecutive screens.
        Screens.waitFor("a screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static NotificationFragment banner(MatchesActivity screen, int type) {
        Fragment[] f = new Fragment[1];
        // The banner is the fragment in R.id.appbar, awaited until it has a view and its "type"
        // argument matches: 0 for a match and 1 for a message, as used below.
        Screens.waitFor("the banner", () -> (f[0] = screen.getFragmentManager().findFragmentById(R.id.appbar)) != null
                && f[0].getView() != null && f[0].getArguments().getInt("type") == type);
        return (NotificationFragment) f[0];
    }

    @Test
    public void pushesInFrontShowTheBannerThatOpensTheMatchOrTheChat() throws Exception {
        MatchesActivity screen = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        MivenixAPI partner = new MivenixAPI();
        String[] ids = signInAndMatch("note-front", partner);

        // The match banner's caption holds the partner's name.
        NotificationFragment match = banner(screen, 0);
        assertEquals("Note-front-p", ((TextView) match.getView().findViewById(R.id.caption)).getText().toString());
        match.getView().findViewById(R.id.notification_box).performClick();
        assertEquals(YouHaveAMatchActivity.class.getName(), next().getComponent().getClassName());

        // The partner's message must replace the banner with a type 1 one whose title is the
        // message text.
        partner.doSendMessage(MivenixDataStore.getInstance().getMe().getId(), "Hoi daar");
        NotificationFragment chat = banner(screen, 1);
        assertEquals("Hoi daar", ((TextView) chat.getView().findViewById(R.id.title)).getText().toString());
        chat.getView().findViewById(R.id.notification_box).performClick();
        Intent open = next();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // ids[1] is the match id returned by signInAndMatch.
        assertEquals(ids[1], open.getStringExtra("matchId"));
    }

    /**
     * Waits for the system notification with this title and text and taps it; as on a device, the
     * tap takes an auto-cancel notification away.
     */
    static Intent tap(String title, String text) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] n = new StatusBarNotification[1];
        Screens.waitFor("the notification " + text, () -> {
            // Every active notification is scanned and the last one matching both title and text
            // is kept. String.valueOf turns a null title or text into "null", so equals never
            // throws.
            for (StatusBarNotification each : nm.getActiveNotifications()) {
                Notification shown = each.getNotification();
                if (title.equals(String.valueOf(shadowOf(shown).getContentTitle())) && text.equals(String.valueOf(shadowOf(shown).getContentText()))) {
                    n[0] = each;
                }
            }
            return n[0] != null;
        });
        // Sending the content PendingIntent is what a tap does; next() then picks up the screen it
        // started.
        n[0].getNotification().contentIntent.send();
        // Without this cancel, a later tap() with the same title and text could match the old
        // notification again. The match and video-call notifications below share both values.
        if ((n[0].getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(n[0].getTag(), n[0].getId());
        }
        return next();
    }

    @Test
    public void pushesInTheBackgroundAreSystemNotificationsThatOpenTheirScreen() throws Exception {
        MivenixAPI partner = new MivenixAPI();
        String[] ids = signInAndMatch("note-back", partner);
        // The match notification carries the partner's name as its title and an empty text.
        assertEquals(YouHaveAMatchActivity.class.getName(), tap("Note-back-p", "").getComponent().getClassName());

        partner.doSendMessage(MivenixDataStore.getInstance().getMe().getId(), "Ben je er?");
        Intent chat = tap("Note-back-p", "Ben je er?");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ids[0], chat.getStringExtra("id"));

        // The call request gives a notification with the same title and empty text as the match
        // one, which was removed by the earlier tap, so tap finds the new one.
        partner.doVideoChat(ids[1]);
        assertEquals(VideoCallInOutActivity.class.getName(), tap("Note-back-p", "").getComponent().getClassName());
    }

    @Test
    public void aPushOpenedWhileSignedOutGoesThroughLoginAndTheCardDeckToTheChat() throws Exception {
        MivenixAPI partner = new MivenixAPI();
        String[] ids = signInAndMatch("note-out", partner);
        MivenixDataStore store = MivenixDataStore.getInstance();
        // Logging out before the open is what sends the handler through LoginActivity.
        store.doLogout();

        // The open result is assembled by hand: an empty raw payload, additional data of type
        // matchMessage with the match and user ids, and an Opened action.
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.rawPayload = "{}";
        result.notification.payload.additionalData = new JSONObject().put("type", "matchMessage")
                .put("matchId", ids[1]).put("userId", ids[0]);
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        new MivenixNotificationOpenedHandler().notificationOpened(result);
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The push type "matchMessage" reaches the login screen as the extra "newMessage".
        assertEquals("newMessage", login.getStringExtra("type"));

        AccessToken.setCurrentAccessToken(new AccessToken("fb-note-out"));
        store.doLogin();
        // The login's extras are copied onto the deck Intent, so after signing in again the deck
        // receives what login got and must go straight on to the chat for that match.
        Intent deck = new Intent(RuntimeEnvironment.getApplication(), CardDeckActivity.class).putExtras(login.getExtras());
        CardDeckActivity cards = Robolectric.buildActivity(CardDeckActivity.class, deck).setup().get();
        Intent chat = Screens.nextActivity(cards);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ids[1], chat.getStringExtra("matchId"));
    }

    /** Notifications for one screen, made at different moments, each open it with their own data. */
    @Test
    public void eachNotificationOpensWithItsOwnData() throws Exception {
        // Four notifications are made for ChatActivity. compareTo("c") < 0 sends "a" and "b"
        // through the Bundle overload of intent, and "c" and "d" through the key/value overload.
        // The 5 ms sleep gives each notification a different creation moment.
        for (String id : new String[] { "a", "b", "c", "d" }) {
            MivenixNotification n = new MivenixNotification(RuntimeEnvironment.getApplication()).create(id, "");
            Bundle bundle = new Bundle();
            bundle.putString("matchId", id);
            (id.compareTo("c") < 0 ? n.intent(ChatActivity.class, bundle) : n.intent(ChatActivity.class, 0, "matchId", id)).send(false);
            Thread.sleep(5);
        }
        // One tap from each overload must return that notification's own matchId, not the one from
        // a notification posted later.
        assertEquals("a", tap("a", "").getStringExtra("matchId"));
        assertEquals("c", tap("c", "").getStringExtra("matchId"));
    }
}
