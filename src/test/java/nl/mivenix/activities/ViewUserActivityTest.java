/*
 * Tests the user profile screen. One test opens a profile from the card deck through the shared
 * helpers of CardDeckActivityTest. It then checks the photos and the Instagram link, and likes
 * from the profile, a like the deck applies once it runs again. Another test opens a profile with
 * no about text, no buttons and a promo video. The last test checks how Instagram entries without
 * pictures print.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.model.InstagramImage;
import nl.mivenix.model.Shuffle;
import nl.mivenix.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static nl.mivenix.activities.CardDeckActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewUserActivityTest extends ScreenTest {

    private static String text(ViewUserActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the profile laid out before its load answers, as on a device. */
    private static ViewUserActivity show(Intent intent) {
        // Differs from Robolectric's setup() only in calling visible() before resume(), where
        // setup() calls them the other way round.
        return Robolectric.buildActivity(ViewUserActivity.class, intent).create().start().postCreate(null).visible().resume().get();
    }

    @Test
    public void theTopCardOpensItsProfileWhoseLikeIsReplayedOnTheDeck() throws Exception {
        ActivityController<CardDeckActivity> deck = open("deckviewer", false);
        CardDeckActivity screen = deck.get();
        waitForCards(screen);
        // The deck's card count before the like, which must drop by exactly one afterwards.
        int n = store.getShuffledCards().getShuffleCount();
        Shuffle card = top();
        MivenixAPI other = new MivenixAPI();
        // The partner logs in under the card's first name in lower case, the login of the card's
        // user, so that Instagram gets linked to that user.
        other.authFacebook("fb-" + card.getFirstName().toLowerCase());
        other.connectInstagram("deckviewer-code", "https://localhost/instagram");
        try {
            // A drag of zero distance on the top card opens its profile with buttons.
            drag(screen, 0, 0);
            Intent view = Screens.nextActivity(screen);
            assertEquals(card.getId(), view.getStringExtra("userId"));
            assertEquals("true", view.getStringExtra("hasButtons"));
            // The deck is paused and stopped while the profile is in front, as it would be on a
            // device.
            deck.pause().stop();

            ViewUserActivity profile = show(view);
            Screens.waitFor("the profile", () -> title(card).equals(text(profile, R.id.profile_caption)));
            User user = store.getUser(card.getId());
            assertEquals(user.getAboutMe(), text(profile, R.id.aboutMe));
            assertEquals(View.GONE, profile.findViewById(R.id.mutualLikesBox).getVisibility());
            assertEquals(user.getImages().size(), ((LinearLayout) profile.findViewById(R.id.xml_full_img_linear_below_view)).getChildCount());
            // The grid holds the photos and, last, the link to the Instagram profile.
            GridView grid = (GridView) profile.findViewById(R.id.gridview);
            // Example: with 3 photos the grid has 4 cells, and cell 3, the last, holds the
            // Instagram link.
            assertEquals(user.getImages().size() + 1, grid.getAdapter().getCount());
            grid.getAdapter().getView(user.getImages().size(), null, grid).findViewById(R.id.instagramImage).performClick();
            Intent web = shadowOf(profile).getNextStartedActivity();
            assertEquals(InstagramWebActivity.class.getName(), web.getComponent().getClassName());
            // The link is built from the Instagram code used above and passed as "user.video".
            assertEquals("https://www.instagram.com/deckviewer-code", web.getStringExtra("user.video"));
            // The title is the photo count, a space, then the numInstagramPhotos text.
            assertEquals(user.getImages().size() + " " + profile.getString(R.string.numInstagramPhotos), text(profile, R.id.instagramTitle));

            // The like closes the profile. Looper time is then advanced by 1100 ms, and the deck
            // restarted so it can apply the like, which removes one card and records the user as
            // liked.
            profile.findViewById(R.id.floatingLikeButton).performClick();
            assertTrue(profile.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
            deck.restart().start().resume();
            Screens.waitFor("the like", () -> store.getShuffledCards().getShuffleCount() == n - 1);
            assertNotNull(store.getLiked(card.getId()));
        } finally {
            // The link is removed even when an assertion fails, so later tests do not find this
            // user connected to Instagram.
            other.disconnectInstagram();
        }
    }

    @Test
    public void aProfileWithoutAboutMeShowsTheNoAboutTextAndItsPromoFirstWithoutButtons() throws Exception {
        // A deck screen is run through its whole lifecycle before the profile opens.
        open("deckreader", false).pause().stop().destroy();
        MivenixAPI quiet = new MivenixAPI();
        String id = quiet.authFacebook("fb-deckquiet").getString("userId");
        // A temporary file of eight bytes is uploaded as the promo. The returned value must end
        // the path the play button passes.
        File promo = File.createTempFile("promo", ".mp4");
        Files.write(promo.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String video = quiet.doUploadPromoVideo(promo.getPath());

        Intent intent = new Intent().putExtra("userId", id);
        ViewUserActivity profile = show(intent);
        // The caption is the first name and the age.
        Screens.waitFor("the profile", () -> "Deckquiet, 25".equals(text(profile, R.id.profile_caption)));
        assertEquals(profile.getString(R.string.noAboutMsg), text(profile, R.id.aboutMe));
        assertEquals(View.GONE, profile.findViewById(R.id.floatingLikeButton).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.instagramTitle).getVisibility());

        // The strip: the promo video, then the photo; its play button opens the promo player.
        ViewGroup strip = (ViewGroup) profile.findViewById(R.id.xml_full_img_linear_below_view);
        // The strip holds two children, the promo first and then the photo. Child 1 of the promo's
        // view group is its play button.
        assertEquals(2, strip.getChildCount());
        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        Intent play = shadowOf(profile).getNextStartedActivity();
        assertEquals(PlayMyPromoActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("user.video").endsWith(video));
    }

    /** The Instagram profile entry and an entry without a picture size print their missing pictures as null. */
    @Test
    public void instagramEntriesWithoutPicturesPrint() throws Exception {
        // Both entries lack the picture in question, and toString prints it as null inside braces.
        assertTrue(new InstagramImage("anna").toString().contains("{lowRes=null}"));
        assertTrue(new InstagramImage(new JSONObject("{link:'https://www.instagram.com/p/x',images:{}}")).toString().contains("{std=null}"));
    }
}
