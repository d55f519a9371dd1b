package stub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.*;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend server: HTTPS REST (Backend, Cheers) and socket.io on one address,
 * plus the cdn/media hosts the models name, the signed-upload host, and the push channel that the
 * OneSignal stand-in (com.onesignal.PushChannel) long-polls. One netty-socketio server listens on
 * port mivenix.port (default 443) with the key store stubs/stub.jks (or stub.keystore); requests that
 * are not socket.io go to the handler added to its pipeline, routed by the Host header.
 * Start in-process with start(); from a shell with main() (see the README). start() also starts the
 * video room and signalling server (SkylinkServer), whose key and secret secrets/skylink gives.
 */
public final class ApiServer {
	static final String UPLOAD_HOST = "upload.storage.example";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static ApiServer running;

	/** Hook for other stand-ins served on the same port: host name to request handler. */
	public static final Map<String, Function<FullHttpRequest, FullHttpResponse>> HOSTS = new ConcurrentHashMap<>();

	final Backend backend = new Backend(this);
	private final SocketIOServer io;
	private final Map<String, Set<SocketIOClient>> sockets = new ConcurrentHashMap<>();
	private final Map<String, Deque<JSONObject>> pushes = new HashMap<>();
	private final Map<String, ChannelHandlerContext> polls = new HashMap<>();

	public static synchronized void start() {
		if (running == null) running = new ApiServer();
		SkylinkServer.start();
	}

	public static synchronized void stop() {
		if (running != null) running.io.stop();
		running = null;
	}

	/** The socket.io server, for other stand-ins that add their own events or namespaces. */
	public static synchronized SocketIOServer io() {
		return running == null ? null : running.io;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stub API server listening on port " + running.io.getConfiguration().getPort());
		Thread.currentThread().join();
	}

	private ApiServer() {
		System.setProperty("java.awt.headless", "true");
		Configuration c = new Configuration();
		c.setPort(Integer.getInteger("mivenix.port", 443));
		try {
			c.setKeyStore(new ByteArrayInputStream(Files.readAllBytes(Paths.get(System.getProperty("stub.keystore", "stubs/stub.jks")))));
		} catch (java.io.IOException e) { throw new IllegalStateException(e); }
		c.setKeyStorePassword("mivenix");
		c.setSSLProtocol("TLS");
		c.setAllowCustomRequests(true);
		// Long-polling only: with a websocket upgrade offered, the app's socket.io client would build
		// an OkHttp websocket client, which the okhttp on its class path (3.4.1) lacks.
		c.setTransports(Transport.POLLING);
		c.setHttpCompression(false);
		c.setMaxHttpContentLength(256 << 20);
		SocketConfig sc = new SocketConfig();
		sc.setReuseAddress(true);
		c.setSocketConfig(sc);
		io = new SocketIOServer(c);
		io.setPipelineFactory(new SocketIOChannelInitializer() {
			@Override
			protected void addSocketioHandlers(ChannelPipeline p) {
				super.addSocketioHandlers(p);
				p.addBefore(WRONG_URL_HANDLER, "stubHttp", new Http());
			}
		});
		io.addEventListener("authenticate", Map.class, (client, data, ack) -> {
			String uid = backend.verify(String.valueOf(data.get("token")));
			if (uid != null && client.get("uid") == null) {
				client.set("uid", uid);
				Set<SocketIOClient> set = sockets.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
				set.add(client);
				if (set.size() == 1) emit(backend.partners(uid), "match_online", Backend.o("userId", uid));
			}
			if (ack.isAckRequested()) ack.sendAckData(Map.of("authenticated", uid != null));
		});
		for (String event : new String[] { "match_typing", "match_stopped_typing" })
			io.addEventListener(event, Map.class, (client, data, ack) -> {
				String uid = client.get("uid"), matchId = String.valueOf(data.get("matchId")), to = uid == null ? null : backend.partner(matchId, uid);
				if (to != null) emit(List.of(to), event, Backend.o("userId", uid, "matchId", matchId));
			});
		io.addDisconnectListener(client -> {
			String uid = client.get("uid");
			Set<SocketIOClient> set = uid == null ? null : sockets.get(uid);
			if (set != null && set.remove(client) && set.isEmpty()) {
				sockets.remove(uid);
				emit(backend.partners(uid), "match_offline", Backend.o("userId", uid));
			}
		});
		io.start();
	}

	boolean isOnline(String uid) {
		return uid != null && sockets.containsKey(uid);
	}

