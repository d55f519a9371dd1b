/*
 * Tests the static get, put, post and upload of MivenixConnection. Retries are counted against a
 * local port nothing listens on. Other answers come from a host the stub server serves through a
 * handler put in ApiServer.HOSTS. Each answer() call installs a handler that copies the last
 * request's headers into an array the test reads afterwards. The @After hook removes the handler
 * so no later test meets it.
 */
package nl.mivenix.api;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import nl.mivenix.model.SignedURL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MivenixConnectionTest {

    /** Counts the RetryExceptions a request gives before it fails for good. */
    private static int retriesUntilFailure(URL url) {
        int retries = 0;
        // The cap of 10 ends the loop if post kept throwing RetryException; the tests expect 3, so
        // hitting the cap fails their assertion.
        while (retries < 10) {
            try {
                // Every call is a single attempt, so post has to carry the attempt count between
                // separate calls. It throws RetryException while the budget lasts and a
                // MivenixException or RefreshTokenException once it is spent.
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
        // Port 1 on localhost is used as an address where no connection can be made.
        URL closed = new URL("https://localhost:1/auth/facebook");
        assertEquals(3, retriesUntilFailure(closed));
        // A second run must again give 3, not 0, which shows that the final failure reset the
        // count.
        assertEquals(3, retriesUntilFailure(closed));
    }

    private static final String HOST = "upload.storage.example";

    /** The stub server answers every request to HOST with this status and body; returns the request's headers. */
    private static String[] answer(int status, String body) {
        ApiServer.start();
        // A one-element array lets the handler lambda hand the headers back, since a lambda can
        // only capture effectively final locals.
        String[] headers = new String[1];
        ApiServer.HOSTS.put(HOST, req -> {
            headers[0] = req.headers().toString();
            DefaultFullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
                    Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
            // Content-Length is set from the body's byte count, for example 2 for "{}", so the
            // client can read a complete answer.
            r.headers().setInt("Content-Length", r.content().readableBytes());
            return r;
        });
        return headers;
    }

    @After
    public void release() {
        ApiServer.HOSTS.remove(HOST);
    }

    @Test
    public void anUploadDoesNotStoreTheBearerWithTheObject() throws Exception {
        String[] headers = answer(200, "{}");
        File video = File.createTempFile("promo", ".mp4");
        Files.write(video.toPath(), new byte[] { 1, 2, 3 });
        SignedURL signed = new SignedURL(new JSONObject().put("url", "https://" + HOST + "/v1").put("uuid", "v1"), "video/mp4");
        // The bearer passed to upload must not show up in any header the storage host receives.
        // headers[0] doubles as the assertion message, so a failure prints what was sent.
        MivenixConnection.upload(signed, video.getPath(), "secret-bearer");
        assertFalse(headers[0], headers[0].contains("secret-bearer"));
    }

    @Test
    public void anErrorAnswerFailsWithItsStatusAndIsNotRetried() throws Exception {
        URL url = new URL("https://" + HOST + "/me");
        answer(404, "");
        try {
            // The 404 must come straight out as MivenixException; a RetryException here would
            // escape the catch and fail the test.
            MivenixConnection.get(url, "b");
            fail("404");
        } catch (MivenixException e) {
            assertEquals(404, e.getErrorCode());
        }
        // Calling answer again replaces the 404 handler under the same host key.
        answer(400, "{\"message\":\"bad\"}");
        HashMap<String, String> form = new HashMap<>();
        form.put("a", "b");
        try {
            MivenixConnection.put(url, form, "b");
            fail("400");
        } catch (MivenixException e) {
            assertEquals(400, e.getErrorCode());
            // The message reads "Status: " plus the code, then ", Detail:" plus the body, ending
            // with the platform line separator.
            assertEquals("Status: 400, Detail:{\"message\":\"bad\"}" + System.lineSeparator(), e.getMessage());
        }
    }
}
