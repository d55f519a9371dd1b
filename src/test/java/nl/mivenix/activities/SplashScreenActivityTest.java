/*
 * Checks that the splash screen moves to the login screen about two seconds after it opens and
 * that the login screen then shows its Facebook button. The main looper's clock is advanced by
 * hand, so the timing is tested without waiting.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends ScreenTest {

    @Test
    public void splashLeadsToTheLoginScreenAfterTwoSeconds() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // At 1.9 seconds nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // At 2.1 seconds in all, the delay has passed and the login screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The login screen is built from the started intent, to check that it opens with its
        // Facebook button shown.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.fblogin).getVisibility());
    }
}
