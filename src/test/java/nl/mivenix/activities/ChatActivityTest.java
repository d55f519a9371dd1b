/*
 * Robolectric tests of the chat screen against the API server at Mivenix.MIVENIX_URL. A test
 * creates a Partner, which signs me in through the singleton data store and makes a match with a
 * fresh partner, then opens the chat with the partner's ids as intent extras. Where a test needs
 * the other side, it acts for the partner through that partner's own API client or socket.io
 * connection. It then polls the screen with Screens.waitFor until the expected state appears.
 * Helpers read the list's ChatAdapter to check the order, sender and typing rows of messages, and
 * click through the options popup and confirm its dialog.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.Polling;

import javax.net.ssl.SSLContext;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.adapters.ChatAdapter;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends ScreenTest {

    /** A partner signed in with its own API client: [0] its user id, [1] its jwt. */
    static final class Partner {
        /**
         * A client of its own, authenticated as the partner by authFacebook in the constructor, so
         * calls made as the partner stay apart from the store that is signed in as me.
         */
        final MivenixAPI api = new MivenixAPI();
        /**
         * id is the partner's user id, jwt the token its socket authenticates with, and matchId
         * the match as the store sees it from my side.
         */
        final String id, jwt, matchId;

        /** Signs in a fresh "me" and a fresh partner and makes them match. */
        Partner(String me, String partner) throws Exception {
            // Sets the token that the store's doLogin below signs in with; the fb- prefix is the
            // same one passed to authFacebook for the partner.
            AccessToken.setCurrentAccessToken(new AccessToken("fb-" + me));
            MivenixDataStore store = MivenixDataStore.getInstance();
            // The singleton store gets the application as its context before any login call.
            store.setContext(RuntimeEnvironment.getApplication());
            store.doLogin();
            JSONObject auth = api.authFacebook("fb-" + partner);
            id = auth.getString("userId");
            jwt = auth.getString("jwt");
            api.like(store.getMe().getId());
            store.doLike(id);
            matchId = store.getLiked(id).getId();
        }

        /** A socket.io client of the partner, long-polling like the stub server offers. */
        Socket socket() throws Exception {
            IO.Options o = new IO.Options();
            // Polling only, so the client never tries to upgrade the transport.
            o.transports = new String[] { Polling.NAME };
            // forceNew gives every call a fresh connection instead of one shared between sockets
            // to the same URL.
            o.forceNew = true;
            o.sslContext = SSLContext.getDefault();
            final Socket s = IO.socket(Mivenix.MIVENIX_URL, o);
            final JSONObject token = new JSONObject().put("token", jwt);
            // Emits the jwt on every connect event, so the server learns which user this socket is
            // before the test waits on the online dot.
            s.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    s.emit("authenticate", token);
                }
            });
            // connect returns the same socket, already connecting; closing it takes the partner
            // offline again.
            return s.connect();
        }
    }

    /**
     * Starts the chat with the partner's user id and match id as extras, then blocks until the
     * message list has an adapter, which is not yet there when setup returns.
     */
    static ChatActivity open(Partner p) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", p.id).putExtra("matchId", p.matchId);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Screens.waitFor("the chat", () -> adapter(chat) != null);
        return chat;
    }

    /**
     * Null until the chat has given its list an adapter; open waits on exactly that.
     */
    static ChatAdapter adapter(ChatActivity chat) {
        return (ChatAdapter) ((ListView) chat.findViewById(R.id.messagesContainer)).getAdapter();
    }

    /**
     * False on an empty adapter instead of failing on index -1; otherwise compares both the text
     * and the sender side of the last item.
     */
    static boolean lastIs(ChatActivity chat, String text, boolean mine) {
        ChatAdapter a = adapter(chat);
        return a.getCount() > 0 && text.equals(a.getItem(a.getCount() - 1).getMessage()) && a.getItem(a.getCount() - 1).getIsMe() == mine;
    }

    @Test
    public void liveChatShowsOnlineTypingReceivedAndSentMessages() throws Exception {
        Partner p = new Partner("chat-live", "chat-live-p");
        ChatActivity chat = open(p);
        View dot = chat.findViewById(R.id.status);
        // The partner has no socket yet, so the status dot starts hidden.
        assertEquals(View.INVISIBLE, dot.getVisibility());

        Socket partner = p.socket();
        Screens.waitFor("the online dot", () -> dot.getVisibility() == View.VISIBLE);

        // A match_typing event from the partner should add a single typing row.
        partner.emit("match_typing", new JSONObject().put("matchId", p.matchId));
        Screens.waitFor("the typing row", () -> adapter(chat).getCount() == 1 && adapter(chat).getItem(0).getTyping());

        // The partner's message replaces the typing row rather than adding one, so the count stays
        // at 1.
        p.api.doSendMessage(MivenixDataStore.getInstance().getMe().getId(), "Hoi!");
        Screens.waitFor("the received message in the typing row", () -> adapter(chat).getCount() == 1 && lastIs(chat, "Hoi!", false));

        ((TextView) chat.findViewById(R.id.editText)).setText("Hallo terug");
        chat.findViewById(R.id.sendButton).performClick();
        // The row waited for is the socket's echo of my message; a count of 2, received plus sent,
        // shows it was added only once.
        Screens.waitFor("the sent message, echoed by the socket", () -> lastIs(chat, "Hallo terug", true));
        assertEquals(2, adapter(chat).getCount());

        // Closing the partner's socket should turn the dot off again.
        partner.close();
        Screens.waitFor("the dot going off", () -> dot.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void historyPagesBackFromTheShownCountAndShowsPhotoMessages() throws Exception {
        Partner p = new Partner("chat-history", "chat-history-p");
        String me = MivenixDataStore.getInstance().getMe().getId();
        p.api.doSendMessage(me, "base64://iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        // Then 24 text messages, m1 to m24, newest last.
        for (int i = 1; i <= 24; i++) {
            p.api.doSendMessage(me, "m" + i);
        }
        ChatActivity chat = open(p);
        ListView list = (ListView) chat.findViewById(R.id.messagesContainer);
        // The first page holds the newest 20 of 25, m5 to m24, with the oldest at index 0; the
        // wait also needs the list enabled, not only filled.
        Screens.waitFor("the newest page", () -> adapter(chat).getCount() == 20 && list.isEnabled());
        assertEquals("m5", adapter(chat).getItem(0).getMessage());

        list.setSelection(0);
        Screens.waitFor("the list at its top", () -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
        // The listener is read from the ListView's private field and called directly with an idle
        // state once the list is at its top.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The older page starts from the shown count of 20 and brings the 5 remaining messages, so
        // 20 + 5 = 25.
        Screens.waitFor("the older page on top", () -> adapter(chat).getCount() == 25);
        // Index 0 is the photo message and index 1 is m1, while m24 stays last, so the older page
        // went above the shown rows.
        assertEquals("m1", adapter(chat).getItem(1).getMessage());
        assertEquals("m24", adapter(chat).getItem(24).getMessage());
        // Builds row 0 fresh to check that its photo view is visible and has a drawable.
        ImageView photo = (ImageView) adapter(chat).getView(0, null, list).findViewById(R.id.chatPhoto);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void aNewMessageScrollsToTheEndAndOneOfAnotherMatchStaysOut() throws Exception {
        // Two matches of the same user; other exists only to receive a message that must stay out
        // of this chat.
        Partner other = new Partner("chat-end", "chat-end-b"), p = new Partner("chat-end", "chat-end-a");
        String me = MivenixDataStore.getInstance().getMe().getId();
        // Exactly 20 messages, one full first page.
        for (int i = 1; i <= 20; i++) {
            p.api.doSendMessage(me, "m" + i);
        }
        ChatActivity chat = open(p);
        ListView list = (ListView) chat.findViewById(R.id.messagesContainer);
        Screens.waitFor("the newest page", () -> adapter(chat).getCount() == 20 && list.isEnabled());
        list.setSelection(19);
        Screens.waitFor("the list at its end", () -> list.getLastVisiblePosition() == 19);
        // Scrolled back a little, the list shows only part of its last row.
        list.scrollListBy(-20);
        // After the scroll settles, the last visible position is still 19, because that row is
        // only partly shown.
        Screens.awaitTasks();
        assertEquals(19, list.getLastVisiblePosition());
        VideoCallInOutActivityTest.online(p.api, p.matchId);

        // My message to the other match goes over the same store.
        MivenixDataStore.getInstance().doSendMessage(other.id, "Elders");
        p.api.doSendMessage(me, "Hier");
        Screens.waitFor("the partner's message", () -> lastIs(chat, "Hier", false));
        // 21 is the 20 plus "Hier" only, so "Elders" stayed out.
        assertEquals(21, adapter(chat).getCount());
        // Though scrolled a little off the end, the list follows the new message to index 20.
        Screens.waitFor("the list at its new end", () -> list.getLastVisiblePosition() == 20);
    }

    /**
     * Clicking the more-options button shows a popup; Robolectric's shadow hands back the latest
     * one.
     */
    static PopupMenu menu(ChatActivity chat) {
        chat.findViewById(R.id.moreOptionsButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Picks the option and answers yes to its question. */
    static void choose(ChatActivity chat, int option) {
        PopupMenu m = menu(chat);
        // Calls the popup's click listener directly with the item found by id, instead of clicking
        // the popup's view.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(option));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void optionsMenuMutesUnmutesShowsTheProfileReportsAndDeletes() throws Exception {
        Partner p = new Partner("chat-menu", "chat-menu-p");
        ChatActivity chat = open(p);
        SharedPreferences prefs = chat.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        choose(chat, R.id.mute);
        // Muting stores true under the partner's user id in the "preferences" file.
        Screens.waitFor("muted", () -> prefs.getBoolean(p.id, false));
        PopupMenu muted = menu(chat);
        // While muted, the first item is hidden and the second shown.
        assertFalse(muted.getMenu().getItem(0).isVisible());
        assertTrue(muted.getMenu().getItem(1).isVisible());
        choose(chat, R.id.unmute);
        // The default of true makes this pass only once false is actually stored.
        Screens.waitFor("unmuted", () -> !prefs.getBoolean(p.id, true));

        PopupMenu m = menu(chat);
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(R.id.profile));
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ViewUserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(p.id, profile.getStringExtra("userId"));

        choose(chat, R.id.report);
        choose(chat, R.id.delete);
        // Deleting finishes the chat.
        Screens.waitFor("the chat closed", chat::isFinishing);
        // Reloads the matches from the server; a size of 0 shows the delete reached it.
        MivenixDataStore.getInstance().doMatches();
        assertEquals(0, MivenixDataStore.getInstance().getMatches().get().size());
    }
}
