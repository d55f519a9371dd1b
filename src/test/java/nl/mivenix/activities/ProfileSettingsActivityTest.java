/*
 * Checks the settings screen against the test server: the interest ranges and gender, the
 * notification switches, help and about links, logging out and deleting the account. Each test
 * logs in a fresh user, opens the screen through settings(), acts on its views, and then polls the
 * server with server(), which signs in separately as the same user. Values are checked on the
 * server rather than only on screen, since the screen saves in the background or only when left.
 */
package nl.mivenix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;

import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.*;
import nl.mivenix.model.Me;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static nl.mivenix.activities.ProfileActivityTest.login;
import static nl.mivenix.activities.ProfileActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsActivityTest extends ScreenTest {

    private static ActivityController<ProfileSettingsActivity> settings() {
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class).setup();
        // The age bar is enabled only once the screen has loaded the user, so tests start from
        // loaded values.
        Screens.waitFor("the settings", () -> c.get().findViewById(R.id.ageIndicator).isEnabled());
        return c;
    }

    /** Waits until the server holds the user's Me that the condition wants. */
    static void server(String user, Predicate<Me> condition) throws MivenixException {
        MivenixAPI api = new MivenixAPI();
        // A separate client signs in as the same user, so the check reads what the server stored
        // and not the app's own copy.
        api.authFacebook("fb-" + user);
        Screens.waitFor("the server", () -> {
            // A failing request counts as not yet, so polling goes on until the condition holds or
            // waitFor gives up.
            try { return condition.test(api.me()); } catch (MivenixException e) { return false; }
        });
    }

    @Test
    public void genderAgeAndDistanceAreSavedWhenLeaving() throws Exception {
        MivenixDataStore store = login("setranges");
        ActivityController<ProfileSettingsActivity> c = settings();
        ProfileSettingsActivity s = c.get();
        ((Spinner) s.findViewById(R.id.interestedInGender)).setSelection(1);
        ((RangeBar) s.findViewById(R.id.ageIndicator)).setRangePinsByIndices(2, 20);
        ((RangeBar) s.findViewById(R.id.distanceIndicator)).setRangePinsByIndices(0, 49);
        Screens.waitFor("the spinner", () -> "m".equals(store.getMe().getGenderInterestedIn()));
        assertEquals("20 - 38", text(s, R.id.ageValue));
        assertEquals("50km", text(s, R.id.distanceValue));
        // Leaving the screen is what saves the ranges.
        c.pause().stop();
        server("setranges", me -> "m".equals(me.getGenderInterestedIn()) && me.getMinAgeInterestedIn() == 20
                && me.getMaxAgeInterestedIn() == 38 && me.getMaxDistanceInterestedIn() == 50);
    }

    @Test
    public void rangesOutsideTheBarsAreClampedAndTheTopAgeIsSentAsNoLimit() throws Exception {
        MivenixDataStore store = login("setclamp");
        // Both stored values lie below the bars: an age of 16 under the lowest 18 and a distance
        // of 0 under the lowest 1 km.
        store.getMe().setMinAgeInterestedIn(16);
        store.getMe().setMaxDistanceInterestedIn(0);
        store.doUpdateMe(store.getMe()); // a new user's upper age is 99: no limit
        ActivityController<ProfileSettingsActivity> c = settings();
        // The age is raised to 18, and the upper age of 99 shows as the top pin, 68+.
        assertEquals("18 - 68+", text(c.get(), R.id.ageValue));
        assertEquals("1km", text(c.get(), R.id.distanceValue));
        c.pause().stop();
        // The clamped values are saved, and the top pin is sent as 99 for no upper limit.
        server("setclamp", me -> me.getMinAgeInterestedIn() == 18 && me.getMaxAgeInterestedIn() == 99 && me.getMaxDistanceInterestedIn() == 1);
    }

    @Test
    public void notificationSwitchesAreSavedToTheServer() throws Exception {
        login("setnotify");
        ProfileSettingsActivity s = settings().get();
        SwitchCompat matches = s.findViewById(R.id.toggleNewMatches), messages = s.findViewById(R.id.toggleNewNotifications);
        // Each switch saves on its own click, so the server is checked after each one.
        matches.performClick();
        server("setnotify", me -> !me.getAllowMatchNotification() && me.getAllowMessageNotification());
        messages.performClick();
        server("setnotify", me -> !me.getAllowMatchNotification() && !me.getAllowMessageNotification());
    }

    @Test
    public void helpAndAboutOpen() throws Exception {
        login("setlinks");
        ProfileSettingsActivity s = settings().get();
        s.findViewById(R.id.helpSupport).performClick();
        // Help opens the support page as a URL view intent.
        assertEquals("https://helpdesk.example/support", Screens.nextActivity(s).getDataString());
        s.findViewById(R.id.aboutApp).performClick();
        assertEquals(AboutActivity.class.getName(), Screens.nextActivity(s).getComponent().getClassName());
    }

    @Test
    public void logOutGoesBackToLogin() throws Exception {
        MivenixDataStore store = login("setlogout");
        ProfileSettingsActivity s = settings().get();
        s.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.nextActivity(s).getComponent().getClassName());
        // The screen finishes once the session is closed, which runs in the background.
        Screens.waitFor("the session closed", s::isFinishing);
        assertFalse(store.isLoggedIn());
    }

    @Test
    public void deleteAccountConfirmsDeletesAndGoesBackToLogin() throws Exception {
        MivenixDataStore store = login("setdelete");
        String id = store.getMe().getId();
        ProfileSettingsActivity s = settings().get();
        s.findViewById(R.id.deleteAccount).performClick();
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, Screens.nextActivity(s)).setup().get();
        delete.findViewById(R.id.acceptButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = Screens.nextActivity(delete);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen clears the task, so no screen of the deleted user stays behind it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(store.isLoggedIn());
        MivenixAPI other = new MivenixAPI();
        other.authFacebook("fb-anna");
        // Another user is expected to be refused when asking for the deleted user's id.
        assertThrows(MivenixException.class, () -> other.user(id));
    }

    @Test
    public void aFailedDeletionShowsAnErrorAndStays() throws Exception {
        MivenixDataStore store = login("setdeletefail");
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        // The screen's own loading finishes first, so only the deletion meets the failing host.
        Screens.awaitTasks();
        try (AutoCloseable down = ProfileActivityTest.failing(Mivenix.MIVENIX_HOST, new CountDownLatch(0))) {
            delete.findViewById(R.id.acceptButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.awaitTasks();
        }
        // A failed deletion starts no screen.
        assertNull(shadowOf(delete).getNextStartedActivity());
        assertEquals(delete.getString(R.string.errorDetail), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The session is kept when the deletion fails.
        assertTrue(store.isLoggedIn());
    }
}
