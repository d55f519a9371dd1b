package nl.mivenix.activities;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Predicate;

import com.appyvet.rangebar.RangeBar;

import nl.mivenix.R;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Me;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsActivityTest {

    @BeforeClass
    public static void startServer() {
        Screens.startServer();
    }

    private static ActivityController<ProfileSettingsActivity> settings() {
        ActivityController<ProfileSettingsActivity> c = Robolectric.buildActivity(ProfileSettingsActivity.class).setup();
        Screens.waitFor("the settings", () -> c.get().findViewById(R.id.ageIndicator).isEnabled());
        return c;
    }

    private static String text(ProfileSettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the server holds what the condition wants of Me. */
    private static void server(String user, String what, Predicate<Me> condition) throws MivenixException {
        MivenixAPI api = new MivenixAPI();
        api.authFacebook("fb-" + user);
        Screens.waitFor(what, () -> {
            try { return condition.test(api.me()); } catch (MivenixException e) { return false; }
        });
    }

    @Test
    public void genderAgeAndDistanceAreSavedWhenLeaving() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("setranges");
        ActivityController<ProfileSettingsActivity> c = settings();
        ProfileSettingsActivity s = c.get();
        ((Spinner) s.findViewById(R.id.interestedInGender)).setSelection(1);
        ((RangeBar) s.findViewById(R.id.ageIndicator)).setRangePinsByIndices(2, 20);
        ((RangeBar) s.findViewById(R.id.distanceIndicator)).setRangePinsByIndices(0, 49);
        Screens.waitFor("the spinner", () -> "m".equals(store.getMe().getGenderInterestedIn()));
        assertEquals("20 - 38", text(s, R.id.ageValue));
        assertEquals("50km", text(s, R.id.distanceValue));
        c.pause().stop();
        server("setranges", "the ranges saved", me -> "m".equals(me.getGenderInterestedIn()) && me.getMinAgeInterestedIn() == 20
                && me.getMaxAgeInterestedIn() == 38 && me.getMaxDistanceInterestedIn() == 50);
    }

    @Test
    public void rangesOutsideTheBarsAreClampedAndTheTopAgeIsSentAsNoLimit() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("setclamp");
        store.getMe().setMinAgeInterestedIn(16);
        store.getMe().setMaxDistanceInterestedIn(0);
        store.doUpdateMe(store.getMe()); // a new user's upper age is 99: no limit
        ActivityController<ProfileSettingsActivity> c = settings();
        assertEquals("18 - 68+", text(c.get(), R.id.ageValue));
        assertEquals("1km", text(c.get(), R.id.distanceValue));
        c.pause().stop();
        server("setclamp", "the clamped ranges", me -> me.getMinAgeInterestedIn() == 18 && me.getMaxAgeInterestedIn() == 99
                && me.getMaxDistanceInterestedIn() == 1);
    }

    @Test
    public void notificationSwitchesAreSavedToTheServer() throws Exception {
        ProfileActivityTest.login("setnotify");
        ProfileSettingsActivity s = settings().get();
        SwitchCompat matches = s.findViewById(R.id.toggleNewMatches), messages = s.findViewById(R.id.toggleNewNotifications);
        assertTrue(matches.isChecked() && messages.isChecked());
        matches.performClick();
        server("setnotify", "matches off", me -> !me.getAllowMatchNotification() && me.getAllowMessageNotification());
        messages.performClick();
        server("setnotify", "messages off", me -> !me.getAllowMatchNotification() && !me.getAllowMessageNotification());
    }

    @Test
    public void helpAndAboutOpen() throws Exception {
        ProfileActivityTest.login("setlinks");
        ProfileSettingsActivity s = settings().get();
        s.findViewById(R.id.helpSupport).performClick();
        Intent help = Screens.nextActivity(s);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://helpdesk.example/support", help.getDataString());
        s.findViewById(R.id.aboutApp).performClick();
        assertEquals(AboutActivity.class.getName(), Screens.nextActivity(s).getComponent().getClassName());
    }

    @Test
    public void logOutGoesBackToLogin() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("setlogout");
        ProfileSettingsActivity s = settings().get();
        s.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.nextActivity(s).getComponent().getClassName());
        Screens.waitFor("the session closed", s::isFinishing);
        assertFalse(store.isLoggedIn());
    }

    @Test
    public void deleteAccountConfirmsDeletesAndGoesBackToLogin() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("setdelete");
        String id = store.getMe().getId();
        ProfileSettingsActivity s = settings().get();
        s.findViewById(R.id.deleteAccount).performClick();
        Intent next = Screens.nextActivity(s);
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, next).setup().get();
        delete.findViewById(R.id.acceptButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = Screens.nextActivity(delete);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(store.isLoggedIn());
        MivenixAPI other = new MivenixAPI();
        other.authFacebook("fb-anna");
        try {
            other.user(id);
            fail("the account is still there");
        } catch (MivenixException expected) {
        }
    }
}
