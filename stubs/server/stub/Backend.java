/*
 * Answers REST requests that ApiServer forwards through call(), which splits the path, serves the
 * auth routes first, then requires a bearer JWT and dispatches to the me and matches handlers, a
 * few single routes, or Cheers. State lives in the user, match, token, upload and media maps: a
 * mutual like creates a Match, and message() appends to it, emits to both users' sockets and
 * queues pushes through ApiServer.push. An upload takes two steps: GET
 * v3/secrets/storage/signed_url records a pending uuid, and the PUT to that URL reaches upload(),
 * which stores the bytes for media() to serve. Deleting a user or match only sets its deleted
 * flag, so lookups check that flag.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, REST part (see ApiServer): users, likes, matches, messages,
 * uploads, venues and reservations, all held in memory. Every answer is computed from the seed data
 * (Seed) and from what earlier requests stored. Calls are serialised by this object's monitor.
 */
final class Backend {
	/**
	 * Page size shared by shuffle, a match's message pages and the recent-messages list.
	 */
	static final int PAGE = 20;

	/**
	 * Thrown from any route; ApiServer answers with this status and a JSON body of statusCode and
	 * message.
	 */
	static final class HttpError extends RuntimeException {
		final int status;
		HttpError(int status, String message) { super(message); this.status = status; }
	}

	/**
	 * judged maps a user id to true for a like and false for a pass, in the order judged; devices
	 * holds the OneSignal player ids that push() sends to.
	 */
	static final class User {
		String id, fb, firstName, fullName, email, gender, genderIn, dob, about = "", relationship = "", relationshipIn = "", video, instagram;
		int minAge = 18, maxAge = 99, maxDist = 100;
		boolean msgNotif = true, matchNotif = true, suspended, deleted, newUser = true;
		double[] loc;
		final List<String> images = new ArrayList<>();
		final Set<String> devices = new LinkedHashSet<>();
		final Map<String, Boolean> judged = new LinkedHashMap<>();
	}

	/**
	 * a is the user who liked first and b the user whose like completed the match. other() returns
	 * null for a non-member, which the lookups below use as their membership test.
	 */
	static final class Match {
		String id, a, b, createdBy;
		long created, updated;
		boolean deleted;
		final List<JSONObject> messages = new ArrayList<>();
		String other(String uid) { return uid.equals(a) ? b : uid.equals(b) ? a : null; }
	}

	final ApiServer server;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Match> matches = new LinkedHashMap<>();
	final Map<String, String> refreshTokens = new HashMap<>();
	final Map<String, Object[]> media = new HashMap<>();          // hash -> {bytes, content type}
	final Map<String, String[]> uploads = new HashMap<>();        // uuid -> {user id, content type, state}
	final Map<String, JSONObject> venues = new LinkedHashMap<>(), slots = new HashMap<>(), reservations = new HashMap<>();
	final List<JSONObject> reports = new ArrayList<>();
	/**
	 * A new random key for each Backend, so JWTs issued before a restart fail verify().
	 */
	private final byte[] jwtKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
	/**
	 * newId() pads this counter to 24 hex digits, so the first id is eighteen zeros followed by
	 * 5a0000. Seed.load takes the first ids.
	 */
	private long ids = 0x5a0000;

	Backend(ApiServer server) {
		this.server = server;
		// Runs after all field initialisers, so the maps the seed fills already exist.
		Seed.load(this);
	}

	String newId() { return String.format("%024x", ids++); }

	static JSONObject o(Object... kv) { return put(new JSONObject(), kv); }

	/** Puts key, value pairs into j (a null value removes the key) and returns j. */
	static JSONObject put(JSONObject j, Object... kv) {
		try {
			// kv must alternate String keys and values; an odd length or a non-String key throws,
			// and the error is rethrown as IllegalArgumentException.
			for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
			return j;
		} catch (Exception e) { throw new IllegalArgumentException(e); }
	}

	static JSONObject copy(JSONObject j) {
		try {
			// Serialises and parses again, so adding keys to the copy leaves the stored object
			// unchanged; recent() relies on this when it adds sentByInfo.
			return new JSONObject(j.toString());
		} catch (Exception e) { throw new IllegalArgumentException(e); }
	}

	/**
	 * ISO-8601 in UTC; 0 gives 1970-01-01T00:00:00Z.
	 */
	static String time(long ms) { return Instant.ofEpochMilli(ms).toString(); }

	// +--- tokens: HS256 JWTs carrying the user id and an expiry (stub.jwt.ttl seconds, default 3600)

