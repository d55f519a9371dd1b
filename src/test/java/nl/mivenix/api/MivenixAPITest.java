/*
 * Runs MivenixAPI against the stub API server, which is started once for the class. One test makes
 * login hand out an already expired token and expects the next call to succeed anyway. The other
 * expects a refused login to raise MivenixException carrying the server's HTTP status.
 */
package nl.mivenix.api;

import nl.mivenix.model.Me;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MivenixAPITest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void anExpiredJwtIsRefreshedAndTheCallRepeated() throws Exception {
        MivenixAPI api = new MivenixAPI();
        // A negative ttl makes the stub issue a JWT that has already expired. The property is
        // cleared in finally so later logins in the same JVM get normal tokens.
        System.setProperty("stub.jwt.ttl", "-1");
        try {
            api.authFacebook("fb-sophie");
        } finally {
            System.clearProperty("stub.jwt.ttl");
        }
        // This call meets the expired token and must refresh it and repeat the request without
        // failing.
        Me me = api.me();
        assertEquals("Sophie", me.getFirstName());
    }

    @Test
    public void aRefusedLoginCarriesTheServersStatus() {
        try {
            new MivenixAPI().authFacebook("not-a-facebook-token");
            fail("the server refuses that token");
        } catch (MivenixException e) {
            assertEquals(400, e.getErrorCode());
            assertTrue(e.getMessage().startsWith("Status: 400"));
        }
    }
}
