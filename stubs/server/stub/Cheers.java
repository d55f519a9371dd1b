package stub;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.Backend.HttpError;
import stub.Backend.Match;
import stub.Backend.User;

import static stub.Backend.o;
import static stub.Backend.put;

/**
 * Stand-in for the app's backend, "cheers" part: venues (seed data), their products and timeslots,
 * reservations between two matched users, status updates and reviews. Called under Backend's monitor.
 */
final class Cheers {
	private Cheers() {}

	static Object call(Backend be, String method, String[] p, Map<String, String> q, JSONObject b, User me) {
		String r = method + " " + p.length;
		if (r.equals("GET 1")) {
			double radius = Double.parseDouble(q.getOrDefault("radius", "999999"));
			int offset = Integer.parseInt(q.getOrDefault("offset", "0")), i = 0;
			JSONArray data = new JSONArray();
			for (JSONObject v : be.venues.values()) {
				double[] at = { v.optDouble("lat"), v.optDouble("lng") };
				if (me.loc != null && Backend.km(me.loc, at) > radius) continue;
				if (i++ >= offset && data.length() < Backend.PAGE)
					data.put(o("id", v.optString("id"), "name", v.optString("name"), "location", v.optString("location"),
							"primaryImage", v.optString("primaryImage"), "images", v.optJSONArray("images")));
			}
			return o("data", data, "offset", offset, "total", i);
		}
		if (r.equals("GET 3") && p[1].equals("reservations")) {
			JSONObject res = reservation(be, p[2], me);
			return put(Backend.copy(res), "account", venue(be, res.optString("accountId")), "timeslot", be.slots.get(res.optString("timeslot")),
					"product", product(venue(be, res.optString("accountId")), res.optString("product")));
		}
		JSONObject v = venue(be, p[1]);
		if (r.equals("GET 2")) return v;
		if (p.length < 3 || !p[2].equals("reservations")) throw new HttpError(404, "No route " + String.join("/", p));
		if (r.equals("POST 3")) {
			JSONObject product = product(v, b.optString("product")), slot = be.slots.get(b.optString("timeslot"));
			if (slot == null || !slot.optJSONArray("products").toString().contains('"' + product.optString("id") + '"'))
				throw new HttpError(404, "No such timeslot " + b.optString("timeslot"));
			Match m = be.match(b.optString("match"), me.id);
			if (slot.optInt("capacityLeft") <= 0) throw new HttpError(409, "This timeslot is fully booked");
			put(slot, "capacityLeft", slot.optInt("capacityLeft") - 1);
			JSONObject res = o("id", be.newId(), "accountId", v.optString("id"), "product", product.optString("id"), "timeslot", slot.optString("_id"),
					"match", m.id, "status", "open", "createdBy", me.id, "target", m.other(me.id), "createdAt", Backend.time(System.currentTimeMillis()),
					"message", product.optString("name") + " @ " + v.optString("name"));
			be.reservations.put(res.optString("id"), res);
			be.message(m, me, be.users.get(m.other(me.id)), "cheersReservation", "", payload(res, me));
			return res;
		}
		JSONObject res = reservation(be, p[3], me);
		if (!res.optString("accountId").equals(v.optString("id"))) throw new HttpError(404, "No such reservation " + p[3]);
		if (r.equals("PATCH 4")) {
			String status = b.optString("status");
			if (!status.equals("accepted") && !status.equals("declined")) throw new HttpError(400, "Unknown status " + status);
			if (!me.id.equals(res.optString("target"))) throw new HttpError(403, "Only the invited user answers a reservation");
			if (!res.optString("status").equals("open")) throw new HttpError(409, "Reservation is already " + res.optString("status"));
			put(res, "status", status);
			JSONObject slot = be.slots.get(res.optString("timeslot"));
			if (status.equals("declined")) put(slot, "capacityLeft", slot.optInt("capacityLeft") + 1);
			Match m = be.matches.get(res.optString("match"));
			be.message(m, me, be.users.get(m.other(me.id)), "cheersReservationUpdate", "", payload(res, me));
			be.server.emit(java.util.List.of(m.a, m.b), "cheersreservation_status_update",
					o("id", res.optString("id"), "status", status, "matchId", m.id, "accountId", res.optString("accountId"), "userId", me.id));
			return res;
		}
		if (r.equals("POST 5") && p[4].equals("reviews")) {
			JSONObject review = o("id", be.newId(), "reservation", res.optString("id"), "rating", b.optInt("rating"),
					"notes", b.optString("notes"), "createdBy", me.id);
			v.optJSONArray("reviews").put(review);
			return review;
		}
		throw new HttpError(404, "No route " + String.join("/", p));
	}

	static JSONObject payload(JSONObject res, User from) {
		return o("reservationId", res.optString("id"), "matchId", res.optString("match"), "userId", from.id, "accountId", res.optString("accountId"));
	}

	static JSONObject venue(Backend be, String id) {
		JSONObject v = be.venues.get(id);
		if (v == null) throw new HttpError(404, "No such venue " + id);
		return v;
	}

	static JSONObject product(JSONObject venue, String id) {
		JSONArray a = venue.optJSONArray("products");
		for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i);
		throw new HttpError(404, "No such product " + id);
	}

	/** A reservation of one of me's matches. */
	static JSONObject reservation(Backend be, String id, User me) {
		JSONObject res = be.reservations.get(id);
		if (res == null || (!me.id.equals(res.optString("createdBy")) && !me.id.equals(res.optString("target"))))
			throw new HttpError(404, "No such reservation " + id);
		return res;
	}
}
