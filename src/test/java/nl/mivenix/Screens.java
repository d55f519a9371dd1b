package nl.mivenix;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.facebook.AccessToken;

import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;

import org.robolectric.shadows.ShadowDialog;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's requests run on background threads against the in-process stub server,
 * so a test runs the main looper until what it waits for has happened.
 */
public final class Screens {
    private Screens() {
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

    /** Holds back the app's tasks, which run one at a time, until the returned latch counts down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Waits until the app's background tasks have finished and their results have reached the screens. */
    public static void awaitTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A task that a worker has just taken from the queue counts nowhere for a moment, so the
        // pool has to look idle twice in a row, with no task counted in between.
        long[] seen = {-1};
        waitFor("the tasks", () -> {
            long before = seen[0];
            seen[0] = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle() ? tasks.getTaskCount() : -1;
            return seen[0] >= 0 && seen[0] == before;
        });
    }

    /**
     * Ends a test as a user leaving the app would, so that nothing it started runs on into the next
     * test: the open screens finish and pause (their polling and socket listeners stop, and a poll
     * already under way sees them finishing), what they started finishes, they close and their
     * windows go, and the user signs out as the app's logout does.
     */
    public static void leave() {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        EnumSet<Stage> open = EnumSet.of(Stage.CREATED, Stage.STARTED, Stage.RESUMED, Stage.PAUSED, Stage.STOPPED, Stage.RESTARTED);
        for (Stage stage : open) {
            for (Activity screen : monitor.getActivitiesInStage(stage)) {
                screen.finish();
            }
        }
        for (Activity screen : monitor.getActivitiesInStage(Stage.RESUMED)) {
            host.callActivityOnPause(screen);
        }
        awaitTasks();
        open.remove(Stage.RESUMED);
        for (Stage stage : open) {
            for (Activity screen : monitor.getActivitiesInStage(stage)) {
                host.callActivityOnDestroy(screen);
                // The system takes a destroyed screen's window away, so it is laid out no more.
                View window = screen.getWindow().peekDecorView();
                if (window != null && window.isAttachedToWindow()) {
                    screen.getWindowManager().removeViewImmediate(window);
                }
            }
        }
        awaitTasks();
        MivenixDataStore store = MivenixDataStore.getInstance();
        if (store.isLoggedIn()) {
            try {
                store.doLogout();
            } catch (MivenixException e) {
                throw new AssertionError(e);
            }
            store.wipe();
        }
        AccessToken.setCurrentAccessToken(null);
    }
}