	/** Sends a socket.io event to every authenticated socket of these users. */
	void emit(Collection<String> uids, String event, JSONObject data) {
		try {
			Map<?, ?> map = JSON.readValue(data.toString(), Map.class);
			for (String uid : uids) for (SocketIOClient c : sockets.getOrDefault(uid, Set.of())) c.sendEvent(event, map);
		} catch (java.io.IOException e) { throw new IllegalStateException(e); }
	}

	/** Hands a push to the player's waiting poll, or queues it until the next poll. */
	synchronized void push(String player, JSONObject push) {
		ChannelHandlerContext ctx = polls.remove(player);
		if (ctx != null && ctx.channel().isActive()) respond(ctx, true, 200, "application/json", bytes(push));
		else pushes.computeIfAbsent(player, k -> new ArrayDeque<>()).add(push);
	}

	/** GET /onesignal/players/{id}/next: the next push (200), or 204 after 25 s without one. */
	private synchronized void poll(ChannelHandlerContext ctx, String player) {
		JSONObject push = pushes.getOrDefault(player, new ArrayDeque<>()).poll();
		if (push != null) {
			respond(ctx, true, 200, "application/json", bytes(push));
			return;
		}
		ChannelHandlerContext old = polls.put(player, ctx);
		if (old != null) respond(old, true, 204, "application/json", new byte[0]);
		ctx.executor().schedule(() -> {
			synchronized (this) {
				if (polls.remove(player, ctx)) respond(ctx, true, 204, "application/json", new byte[0]);
			}
		}, 25, TimeUnit.SECONDS);
	}

	private static byte[] bytes(Object json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void respond(ChannelHandlerContext ctx, boolean keepAlive, int status, String type, byte[] body) {
		FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(body));
		r.headers().set(HttpHeaderNames.CONTENT_TYPE, type).setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
		if (keepAlive) ctx.writeAndFlush(r);
		else ctx.writeAndFlush(r).addListener(ChannelFutureListener.CLOSE);
	}

	/** Every request that is not socket.io's. */
	private final class Http extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
			boolean keep = HttpUtil.isKeepAlive(req);
			String host = req.headers().get(HttpHeaderNames.HOST, "").replaceFirst(":\\d+$", "");
			QueryStringDecoder uri = new QueryStringDecoder(req.uri());
			String path = uri.path().replaceAll("^/+|/+$", ""), method = req.method().name();
			if (method.equals("POST") && req.headers().contains("X-HTTP-Method-Override")) method = req.headers().get("X-HTTP-Method-Override");
			try {
				if (HOSTS.containsKey(host)) {
					ctx.writeAndFlush(HOSTS.get(host).apply(req));
				} else if (host.startsWith("cdn.")) {
					Object[] m = backend.media(path);
					if (m == null) throw new Backend.HttpError(404, "No such media " + path);
					respond(ctx, keep, 200, (String) m[1], (byte[]) m[0]);
				} else if (host.equals(UPLOAD_HOST) && method.equals("PUT")) {
					backend.upload(path, ByteBufUtil.getBytes(req.content()));
					respond(ctx, keep, 200, "application/json", bytes(Backend.o("uuid", path)));
				} else if (method.equals("GET") && path.matches("onesignal/players/[^/]+/next")) {
					poll(ctx, path.split("/")[2]);
				} else {
					Map<String, String> q = new HashMap<>();
					uri.parameters().forEach((k, v) -> q.put(k, v.get(0)));
					String body = req.content().toString(StandardCharsets.UTF_8).trim();
					if (req.headers().get(HttpHeaderNames.CONTENT_TYPE, "").startsWith("application/x-www-form-urlencoded"))
						new QueryStringDecoder("?" + body).parameters().forEach((k, v) -> q.put(k, v.get(0)));
					String auth = req.headers().get(HttpHeaderNames.AUTHORIZATION, "");
					Object json = backend.call(method, path, q, body.startsWith("{") ? new JSONObject(body) : new JSONObject(),
							auth.startsWith("Bearer ") ? auth.substring(7) : null);
					respond(ctx, keep, 200, "application/json", bytes(json));
				}
			} catch (Backend.HttpError e) {
				respond(ctx, keep, e.status, "application/json", bytes(Backend.o("statusCode", e.status, "message", e.getMessage())));
			} catch (Exception e) {
				e.printStackTrace();
				respond(ctx, keep, 500, "application/json", bytes(Backend.o("statusCode", 500, "message", String.valueOf(e))));
			}
		}
	}
}
