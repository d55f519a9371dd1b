package nl.mivenix;

import org.junit.After;
import org.junit.BeforeClass;

import stub.ApiServer;

/**
 * Base of the tests that run the app against the stub server: the server starts once, and each
 * test ends as a user leaving the app would (see Screens.leave).
 */
public abstract class ScreenTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @After
    public void leave() {
        Screens.leave();
    }
}
