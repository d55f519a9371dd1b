/*
 * Holds a key and a secret, each read once by JSONUtil.getString from the given JSON object.
 */
package nl.mivenix.model;

import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

/** The video SDK's app key and secret. */
public class Skylink {
	private final String key;
	private final String secret;

	public Skylink(JSONObject src) {
		key = JSONUtil.getString("key", src);
		secret = JSONUtil.getString("secret", src);
	}

	public String getKey() {
		return key;
	}

	public String getSecret() {
		return secret;
	}
}
