/*
 * Reads the reservation id (returned by getId), match, user and account ids from a payload object.
 * The constructor always overwrites the "x" default of accountId.
 */
package nl.mivenix.model;

import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class ChatMessagePayload {

	private String id;
	private String matchId;
	private String userId;
	private String accountId = "x";

	public ChatMessagePayload(JSONObject obj) {
		id = JSONUtil.getString("reservationId", obj);
		matchId = JSONUtil.getString("matchId", obj);
		userId = JSONUtil.getString("userId", obj);
		accountId = JSONUtil.getString("accountId", obj);
	}

	public String getId() {
		return id;
	}

	public String getMatchId() {
		return matchId;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccountId() {
		return accountId;
	}

}
