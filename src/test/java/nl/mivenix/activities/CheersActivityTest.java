/*
 * A single Robolectric test of the venue grid. After signing in through the data store, it waits
 * for the grid's adapter to fill and checks the first cell's name and location. It then checks
 * that clicking a cell, and each of the three navigation buttons, starts the expected activity,
 * reading Screens.nextActivity right after each click.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.AccessToken;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheersActivityTest extends ScreenTest {

    @Test
    public void theGridShowsTheVenuesAndOpensAVenuePage() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-cheersgrid"));
        MivenixDataStore.getInstance().doLogin();
        CheersActivity cheers = Robolectric.buildActivity(CheersActivity.class).setup().get();
        GridView grid = (GridView) cheers.findViewById(R.id.cheersgrid);
        // The adapter is set and filled after setup returns, so the test polls for a non-empty
        // one.
        Screens.waitFor("the venues", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Café Het Anker", ((TextView) cell.findViewById(R.id.cheersName)).getText().toString());
        assertEquals("Amsterdam", ((TextView) cell.findViewById(R.id.cheersLocation)).getText().toString());
        // Position 0 with id 0 clicks the same cell that was built above.
        grid.performItemClick(cell, 0, 0);
        Intent page = Screens.nextActivity(cheers);
        assertEquals(ViewEstablishmentActivity.class.getName(), page.getComponent().getClassName());
        // The venue page receives the first venue's id from the store's cheers list as its account
        // extra.
        assertEquals(MivenixDataStore.getInstance().getCheersList().get().get(0).getId(), page.getStringExtra("account"));

        cheers.findViewById(R.id.button_swipe).performClick();
        // Each button opens its own screen, read from the next started intent.
        assertEquals(CardDeckActivity.class.getName(), Screens.nextActivity(cheers).getComponent().getClassName());
        cheers.findViewById(R.id.button_matches).performClick();
        assertEquals(MatchesActivity.class.getName(), Screens.nextActivity(cheers).getComponent().getClassName());
        cheers.findViewById(R.id.myprofile).performClick();
        assertEquals(ProfileActivity.class.getName(), Screens.nextActivity(cheers).getComponent().getClassName());
    }
}