	String jwt(String uid) {
		// exp is in seconds: a token made at second 1,000,000 with the default ttl expires at
		// 1,003,600.
		long exp = System.currentTimeMillis() / 1000 + Long.getLong("stub.jwt.ttl", 3600);
		// Header and claims are base64url without padding, joined by a dot; the signature covers
		// exactly that joined string.
		String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64(o("sub", uid, "exp", exp).toString().getBytes(StandardCharsets.UTF_8));
		return body + "." + b64(sign(body));
	}

	/** The user id of a valid, unexpired jwt of a live user, else null. */
	synchronized String verify(String jwt) {
		try {
			// Recomputes the signature over everything before the last dot. A null token or one
			// without a dot throws, and the catch turns that into null.
			int dot = jwt.lastIndexOf('.');
			if (!b64(sign(jwt.substring(0, dot))).equals(jwt.substring(dot + 1))) return null;
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
			User u = users.get(claims.getString("sub"));
			// exp is in seconds and the clock in milliseconds, hence the factor 1000. A valid
			// signature still gives null for an unknown or deleted user.
			return claims.getLong("exp") * 1000 > System.currentTimeMillis() && u != null && !u.deleted ? u.id : null;
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] sign(String s) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
			return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

	// +--- JSON shapes, as the app's model parsers read them

	JSONObject meJson(User u) {
		// Adds the owner-only settings to the public shape; shuffled lists every judged id, likes
		// and passes alike, and rating is always 0.
		return put(userJson(u), "fullName", u.fullName, "email", u.email, "genderInterestedIn", u.genderIn,
				"minAgeInterestedIn", u.minAge, "maxAgeInterestedIn", u.maxAge, "maxDistanceInterestedIn", u.maxDist,
				"dateOfBirth", u.dob, "newUser", u.newUser, "rating", 0, "blocked", u.suspended,
				"allowMessageNotification", u.msgNotif, "allowMatchNotification", u.matchNotif,
				"shuffled", new JSONArray(u.judged.keySet()));
	}

	JSONObject userJson(User u) {
		return o("id", u.id, "facebookId", u.fb, "firstName", u.firstName, "aboutMe", u.about, "age", age(u),
				"gender", u.gender, "relationship", u.relationship, "relationshipInterestedIn", u.relationshipIn,
				"instagramUsername", u.instagram, "video", u.video, "images", new JSONArray(u.images));
	}

	/**
	 * Reads the first ten characters of dob as yyyy-MM-dd and counts full years, so a birthday not
	 * yet reached this year counts one year fewer.
	 */
	static int age(User u) { return Period.between(LocalDate.parse(u.dob.substring(0, 10)), LocalDate.now()).getYears(); }

	JSONObject matchJson(Match m, String viewer) {
		// status tells whether the other member, not the viewer, has an authenticated socket.
		return o("id", m.id, "users", new JSONArray(List.of(m.a, m.b)), "createdBy", m.createdBy, "createdAt", time(m.created),
				"updatedAt", time(m.updated), "status", server.isOnline(m.other(viewer)) ? "online" : "offline");
	}

	// +--- the REST API

	User user(String id) {
		User u = users.get(id);
		// Deleted users answer 404 just like unknown ids.
		if (u == null || u.deleted) throw new HttpError(404, "No such user " + id);
		return u;
	}

	Match match(String id, String uid) {
		Match m = matches.get(id);
		// Also 404 when uid is not a member, so one user cannot read another pair's match.
		if (m == null || m.deleted || m.other(uid) == null) throw new HttpError(404, "No such match " + id);
		return m;
	}

	Match liveMatch(String x, String y) {
		// Finds the first undeleted match of the pair, whichever of x and y is a or b.
		for (Match m : matches.values()) if (!m.deleted && y.equals(m.other(x))) return m;
		return null;
	}

	/** Ids of the users that have a live match with uid. */
	synchronized List<String> partners(String uid) {
		List<String> l = new ArrayList<>();
		for (Match m : matches.values()) if (!m.deleted && m.other(uid) != null) l.add(m.other(uid));
		return l;
	}

	/** The other user of a live match of uid, or null. */
	synchronized String partner(String matchId, String uid) {
		Match m = matches.get(matchId);
		return m == null || m.deleted ? null : m.other(uid);
	}

	User login(String token) {
		// Tokens look like fb-name; a length under 4 means nothing follows the prefix. The name is
		// lowercased before it is compared with the fb field, so logging in under different
		// capitalisations reaches the same user.
		if (token == null || !token.startsWith("fb-") || token.length() < 4)
			throw new HttpError(400, "Invalid Facebook access token");
		String name = token.substring(3).toLowerCase(Locale.ROOT);
		// Logging in lifts a suspension.
		for (User u : users.values()) if (!u.deleted && name.equals(u.fb)) { u.suspended = false; return u; }
		// An unknown name makes a new user through Seed.user, with a birth date 25 years back.
		return Seed.user(this, name, "m", "f", LocalDate.now().minusYears(25).toString(), "");
	}

	synchronized Object call(String method, String path, Map<String, String> q, JSONObject b, String bearer) throws Exception {
		String[] p = path.split("/");
		// The route key is the method and first segment: GET matches/x/messages gives GET matches.
		String r = method + " " + p[0];
		// The auth routes come before the bearer check because they issue or refresh the tokens it
		// needs.
		if (r.equals("POST auth") && path.equals("auth/facebook")) {
			User u = login(q.get("facebook_access_token"));
			String refresh = UUID.randomUUID().toString();
			// A refresh token stays valid until DELETE auth/tokens or DELETE me removes it.
			refreshTokens.put(refresh, u.id);
			return o("jwt", jwt(u.id), "refresh_token", refresh, "userId", u.id);
		}
		if (r.equals("GET auth") && p.length == 3 && p[1].equals("tokens")) {
			String uid = refreshTokens.get(p[2]);
			if (uid == null || users.get(uid).deleted) throw new HttpError(401, "Unknown refresh token");
			return o("jwt", jwt(uid));
		}
		// The refresh token itself is the credential for dropping it; after DELETE me it is gone already.
		if (r.equals("DELETE auth") && p.length == 3 && p[1].equals("tokens")) {
			refreshTokens.remove(p[2]);
			return o();
		}
		// Every route below needs a valid bearer token.
		String uid = bearer == null ? null : verify(bearer);
		if (uid == null) throw new HttpError(401, "Invalid or expired token");
		User me = users.get(uid);
		if (p[0].equals("me")) return me(method, p, b, me);
		if (r.equals("GET users") && p.length == 2) return userJson(user(p[1]));
		if (r.equals("GET users") && p.length == 3 && p[2].equals("instagram_photos")) return instagram(user(p[1]));
		if (r.equals("GET shuffle")) return shuffle(me);
		if (p[0].equals("matches")) return matches(method, p, q, b, me);
		// A non-numeric offset throws NumberFormatException, which ApiServer answers with 500.
		if (r.equals("GET messages")) return recent(me, Integer.parseInt(q.getOrDefault("offset", "0")));
		if (r.equals("POST messages")) {
			// A missing userId becomes the empty string and so a 404 from user().
			User to = user(b.optString("userId"));
			Match m = liveMatch(uid, to.id);
			if (m == null) throw new HttpError(404, "No match with " + to.id);
			return message(m, me, to, "message", b.optString("message"), null);
		}
		if (r.equals("POST report")) {
			JSONObject rep = o("id", newId(), "user", user(b.optString("user")).id, "action", b.optString("action"),
					"comments", b.optString("comments"), "createdBy", uid, "createdAt", time(System.currentTimeMillis()));
			reports.add(rep);
			return rep;
		}
		if (r.equals("GET secrets") && path.equals("secrets/skylink")) return o("key", SkylinkServer.APP_KEY, "secret", SkylinkServer.SECRET);
		if (r.equals("GET v3") && path.equals("v3/secrets/storage/signed_url")) {
			String uuid = UUID.randomUUID().toString(), type = q.getOrDefault("contentType", "application/octet-stream");
			// The upload stays pending until the PUT to the returned URL reaches upload().
			uploads.put(uuid, new String[] { uid, type, "pending" });
			// resourceType is copied into the URL as given, as the text null when absent.
			return o("url", "https://" + ApiServer.UPLOAD_HOST + "/" + uuid + "?resourceType=" + q.get("resourceType"), "uuid", uuid);
		}
		if (r.equals("GET media") && p.length == 2) {
			String[] up = uploads.get(p[1]);
			if (up == null) throw new HttpError(404, "No such upload " + p[1]);
			return o("uuid", p[1], "state", up[2]);
		}
		// Everything not matched above, apart from cheers, ends in 404.
		if (p[0].equals("cheers")) return Cheers.call(this, method, p, q, b, me);
		throw new HttpError(404, "No route " + method + " /" + path);
	}

	private Object me(String method, String[] p, JSONObject b, User me) {
		String r = method + " " + String.join("/", p);
		switch (r) {
		case "GET me": return meJson(me);
		case "PUT me":
			// Absent fields keep their old values; any PUT me clears newUser.
			me.about = b.optString("aboutMe", me.about);
			me.fullName = b.optString("fullName", me.fullName);
			me.genderIn = b.optString("genderInterestedIn", me.genderIn);
			me.minAge = b.optInt("minAgeInterestedIn", me.minAge);
			me.maxAge = b.optInt("maxAgeInterestedIn", me.maxAge);
			me.maxDist = b.optInt("maxDistanceInterestedIn", me.maxDist);
			me.newUser = false;
			return meJson(me);
		case "DELETE me":
			// The user is only flagged: verify() then refuses its JWTs, no pushes reach it, its
			// refresh tokens go and its matches are flagged deleted.
			me.deleted = true;
			me.devices.clear();
			refreshTokens.values().removeIf(me.id::equals);
			for (Match m : matches.values()) if (m.other(me.id) != null) m.deleted = true;
			return o();
		case "POST me/suspend": me.suspended = true; return meJson(me);
		// A missing lat or lng becomes NaN; km() then gives NaN, which never exceeds maxDist, so
		// shuffle does not filter by distance.
		case "PUT me/location": me.loc = new double[] { b.optDouble("lat"), b.optDouble("lng") }; return meJson(me);
		case "PUT me/notifications":
			me.msgNotif = b.optBoolean("allowMessageNotification", me.msgNotif);
			me.matchNotif = b.optBoolean("allowMatchNotification", me.matchNotif);
			return meJson(me);
		case "PUT me/pictures": {
			JSONArray a = b.optJSONArray("images");
			List<String> order = new ArrayList<>();
			// Listed hashes the user owns come first in the given order, unknown ones are dropped,
			// and the rest keep their old order: images a,b,c with request c,x,a give c,a,b.
			for (int i = 0; a != null && i < a.length(); i++) if (me.images.contains(a.optString(i))) order.add(a.optString(i));
			for (String h : me.images) if (!order.contains(h)) order.add(h);
			me.images.clear();
			me.images.addAll(order);
			return meJson(me);
		}
		case "DELETE me/video": me.video = null; return o();
		case "POST me/devices": {
			String player = b.optString("oneSignalId");
			if (player.isEmpty()) throw new HttpError(400, "oneSignalId missing");
			// A player id belongs to one user at a time, so a shared device receives pushes only
			// for the last user to register it.
			for (User u : users.values()) u.devices.remove(player);
			me.devices.add(player);
			return o("oneSignalId", player, "userId", me.id, "deviceType", b.optString("deviceType"));
		}
		case "POST me/instagram":
			if (b.optString("code").isEmpty()) throw new HttpError(400, "code missing");
			me.instagram = b.optString("code");
			return meJson(me);
		case "DELETE me/instagram": me.instagram = null; return o();
		}
		if (r.startsWith("DELETE me/pictures/") && p.length == 3) {
			if (!me.images.remove(p[2])) throw new HttpError(404, "No such picture " + p[2]);
			return o();
		}
		throw new HttpError(404, "No route " + r);
	}

	/** The photos of a connected Instagram account: the user's pictures, in Instagram's sizes. */
	private JSONArray instagram(User u) {
		JSONArray a = new JSONArray();
		// Not connected gives an empty array. The size suffixes are stripped again by media().
		if (u.instagram == null) return a;
		for (String h : u.images) {
			JSONObject sizes = o("thumbnail", size(h, "_w128_h128", 128), "low_resolution", size(h, "_w256", 256),
					"standard_resolution", size(h, "_w1024", 1024));
			a.put(o("id", h, "type", "image", "link", "https://www.instagram.com/" + u.instagram + "/", "images", sizes));
		}
		return a;
	}

	private static JSONObject size(String hash, String suffix, int px) {
		return o("url", "https://cdn.images.example/" + hash + suffix, "width", px, "height", px);
	}

	/** Other visible users with pictures whom me has not judged yet, within me's search settings. */
	private JSONArray shuffle(User me) {
		JSONArray a = new JSONArray();
		for (User u : users.values()) {
			// Stops after PAGE users, so later candidates wait until the first ones are judged.
			if (a.length() == PAGE) break;
			// Liked and passed users are both skipped.
			if (u == me || u.deleted || u.suspended || u.images.isEmpty() || me.judged.containsKey(u.id)) continue;
			// Only m or f narrows by gender; any other value admits all genders.
			if (("m".equals(me.genderIn) || "f".equals(me.genderIn)) && !me.genderIn.equals(u.gender)) continue;
			int age = age(u);
			// A maxAge below 65 is an upper bound; 65 or more means none, so maxAge 70 still
			// admits an 80-year-old.
			if (age < me.minAge || (me.maxAge < 65 && age > me.maxAge)) continue;
			// The distance filter applies only when both locations are known and maxDist is
			// positive.
			if (me.loc != null && u.loc != null && me.maxDist > 0 && km(me.loc, u.loc) > me.maxDist) continue;
			a.put(userJson(u));
		}
		return a;
	}

	static double km(double[] x, double[] y) {
		// Haversine distance; 12742 is twice the Earth's mean radius of 6371 km.
		double dLat = Math.toRadians(y[0] - x[0]), dLng = Math.toRadians(y[1] - x[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(x[0])) * Math.cos(Math.toRadians(y[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	private Object matches(String method, String[] p, Map<String, String> q, JSONObject b, User me) {
		// Routes by method and segment count: POST matches/id/video/accept gives POST 4.
		String r = method + " " + p.length;
		if (r.equals("GET 1")) {
			List<Match> l = new ArrayList<>();
			for (Match m : matches.values()) if (!m.deleted && m.other(me.id) != null) l.add(m);
			l.sort((x, y) -> Long.compare(y.created, x.created));
			JSONArray a = new JSONArray();
			for (Match m : l) a.put(matchJson(m, me.id));
			return a;
		}
		// like counts as true for the string 1 or a boolean true; anything else is a pass.
		if (r.equals("POST 1")) return like(me, user(b.optString("userId")), "1".equals(b.optString("like")) || b.optBoolean("like"));
		Match m = match(p[1], me.id);
		User other = users.get(m.other(me.id));
		if (r.equals("GET 2")) return matchJson(m, me.id);
		if (r.equals("DELETE 2")) { m.deleted = true; return o(); }
		if (r.equals("GET 3") && p[2].equals("messages")) {
			// Pages count back from the newest message; each page is in sent order.
			int n = m.messages.size(), end = Math.max(0, Math.min(n, n - Integer.parseInt(q.getOrDefault("offset", "0"))));
			return new JSONArray(m.messages.subList(Math.max(0, end - PAGE), end));
		}
		// Past this point only the video subroutes remain.
		if (!p[2].equals("video")) throw new HttpError(404, "No route " + String.join("/", p));
		JSONObject ev = o("matchId", m.id, "userId", me.id);
		if (r.equals("POST 3")) {
			// Passes true as allowed, so the call invitation is pushed even when the partner has
			// turned match notifications off.
			push(other, true, me.firstName, "", o("type", "matchVideo", "matchId", m.id, "userId", me.id, "tile", me.firstName));
			return ev;
		}
		if (r.equals("POST 4") && p[3].equals("accept")) {
			// The accepting side moves into the chat through its own accept task; the caller hears it here.
			server.emit(List.of(other.id), "video_accept", ev);
			return ev;
		}
		if (r.equals("POST 4") && p[3].equals("hangup")) {
			// userId names the user hung up on: the call screens, which hold the partner's id, toast
			// only when it is not their partner (so when the partner hung up).
			ev = o("matchId", m.id, "userId", other.id, "reason", b == null ? "" : b.optString("reason"));
			server.emit(List.of(me.id, other.id), "video_hangup", ev);
			return ev;
		}
		throw new HttpError(404, "No route " + String.join("/", p));
	}

	/** Stores me's judgement of u; a like of someone who liked me back makes (or gives) our match. */
	private JSONObject like(User me, User u, boolean like) {
		// Checked before anything is stored, so self-judgement never enters judged.
		if (u == me) throw new HttpError(400, "Cannot judge yourself");
		// Judging again overwrites the earlier verdict.
		me.judged.put(u.id, like);
		JSONObject res = o("like", o("userId", u.id, "createdBy", me.id, "liked", like));
		// A match forms only when this is a like and u already liked me.
		if (!like || !Boolean.TRUE.equals(u.judged.get(me.id))) return res;
		Match m = liveMatch(me.id, u.id);
		// A live match of the pair is returned as it is, so liking again makes no second match or
		// push.
		if (m == null) {
			m = new Match();
			m.id = newId();
			m.a = u.id;
			m.b = me.id;
			m.createdBy = me.id;
			m.created = m.updated = System.currentTimeMillis();
			matches.put(m.id, m);
			// Both get the push; the app drops it for the user it has just swiped.
			push(u, u.matchNotif, me.firstName, "", o("type", "newMatch", "matchId", m.id, "userId", me.id));
			push(me, me.matchNotif, u.firstName, "", o("type", "newMatch", "matchId", m.id, "userId", u.id));
		}
		return put(res, "match", matchJson(m, me.id));
	}

	/** Stores a chat message (or reservation card) in m, tells both users' sockets and pushes to the receiver. */
	JSONObject message(Match m, User from, User to, String type, String text, JSONObject payload) {
		long now = System.currentTimeMillis();
		JSONObject msg = o("id", newId(), "matchId", m.id, "sentBy", from.id, "sentTo", to.id, "userId", from.id, "message", text,
				"type", type, "payload", payload, "status", "sent", "createdAt", time(now), "updatedAt", time(now));
		// Stored in sent order, which the page arithmetic in matches() assumes.
		m.messages.add(msg);
		m.updated = now;
		// A reservation's status update reaches the sockets as cheersreservation_status_update (Cheers).
		if (type.equals("cheersReservationUpdate")) return msg;
		// The sender's own sockets get the message as well.
		server.emit(List.of(from.id, to.id), "match_message", msg);
		// Plain messages are pushed as matchMessage and other types under their own name; a null
		// reservationId or accountId drops that key, because put removes keys with null values.
		push(to, to.msgNotif, from.firstName, text, o("type", type.equals("message") ? "matchMessage" : type, "matchId", m.id,
					"userId", from.id, "sentBy", from.id, "message", text, "reservationId", payload == null ? null : payload.opt("reservationId"),
					"accountId", payload == null ? null : payload.opt("accountId")));
		return msg;
	}

	/** The last message of each of me's matches, newest first, a page from offset. */
	private JSONArray recent(User me, int offset) {
		List<Match> l = new ArrayList<>();
		// Matches without messages are left out, and the rest are sorted by their latest activity.
		for (Match m : matches.values()) if (!m.deleted && m.other(me.id) != null && !m.messages.isEmpty()) l.add(m);
		l.sort((x, y) -> Long.compare(y.updated, x.updated));
		List<JSONObject> last = new ArrayList<>();
		for (Match m : l) last.add(m.messages.get(m.messages.size() - 1));
		JSONArray a = new JSONArray();
		// An offset past the end gives an empty page.
		for (JSONObject msg : last.subList(Math.min(offset, last.size()), Math.min(offset + PAGE, last.size()))) {
			// sentByInfo describes whoever sent the last message, which may be me.
			User s = users.get(msg.optString("sentBy"));
			JSONObject info = o("id", s.id, "firstName", s.firstName, "aboutMe", s.about, "images", new JSONArray(s.images),
					"status", server.isOnline(s.id) ? "online" : "offline");
			a.put(put(copy(msg), "sentByInfo", info));
		}
		return a;
	}

	/** Queues a push to each device u registered, when u allows this kind of notification. */
	void push(User u, boolean allowed, String title, String body, JSONObject data) {
		// Deleted users and disallowed kinds get nothing; otherwise each registered device gets
		// its own push.
		if (!allowed || u.deleted) return;
		for (String player : u.devices)
			server.push(player, o("google.sent_time", System.currentTimeMillis(), "title", title, "body", body, "additionalData", data));
	}

	/** Stores the bytes PUT to a signed upload URL; they become the uploader's picture or promo video. */
	synchronized void upload(String uuid, byte[] bytes) {
		String[] up = uploads.get(uuid);
		if (up == null) throw new HttpError(404, "No such upload " + uuid);
		// A new video replaces the user's previous one; an image hash is added only once.
		media.put(uuid, new Object[] { bytes, up[1] });
		User u = users.get(up[0]);
		if (up[1].startsWith("video/")) u.video = uuid;
		else if (!u.images.contains(uuid)) u.images.add(uuid);
		// A second PUT to the same uuid replaces the stored bytes.
		up[2] = "complete";
	}

	/** Stored media by hash, with or without the size suffix the models append; null when unknown. */
	synchronized Object[] media(String hash) {
		Object[] m = media.get(hash);
		// Strips a trailing size suffix, so abc_w256 and abc_w128_h128 both resolve to abc.
		return m != null ? m : media.get(hash.replaceFirst("_w\\d+(_h\\d+)?$", ""));
	}
}
