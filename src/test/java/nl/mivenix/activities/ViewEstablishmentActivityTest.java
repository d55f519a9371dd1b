/*
 * Tests the venue page. open logs a user in, loads the first page of the venue list and finds the
 * venue by its name. It then opens the page with that venue's id and waits until the title shows
 * it. The timeslot tests reuse open. One test checks the shown venue, its offer and the hand-off
 * to the match picker. The other checks a venue whose offer is not shown.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Cheers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewEstablishmentActivityTest extends ScreenTest {

    /** Logs in user and opens the page of the venue of that name. */
    static ViewEstablishmentActivity open(String user, String venue) throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + user));
        MivenixDataStore store = MivenixDataStore.getInstance();
        store.doLogin();
        // Page 0 of the venue list must be loaded before it is searched. If several venues share
        // the name the last one wins, and with none the intent has no "account" extra.
        store.doCheersList(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewEstablishmentActivity.class);
        for (Cheers c : store.getCheersList().get())
            if (c.getName().equals(venue)) intent.putExtra("account", c.getId());
        ViewEstablishmentActivity page = Robolectric.buildActivity(ViewEstablishmentActivity.class, intent).setup().get();
        TextView title = (TextView) page.findViewById(R.id.title);
        // The venue loads asynchronously, so the page counts as ready only once its title shows
        // the venue name.
        Screens.waitFor("the venue", () -> venue.equals(title.getText().toString()));
        return page;
    }

    private static String text(ViewEstablishmentActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theVenuePageShowsTheVenueAndItsOfferAndInvitesAMatch() throws Exception {
        ViewEstablishmentActivity page = open("cheerspage", "Café Het Anker");
        // The address and phone are shown inside the aboutMe text, so these checks use contains
        // rather than exact equality.
        assertTrue(text(page, R.id.aboutMe).contains("Prinsengracht 12, Amsterdam"));
        assertTrue(text(page, R.id.aboutMe).contains("+31 20 000 0000"));
        assertEquals("Café Het Anker in Amsterdam.", text(page, R.id.introText));
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.xml_full_img_linear_below_view)).getChildCount());
        assertEquals(page.getString(R.string.ourOffer), text(page, R.id.labelProductOffer));
        assertEquals("Twee speciaalbiertjes", text(page, R.id.productName));
        assertEquals("Twee glazen van het huisbier", text(page, R.id.productDescription));
        // The price text keeps two decimals after the euro sign.
        assertEquals("€ 12.50", text(page, R.id.productPrice));
        assertEquals(View.GONE, page.findViewById(R.id.noProducts).getVisibility());

        page.findViewById(R.id.reservationButton).performClick();
        Intent invite = Screens.nextActivity(page);
        assertEquals(InviteYourMatchActivity.class.getName(), invite.getComponent().getClassName());
        // The venue id passes on as the "establishment" extra.
        assertEquals(page.getIntent().getStringExtra("account"), invite.getStringExtra("establishment"));
    }

    @Test
    public void aVenueWithoutAValidOfferShowsNoProducts() throws Exception {
        ViewEstablishmentActivity page = open("cheersnone", "Proeflokaal De Ton");
        assertEquals(View.VISIBLE, page.findViewById(R.id.noProducts).getVisibility());
        // Without an offer the noProducts text shows, and the reservation button is invisible but
        // still takes up its space.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.reservationButton).getVisibility());
    }
}
