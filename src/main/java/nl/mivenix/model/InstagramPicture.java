package nl.mivenix.model;

import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

/** One size of an Instagram picture. */
public class InstagramPicture {
	private final String url;

	public InstagramPicture(JSONObject src) {
		url = JSONUtil.getString("url", src);
	}

	public String getURLStr() {
		return url;
	}
}
