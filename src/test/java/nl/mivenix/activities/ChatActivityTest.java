package nl.mivenix.activities;

import android.content.Intent;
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
import nl.mivenix.Screens;
import nl.mivenix.adapters.ChatAdapter;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** A partner signed in with its own API client: [0] its user id, [1] its jwt. */
    static final class Partner {
        final MivenixAPI api = new MivenixAPI();
        final String id, jwt, matchId;

        /** Signs in a fresh "me" and a fresh partner and makes them match. */
        Partner(String me, String partner) throws Exception {
            AccessToken.setCurrentAccessToken(new AccessToken("fb-" + me));
            MivenixDataStore store = MivenixDataStore.getInstance();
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
            o.transports = new String[] { Polling.NAME };
            o.forceNew = true;
            o.sslContext = SSLContext.getDefault();
            final Socket s = IO.socket(Mivenix.MIVENIX_URL, o);
            final JSONObject token = new JSONObject().put("token", jwt);
            s.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    s.emit("authenticate", token);
                }
            });
            return s.connect();
        }
    }

    @BeforeClass
    public static void startServer() {
        Screens.startServer();
    }

    static ChatActivity open(Partner p) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", p.id).putExtra("matchId", p.matchId);
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Screens.waitFor("the chat", () -> adapter(chat) != null);
        return chat;
    }

    static ChatAdapter adapter(ChatActivity chat) {
        return (ChatAdapter) ((ListView) chat.findViewById(R.id.messagesContainer)).getAdapter();
    }

    static boolean lastIs(ChatActivity chat, String text, boolean mine) {
        ChatAdapter a = adapter(chat);
        return a.getCount() > 0 && text.equals(a.getItem(a.getCount() - 1).getMessage()) && a.getItem(a.getCount() - 1).getIsMe() == mine;
    }

    @Test
    public void liveChatShowsOnlineTypingReceivedAndSentMessages() throws Exception {
        Partner p = new Partner("chat-live", "chat-live-p");
        ChatActivity chat = open(p);
        View dot = chat.findViewById(R.id.status);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        Socket partner = p.socket();
        Screens.waitFor("the online dot", () -> dot.getVisibility() == View.VISIBLE);

        partner.emit("match_typing", new JSONObject().put("matchId", p.matchId));
        Screens.waitFor("the typing row", () -> adapter(chat).getCount() == 1 && adapter(chat).getItem(0).getTyping());

        p.api.doSendMessage(MivenixDataStore.getInstance().getMe().getId(), "Hoi!");
        Screens.waitFor("the received message in the typing row", () -> adapter(chat).getCount() == 1 && lastIs(chat, "Hoi!", false));

        ((TextView) chat.findViewById(R.id.editText)).setText("Hallo terug");
        chat.findViewById(R.id.sendButton).performClick();
        Screens.waitFor("the sent message, echoed by the socket", () -> lastIs(chat, "Hallo terug", true));
        assertEquals(2, adapter(chat).getCount());

        partner.close();
        Screens.waitFor("the dot going off", () -> dot.getVisibility() == View.INVISIBLE);
    }
}
