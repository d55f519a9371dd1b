package nl.mivenix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stub.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's requests run on background threads against the in-process stub server,
 * so a test runs the main looper until what it waits for has happened.
 */
public final class Screens {
    private Screens() {
    }

    public static void startServer() {
        ApiServer.start();
    }

    /** Runs the main looper until the condition holds, for 60 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("waited in vain for " + what);
    }

    /** The next activity that the screen starts. */
    public static Intent nextActivity(Activity screen) {
        Intent[] next = new Intent[1];
        waitFor("a screen after " + screen.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next dialog shown after the given one. */
    public static Dialog nextDialog(Dialog before) {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }
}
