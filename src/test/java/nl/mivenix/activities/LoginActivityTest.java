/*
 * Robolectric tests of the login screen. Two paths reach the card deck: clicking the login button,
 * or a token set before the screen opens. Two end in a dialog: a refused login and a missing
 * network. The facebook.account system property picks the account the button signs in as. The
 * @After method clears it, so one test's choice does not carry into the next.
 */
package nl.mivenix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.AccessToken;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixDataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ScreenTest {

    /** Opens the login screen as the splash screen does. */
    private LoginActivity open() {
        // setup runs the screen through create, start and resume, where the stored-token test
        // expects the login to begin.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void defaultAccount() {
        // Runs after each test, so the next one starts with no account chosen.
        System.clearProperty("facebook.account");
    }

    @Test
    public void facebookLoginSignsInLoadsMeAndOpensTheCardDeck() {
        // The account the button click signs in as.
        System.setProperty("facebook.account", "lucas");
        LoginActivity login = open();
        login.findViewById(R.id.fblogin).performClick();

        Intent next = Screens.nextActivity(login);
        assertEquals(CardDeckActivity.class.getName(), next.getComponent().getClassName());
        MivenixDataStore store = MivenixDataStore.getInstance();
        assertEquals("Lucas", store.getMe().getFirstName());
        // A non-empty Skylink key shows the login also loaded that key.
        assertTrue(store.getSkylink().getKey().length() > 0);
    }

    @Test
    public void aStoredTokenLogsInOnResume() {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-daan"));
        LoginActivity login = open();

        // No click here: the token set above is enough for the screen to move on.
        Intent next = Screens.nextActivity(login);
        assertEquals(CardDeckActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Daan", MivenixDataStore.getInstance().getMe().getFirstName());
    }

    @Test
    public void aRefusedLoginShowsTheLoginError() {
        // An empty account name makes the login fail.
        System.setProperty("facebook.account", "");
        // Remembers the latest dialog, so the error can be told apart from any dialog shown
        // before.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity login = open();
        login.findViewById(R.id.fblogin).performClick();

        // Waits for a dialog other than the one remembered.
        Dialog error = Screens.nextDialog(before);
        TextView title = (TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(login.getString(R.string.loginerror), title.getText().toString());
    }

    @Test
    public void withoutANetworkTheLoginScreenClosesBehindTheFatalDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means the screen sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-daan"));
        LoginActivity login = open();

        Dialog error = ShadowDialog.getLatestDialog();
        TextView title = (TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(login.getString(R.string.netprob), title.getText().toString());
        // No activity was started, so the login did not go ahead.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        ((android.support.v7.app.AlertDialog) error).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the click's effect on the screen has taken
        // place before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }
}
