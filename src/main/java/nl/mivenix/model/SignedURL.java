package nl.mivenix.model;

import java.net.MalformedURLException;
import java.net.URL;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class SignedURL {

	private String urlStr;

	private String uuid;

	private String contentType;

	private URL url;

	/**
	 * Constructs a Signed URL.
	 * 
	 * @param src a json object.
	 * @param contentType a content type.
	 * @throws MivenixException an invalid signed URL.
	 */
	public SignedURL(JSONObject src, String contentType) throws MivenixException {
		urlStr = JSONUtil.getString("url", src);
		uuid = JSONUtil.getString("uuid", src);
		// The caller supplies contentType; it is not read from the JSON.
		this.contentType = contentType;
		try {
			// A url value that does not parse fails the whole object.
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			throw new MivenixException(e);
		}
	}

	public String getContentType() {
		return contentType;
	}

	public String getURLString() {
		return urlStr;
	}

	/**
	 * Gets the URL.
	 * 
	 * @return the URL.
	 */
	public URL getURL() {
		return url;
	}

	public String getUUID() {
		return uuid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(url).append(",");
		sb.append(uuid);
		return sb.toString();
	}
}
