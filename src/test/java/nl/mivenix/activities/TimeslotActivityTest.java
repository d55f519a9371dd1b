/*
 * Drives the venue reservation flow under Robolectric, from a venue page through the match picker
 * to the timeslot screen. The two users and their match are made directly through two separate
 * MivenixAPI logins. The taps on the screens then run against the same server. The first test
 * follows a successful invitation into the chat. The second test fills a slot before the screen
 * tries it and checks the "gone" answer. It also checks that a fresh screen starts with nothing
 * selected.
 */
package nl.mivenix.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.adapters.TimeslotAdapter;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimeslotActivityTest extends ScreenTest {

    /** Makes a match of users me and other; returns the other's API (signed in), its user id and the match id. */
    public static Object[] match(String me, String other) throws Exception {
        // Each MivenixAPI holds its own login, so two instances let the two users act side by
        // side.
        MivenixAPI mine = new MivenixAPI(), theirs = new MivenixAPI();
        String myId = mine.authFacebook("fb-" + me).getString("userId");
        String otherId = theirs.authFacebook("fb-" + other).getString("userId");
        mine.like(otherId);
        return new Object[] { theirs, otherId, theirs.like(myId).getId() };
    }

    /** Taps the timeslot row, confirms, and returns the dialog that answers (after the progress dialog). */
    private static AlertDialog reserve(TimeslotActivity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.timeslots);
        // The latest dialog before the tap is kept so that nextDialog can tell the confirm dialog
        // from anything shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        // A fresh row view is built from the adapter and clicked, which relies on the adapter
        // attaching the click handler to every row view it makes.
        list.getAdapter().getView(row, null, list).performClick();
        AlertDialog confirm = (AlertDialog) Screens.nextDialog(before);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog[] answer = new Dialog[1];
        // Each poll stores the latest dialog in the one-slot array, because the lambda cannot
        // assign a local. It stops only on a support AlertDialog that is not the confirm one, so
        // dialogs of other types shown while the request runs are passed over.
        Screens.waitFor("the answer", () -> (answer[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && answer[0] != confirm);
        return (AlertDialog) answer[0];
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void invitingAMatchToATimeslotSendsTheInvitationAndOpensTheChat() throws Exception {
        // m[1] is the partner's user id and m[2] the match id, as match builds them.
        Object[] m = match("cheersres", "cheersresb");
        ViewEstablishmentActivity page = ViewEstablishmentActivityTest.open("cheersres", "Café Het Anker");
        page.findViewById(R.id.reservationButton).performClick();

        InviteYourMatchActivity invite = Robolectric.buildActivity(InviteYourMatchActivity.class, Screens.nextActivity(page)).setup().get();
        GridView grid = (GridView) invite.findViewById(R.id.matchesgrid);
        // The grid loads asynchronously. The user has just the one match made above, so exactly
        // one cell is expected.
        Screens.waitFor("the matches", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent next = Screens.nextActivity(invite);
        assertEquals(m[1], next.getStringExtra("userId"));
        assertEquals(m[2], next.getStringExtra("matchId"));

        // The intent the picker started is built for real, so the timeslot screen gets the same
        // userId and matchId extras checked above.
        TimeslotActivity timeslots = Robolectric.buildActivity(TimeslotActivity.class, next).setup().get();
        AlertDialog result = reserve(timeslots, 2);
        assertEquals(timeslots.getString(R.string.reservationSuccess), message(result));
        boolean invited = false;
        // The partner's view of the chat history, page 0, is scanned. With |= any single
        // reservation message among them is enough.
        for (ChatMessage msg : ((MivenixAPI) m[0]).getMatchesChatHistory((String) m[2], 0).get())
            invited |= msg.isCheersReservation();
        assertTrue(invited);

        // The neutral button of the success dialog is the one that leads to the chat.
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent chat = Screens.nextActivity(timeslots);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(m[2], chat.getStringExtra("matchId"));
        assertEquals(m[1], chat.getStringExtra("id"));
    }

    @Test
    public void aFullTimeslotAnswersThatItIsGone() throws Exception {
        Object[] m = match("cheersfull", "cheersfullb");
        ViewEstablishmentActivity page = ViewEstablishmentActivityTest.open("cheersfull", "Wijnbar De Druif");
        String account = page.getIntent().getStringExtra("account");
        // The first product of the venue and the first known timeslot give the exact ids that the
        // screen's row 0 is expected to book.
        String product = MivenixDataStore.getInstance().getEstablishment(account).getProducts().get().get(0).getId();
        String slot = MivenixDataStore.getInstance().getTimeslots().get().get(0).getId();
        // The partner books the slot first for the same match. If this throws, only error code 409
        // is accepted. Either way the slot counts as taken before the screen tries it.
        try {
            ((MivenixAPI) m[0]).doCheersReservation(account, product, slot, (String) m[2]);
        } catch (MivenixException taken) {
            assertEquals(409, taken.getErrorCode());
        }

        // The intent is built by hand with the same four extras the picker would pass.
        Intent intent = new Intent(page, TimeslotActivity.class).putExtra("establishment", account).putExtra("product", product)
                .putExtra("userId", (String) m[1]).putExtra("matchId", (String) m[2]);
        TimeslotActivity timeslots = Robolectric.buildActivity(TimeslotActivity.class, intent).setup().get();
        // Row 0 is the slot taken above, so the server's refusal shows as the andPoofItsGone text.
        assertEquals(timeslots.getString(R.string.andPoofItsGone), message(reserve(timeslots, 0)));
        // A new screen starts with no slot selected.
        TimeslotActivity again = Robolectric.buildActivity(TimeslotActivity.class, intent).setup().get();
        // The adapter's selection must not carry over from the failed screen.
        assertNull(((TimeslotAdapter) ((ListView) again.findViewById(R.id.timeslots)).getAdapter()).getSelectedItem());
    }
}
