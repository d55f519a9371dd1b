/*
 * Walks the app from its launcher screen onward under Robolectric, against the stub API server,
 * printing the visible text of each screen that comes up. The current screen's started intent is
 * turned into the next activity, which is printed and, if it is the login screen, gets a tap on
 * its Facebook button. The run ends after about 600 rounds with no new screen.
 */
package nl.mivenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.mivenix.activities.LoginActivity;
import nl.mivenix.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import stub.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric plays the host, against the stub server. It launches
 * the launcher activity and prints what each screen that comes up shows, screen after screen; on
 * the login screen it taps the Facebook button as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        print(screen);
        // Each round advances the main looper by 100 ms of virtual time. Resetting i when a screen
        // comes up makes the limit count rounds since the last new screen, about 60 s of looper
        // time.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // From here on only the newest screen's started activities are checked. The class
                // comes from the intent's component, and the intent itself is passed on so the new
                // screen receives it.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                print(screen);
                i = 0;
                if (screen instanceof LoginActivity) {
                    screen.findViewById(R.id.fblogin).performClick();
                }
            }
            // The real sleep gives the background request threads time to reach the stub server
            // between rounds.
            Thread.sleep(10);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
