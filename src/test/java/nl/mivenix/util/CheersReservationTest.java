/*
 * Follows venue reservations through the chat screen. One party books a timeslot for a match
 * through the API. The other side opens ChatActivity, where the invitation shows as a card, and
 * then answers it or watches answers arrive live. TimeslotActivityTest.match yields {partner's
 * API, partner's user id, match id}, and the chat is opened as the other user. cards() reads every
 * row from the list adapter and keeps those holding a cheersbox, so its counts cover reservation
 * cards only.
 */
package nl.mivenix.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.activities.ChatActivity;
import nl.mivenix.activities.CheersActivity;
import nl.mivenix.activities.TimeslotActivityTest;
import nl.mivenix.activities.ViewEstablishmentActivity;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Cheers;
import nl.mivenix.model.ChatMessage;
import nl.mivenix.model.Establishment;
import nl.mivenix.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheersReservationTest extends ScreenTest {

    /** Reserves day's slot of the Strandtent's offer for the match with api's user; returns {account id, reservation id}. */
    private static String[] reserve(MivenixAPI api, String matchId, int day) throws Exception {
        // doGetCheers(0) lists the venues, and doGetCheers(id) loads one venue with its products.
        // The first product's slot at index day is booked, so different day values give distinct
        // reservations within one test.
        for (Cheers c : api.doGetCheers(0).get()) {
            if (!c.getName().equals("Strandtent Zuid")) continue;
            Establishment e = api.doGetCheers(c.getId());
            Product p = e.getProducts().get().get(0);
            String slot = p.getTimeslots().get().get(day).getId();
            return new String[] { e.getId(), api.doCheersReservation(e.getId(), p.getId(), slot, matchId).getId() };
        }
        // Reached only if the stub offers no venue by that name.
        throw new AssertionError("no Strandtent");
    }

    /** Logs in user and opens the chat with the match partner. */
    private ChatActivity chat(String user, Object[] match) throws Exception {
        // The store's login reads the current token, so setting it first decides which user the
        // chat belongs to.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + user));
        MivenixDataStore.getInstance().doLogin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("id", (String) match[1]).putExtra("matchId", (String) match[2]);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Waits until the partner (match[0]) sees the app's socket online, so live events reach the chat. */
    private static void online(Object[] match) {
        // The wait rethrows any API failure as an AssertionError, because the lambda cannot throw
        // checked exceptions.
        Screens.waitFor("the chat's socket", () -> {
            try {
                return "online".equals(((MivenixAPI) match[0]).doGetMatch((String) match[2]).getStatus());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The reservation cards the chat shows, in order. */
    private static List<View> cards(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.messagesContainer);
        List<View> cards = new ArrayList<>();
        // The adapter is null until the chat's first load; the null check per pass yields an empty
        // list then.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list).findViewById(R.id.cheersbox);
            if (card != null) cards.add(card);
        }
        return cards;
    }

    private static View waitForCards(ChatActivity chat, int n) {
        // Waits for exactly n cards and returns the newest, which is last in list order.
        Screens.waitFor(n + " cards", () -> cards(chat).size() == n);
        return cards(chat).get(n - 1);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void theInvitedAcceptsInTheChatAndTheCardOpensTheVenueViewOnly() throws Exception {
        // The partner, m[0], makes the reservation here, so the signed-in user is the invited one.
        Object[] m = TimeslotActivityTest.match("cheersinvited", "cheersinviter");
        String[] res = reserve((MivenixAPI) m[0], (String) m[2], 0);
        ChatActivity chat = chat("cheersinvited", m);
        View card = waitForCards(chat, 1);
        // cheersInvitation has the venue name formatted in, and an invitation card shows the venue
        // image.
        assertEquals(chat.getString(R.string.cheersInvitation, "Strandtent Zuid"), text(card, R.id.reservationStatus));
        assertEquals(View.VISIBLE, card.findViewById(R.id.establishmentImage).getVisibility());
        online(m);

        // The latest dialog is noted before the click so nextDialog can tell the confirmation
        // apart from any earlier dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.positiveButton).performClick();
        AlertDialog confirm = (AlertDialog) Screens.nextDialog(before);
        assertEquals(chat.getString(R.string.confirmAccept), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting updates the same card in place: its status becomes "accepted" and its accept
        // button goes GONE. A second card announcing the acceptance follows.
        Screens.waitFor("the card accepted", () -> text(card, R.id.statusmsg).equals(chat.getString(R.string.accepted)));
        assertEquals(View.GONE, card.findViewById(R.id.positiveButton).getVisibility());
        View update = waitForCards(chat, 2);
        assertEquals(chat.getString(R.string.reservationYouAccepted), text(update, R.id.reservationStatus));

        card.performClick();
        Intent venue = Screens.nextActivity(chat);
        assertEquals(ViewEstablishmentActivity.class.getName(), venue.getComponent().getClassName());
        // The venue is opened by its account id, res[0] from reserve, in view-only mode.
        assertEquals(res[0], venue.getStringExtra("account"));
        assertTrue(venue.getBooleanExtra("viewonly", false));
        ViewEstablishmentActivity page = Robolectric.buildActivity(ViewEstablishmentActivity.class, venue).setup().get();
        Screens.waitFor("the venue", () -> ((TextView) page.findViewById(R.id.title)).getText().toString().equals("Strandtent Zuid"));
        // In view-only mode the page hides its reservation button, while noProducts stays GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.reservationButton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.noProducts).getVisibility());
    }

    @Test
    public void theInviterCannotAnswerAndSeesTheDeclineWithAnOfferToBookAgain() throws Exception {
        Object[] m = TimeslotActivityTest.match("cheersasker", "cheersdecliner");
        // A second match for the same user, so an answer can be sent in another chat while this
        // one is open.
        Object[] other = TimeslotActivityTest.match("cheersasker", "cheersother");
        MivenixAPI asker = new MivenixAPI();
        asker.authFacebook("fb-cheersasker");
        // Slots 1 and 2 are booked, so the two reservations take different timeslots.
        String[] res = reserve(asker, (String) m[2], 1), elsewhere = reserve(asker, (String) other[2], 2);
        ChatActivity chat = chat("cheersasker", m);
        View card = waitForCards(chat, 1);
        assertEquals(chat.getString(R.string.reservationInvited, "Strandtent Zuid"), text(card, R.id.reservationStatus));
        // The inviter's card has its button row GONE, so it cannot answer its own invitation.
        assertEquals(View.GONE, card.findViewById(R.id.buttonrow).getVisibility());

        online(m);
        // An answer in another match leaves this chat as it is.
        ((MivenixAPI) other[0]).doUpdateReservation(elsewhere[0], elsewhere[1], "declined");
        ((MivenixAPI) m[0]).doUpdateReservation(res[0], res[1], "declined");
        View update = waitForCards(chat, 2);
        // Checked again after the wait: the other match's decline, sent first, must not have added
        // a third card.
        assertEquals(2, cards(chat).size());
        // The decline card names the partner in capitalized form.
        assertEquals(chat.getString(R.string.reservationDeclined, "Cheersdecliner"), text(update, R.id.reservationStatus));
        // The decline card's button offers to book again, opening CheersActivity for the same
        // match and partner.
        update.findViewById(R.id.contextSensitiveButton).performClick();
        Intent again = Screens.nextActivity(chat);
        assertEquals(CheersActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(m[2], again.getStringExtra("matchId"));
        assertEquals(m[1], again.getStringExtra("id"));
    }

    @Test
    public void anAnswerToAnInvitationOlderThanTheShownHistoryLeavesTheChatAsItIs() throws Exception {
        Object[] m = TimeslotActivityTest.match("cheersolder", "cheersanswerer");
        MivenixAPI asker = new MivenixAPI();
        String me = asker.authFacebook("fb-cheersolder").getString("userId");
        String[] res = reserve(asker, (String) m[2], 1);
        // Twenty messages after the reservation push the invitation out of the newest page, which
        // the chat loads with exactly 20 rows.
        for (int i = 0; i < 20; i++) {
            asker.doSendMessage((String) m[1], "m" + i);
        }
        ChatActivity chat = chat("cheersolder", m);
        ListView list = (ListView) chat.findViewById(R.id.messagesContainer);
        Screens.waitFor("the newest page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        online(m);
        ((MivenixAPI) m[0]).doUpdateReservation(res[0], res[1], "declined");
        ((MivenixAPI) m[0]).doSendMessage(me, "Jammer");
        // The partner declines and then writes. Waiting for that 21st row ensures the decline,
        // sent before it, had its turn before the cards are counted.
        Screens.waitFor("the answerer's message", () -> list.getAdapter().getCount() == 21
                && "Jammer".equals(((ChatMessage) list.getAdapter().getItem(20)).getMessage()));
        // No card at all: the invitation lies outside the shown history, and the decline answering
        // it adds none.
        assertEquals(0, cards(chat).size());
    }
}
