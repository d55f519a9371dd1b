package nl.mivenix.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;

import nl.mivenix.R;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixDataStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startServer() {
        Screens.startServer();
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
        System.clearProperty("facebook.account");
    }

    @Test
    public void facebookLoginSignsInLoadsMeAndOpensTheCardDeck() {
        System.setProperty("facebook.account", "lucas");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fblogin).performClick();

        Intent next = Screens.nextActivity(login);
        assertEquals(CardDeckActivity.class.getName(), next.getComponent().getClassName());
        MivenixDataStore store = MivenixDataStore.getInstance();
        assertEquals("Lucas", store.getMe().getFirstName());
        assertTrue(store.getSkylink().getKey().length() > 0);
    }

    @Test
    public void aStoredTokenLogsInOnResume() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-daan"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = Screens.nextActivity(login);
        assertEquals(CardDeckActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Daan", MivenixDataStore.getInstance().getMe().getFirstName());
    }

    @Test
    public void aRefusedLoginShowsTheLoginError() {
        System.setProperty("facebook.account", "");
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fblogin).performClick();

        Dialog error = Screens.nextDialog(before);
        TextView title = (TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(login.getString(R.string.loginerror), title.getText().toString());
    }
}
