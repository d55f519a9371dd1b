/*
 * Drives the mutual-like flow from the card deck to the match screen and on to its two exits. A
 * second API client signs in as the person on the top card and likes the current user. The
 * following swipe then has to start YouHaveAMatchActivity instead of showing the next card. The
 * Intent that swipe starts is checked for its ids, and then built twice into separate activities,
 * once for each button. The helpers open, waitForCards, top and drag come from the statically
 * imported deck test, and store comes from ScreenTest.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.model.Shuffle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static nl.mivenix.activities.CardDeckActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouHaveAMatchActivityTest extends ScreenTest {

    @Test
    public void aMutualLikeOpensTheMatchScreenThenTheChatOrTheDeck() throws Exception {
        CardDeckActivity screen = open("deckmatch", false).get();
        waitForCards(screen);
        // The person on top has liked this user already.
        Shuffle other = top();
        MivenixAPI partner = new MivenixAPI();
        // The token is built from the card's lowercased first name, so the stub server must know a
        // user under exactly that token. That user's like is what turns the next swipe into a
        // match.
        partner.authFacebook("fb-" + other.getFirstName().toLowerCase());
        partner.like(store.getMe().getId());

        // This drag is the swipe that likes the top card, completing the mutual like set up above.
        drag(screen, 400, 0);
        Intent match = Screens.nextActivity(screen);
        assertEquals(YouHaveAMatchActivity.class.getName(), match.getComponent().getClassName());
        assertEquals(other.getId(), match.getStringExtra("id"));
        // The expected matchId is read from the store's record of the like just made, so the extra
        // must carry the id the server returned for this match.
        String matchId = store.getLiked(other.getId()).getId();
        assertEquals(matchId, match.getStringExtra("matchId"));

        YouHaveAMatchActivity matched = Robolectric.buildActivity(YouHaveAMatchActivity.class, match).setup().get();
        // The two pictures load asynchronously, so the test polls until both are VISIBLE before
        // reading any other view.
        Screens.waitFor("both pictures", () -> matched.findViewById(R.id.pictureOfYou).getVisibility() == View.VISIBLE
                && matched.findViewById(R.id.pictureOfMe).getVisibility() == View.VISIBLE);
        assertEquals(matched.getString(R.string.matchChooseAction, other.getFirstName()),
                ((TextView) matched.findViewById(R.id.YouHaveAMatch)).getText().toString());
        // Alpha is a float, so 0.33 is compared with a tolerance of 0.001.
        assertEquals(0.33f, matched.findViewById(R.id.otherPerson).getAlpha(), 0.001f);

        matched.findViewById(R.id.sendMessage).performClick();
        Intent chat = shadowOf(matched).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other.getId(), chat.getStringExtra("id"));
        assertEquals(matchId, chat.getStringExtra("matchId"));
        // Opening the chat also finishes the match screen, so it is not left behind the chat.
        assertTrue(matched.isFinishing());

        // A fresh activity is built from the same Intent, because the first one is already
        // finishing after the chat button.
        YouHaveAMatchActivity again = Robolectric.buildActivity(YouHaveAMatchActivity.class, match).setup().get();
        again.findViewById(R.id.continueSwiping).performClick();
        assertTrue(again.isFinishing());
        // Continuing only finishes the screen and starts no other activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
