/*
 * Parses the reply to a like action, reporting whether it produced a match and the match id, which
 * may arrive in one of three shapes.
 */
package nl.mivenix.model;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeResponse {

	private boolean isMatch;
	private boolean liked;
	private String matchId;

	
	public LikeResponse(JSONObject src) throws MivenixException {
		isMatch = false;
		liked = false;
		matchId = "";
		try {
			// The "like" object is required; without it construction fails with a MivenixException.
			JSONObject o = src.getJSONObject("like");		
			// parseBoolean yields true only for the text "true" in any case; anything else gives
			// false.
			liked = Boolean.parseBoolean(JSONUtil.getString("liked", o));			
		}
		catch (JSONException e) {
			throw new MivenixException(e);
		}		
		if (src.has("match")) {
			// "match" may be an object carrying "id" or a plain string; getJSONObject throws for
			// the string form, which is then read directly.
			try {
				JSONObject m = src.getJSONObject("match");
				matchId = JSONUtil.getString("id", m);
			}
			catch (JSONException e) {
				matchId = JSONUtil.getString("match", src);				
			}			
		}
		else {
			matchId = JSONUtil.getString("matchId", src);						
		}
		isMatch = !StringUtils.isEmpty(matchId);
	}

	
	public boolean isMatch() {
		return isMatch;
	}
	
	
	public String getId() {
		return matchId;
	}
	
	
}
