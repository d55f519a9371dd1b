// Stand-in for the Skylink room server and signalling server (small working replacement, state in
// memory): room parameters over HTTPS for a connection string signed with the app's secret, and a
// socket.io relay of the signalling messages between the peers of a room.
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code GET https://skylink.example:8443/room/<key>/<room>/<start>/<hours>?cred=<cred>}: with cred
 * the Base64 HMAC-SHA256, keyed with the secret, of {@code "<key>/<room>/<start>/<hours>"}, and the
 * time now within start (UTC, yyyy-MM-dd'T'HH:mm:ss'Z') and start + hours, the answer is
 * {@code {"success":true,"rid":..,"token":..,"signalingUrl":..,"iceServers":[..]}}; else status 403
 * and {@code {"success":false,"info":..}}.
 * <p>
 * Signalling (socket.io at signalingUrl, event "message", a JSON string): "joinRoom" with the token
 * (good once) puts the client in the room and answers "inRoom" with its "sid"; every other message
 * goes, with "mid" set to the sender's sid, to its "target" in the same room or else to the rest of
 * the room. A client that disconnects is announced to the room with "bye".
 */
public final class SkylinkServer {

    public static final String HOST = "skylink.example";
    public static final int ROOM_PORT = 8443;
    public static final int SIGNALING_PORT = 8444;
    /** The app key and secret for secrets/skylink. The secret is new for each JVM. */
    public static final String APP_KEY = "mivenix";
    public static final String SECRET = secret();

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<UUID, String> rooms = new ConcurrentHashMap<>();
    private static SocketIOServer signaling;

    private SkylinkServer() {
    }

    /** Starts both servers; further calls do nothing. */
    public static synchronized void start() {
        if (signaling != null) return;
        String keyStore = System.getProperty("javax.net.ssl.trustStore", "stubs/stub.jks");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "mivenix");
        try {
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStore)) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            // Under Robolectric the JDK's TLS, set up later (once Conscrypt is the first provider),
            // fails; an engine made now sets it up while it still can.
            ssl.createSSLEngine();
            HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ROOM_PORT), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http.createContext("/room/", SkylinkServer::room);
            http.start();

            Configuration config = new Configuration();
            config.setHostname(InetAddress.getLoopbackAddress().getHostAddress());
            config.setPort(SIGNALING_PORT);
            config.setKeyStore(new FileInputStream(keyStore));
            config.setKeyStorePassword(password);
            config.setSSLProtocol("TLS");
            config.getSocketConfig().setReuseAddress(true);
            SocketIOServer server = new SocketIOServer(config);
            server.addEventListener("message", String.class, (client, data, ack) -> relay(server, client, data));
            server.addDisconnectListener(client -> leave(server, client));
            server.start();
            signaling = server;
        } catch (Exception e) {
            throw new IllegalStateException("Skylink stub server did not start", e);
        }
    }

    private static String secret() {
        String secret = System.getProperty("skylink.stub.secret");
        if (secret == null) {
            secret = UUID.randomUUID().toString();
            System.setProperty("skylink.stub.secret", secret);
        }
        return secret;
    }

    static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void room(HttpExchange exchange) throws IOException {
        int status = 403;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getRawPath().substring("/room/".length());
            String query = exchange.getRequestURI().getRawQuery();
            String cred = query != null && query.startsWith("cred=")
                    ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
            String[] parts = path.split("/");
            String info = null;
            if (parts.length != 4 || !parts[0].equals(APP_KEY)) {
                info = "Unknown app key or room.";
            } else if (!MessageDigest.isEqual(sign(path).getBytes(StandardCharsets.UTF_8),
                    cred.getBytes(StandardCharsets.UTF_8))) {
                info = "Invalid credentials.";
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                long start = format.parse(parts[2]).getTime();
                long now = new Date().getTime();
                // A minute of leeway for the clocks.
                if (now < start - 60_000 || now > start + Long.parseLong(parts[3]) * 3_600_000) {
                    info = "The room is not open at this time.";
                }
            }
            if (info == null) {
                String rid = parts[0] + "/" + parts[1];
                String token = UUID.randomUUID().toString();
                tokens.put(token, rid);
                answer.put("success", true).put("rid", rid).put("token", token)
                        .put("signalingUrl", "https://" + HOST + ":" + SIGNALING_PORT)
                        .put("iceServers", new JSONArray().put(new JSONObject().put("url", "stun:" + HOST + ":3478")));
                status = 200;
            } else {
                answer.put("success", false).put("info", info);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void relay(SocketIOServer server, SocketIOClient client, String data) throws JSONException {
        JSONObject message = new JSONObject(data);
        UUID sid = client.getSessionId();
        if (message.optString("type").equals("joinRoom")) {
            String rid = tokens.remove(message.optString("token"));
            if (rid == null) {
                client.disconnect();
                return;
            }
            rooms.put(sid, rid);
            client.joinRoom(rid);
            client.sendEvent("message", new JSONObject().put("type", "inRoom").put("sid", sid.toString())
                    .put("rid", rid).toString());
            return;
        }
        String rid = rooms.get(sid);
        if (rid == null) return;
        message.put("mid", sid.toString()).put("rid", rid);
        if (message.isNull("target")) {
            server.getRoomOperations(rid).sendEvent("message", client, message.toString());
            return;
        }
        try {
            UUID target = UUID.fromString(message.getString("target"));
            SocketIOClient to = server.getClient(target);
            if (to != null && rid.equals(rooms.get(target))) {
                to.sendEvent("message", message.toString());
            }
        } catch (IllegalArgumentException e) {
            // No such peer.
        }
    }

    private static void leave(SocketIOServer server, SocketIOClient client) {
        String rid = rooms.remove(client.getSessionId());
        if (rid == null) return;
        try {
            server.getRoomOperations(rid).sendEvent("message", client, new JSONObject().put("type", "bye")
                    .put("mid", client.getSessionId().toString()).put("rid", rid).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
