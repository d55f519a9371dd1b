package nl.mivenix.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MivenixConnectionTest {

    /** Counts the RetryExceptions a request gives before it fails for good. */
    private static int retriesUntilFailure(URL url) {
        int retries = 0;
        while (retries < 10) {
            try {
                MivenixConnection.post(url, new HashMap<String, String>(), null);
                fail("nothing listens there");
            } catch (RetryException e) {
                retries++;
            } catch (MivenixException | RefreshTokenException e) {
                return retries;
            }
        }
        return retries;
    }

    @Test
    public void anUnreachableServerIsRetriedThreeTimesAndEachFailureStartsAFreshBudget() throws Exception {
        URL closed = new URL("https://localhost:1/auth/facebook");
        assertEquals(3, retriesUntilFailure(closed));
        assertEquals(3, retriesUntilFailure(closed));
    }
}
