/*
 * Builds an Instagram media entry either from a JSON object or, as a placeholder, from an id
 * alone. The JSON constructor reads the link, up to three optional picture variants under "images"
 * and a "type" field. The id constructor only forms a profile link and flags the object as a
 * dummy. Both require the link to parse as a URL and fail with MivenixException otherwise, and
 * nothing changes after construction.
 */
package nl.mivenix.model;

import java.net.MalformedURLException;
import java.net.URL;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONObject;

public class InstagramImage {
		
	
	private String link;
	private boolean isDummy;
	private URL url;
	/**
	 * Each picture variant stays null when its key is missing from "images", so callers must check
	 * before use.
	 */
	private InstagramPicture lowRes;
	private InstagramPicture thumbnail;
	private InstagramPicture standard;
	private boolean isVideo;
	
	
	public InstagramImage(JSONObject src) throws MivenixException {
		link = JSONUtil.getString("link", src);
		if (src.has("images")) {
			JSONObject obj = JSONUtil.getObject("images", src);
			if (obj.has("low_resolution")) {
				lowRes = new InstagramPicture(JSONUtil.getObject("low_resolution", obj));				
			}
			if (obj.has("thumbnail")) {
				thumbnail = new InstagramPicture(JSONUtil.getObject("thumbnail", obj));
			}
			if (obj.has("standard_resolution")) {
				standard = new InstagramPicture(JSONUtil.getObject("standard_resolution", obj));
			}			
		}	
		// The link must form a valid URL. A malformed link aborts construction with a
		// MivenixException.
		try {
			url = new URL(link);
		} 
		catch (MalformedURLException e) {
			throw new MivenixException(e);
		}		
		String type = JSONUtil.getString("type", src);
		// Only the exact string "video" sets the flag; any other or absent type leaves it false.
		if ("video".equals(type)) {
			isVideo = true;
		}
	}
	
	
	public InstagramImage(String instagramId) throws MivenixException {
		link = StringUtils.merge("https://www.instagram.com/", instagramId);
		isDummy = true;
		try {
			url = new URL(link);
		} 
		catch (MalformedURLException e) {
			throw new MivenixException(e);
		}		
	}
	
	
	public boolean isDummy() {
		return isDummy;
	}
	
	
	public InstagramPicture getLowRes() {
		return lowRes;
	}
	
	
	public InstagramPicture getThumbnail() {
		return thumbnail;
	}
	
	
	public InstagramPicture getStandard() {
		return standard;
	}
	
	
	public boolean isVideo() {
		return isVideo;
	}
	
	
	public URL getURL() {
		return url;
	}
	
	
	public String getLink() {
		return link;
	}
	
	
	
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();    	
		sb.append("{link=").append(link);
		sb.append(",{lowRes=").append(lowRes).append("}");
		sb.append(",{thumb=").append(thumbnail).append("}");
		sb.append(",{std=").append(standard).append("}");
		sb.append(",{video=").append(isVideo).append("}");
    	sb.append("}");
    	return sb.toString();
    }	
	
	
}
