/*
 * Wraps the app's REST backend. Most public methods append a path to API_URL, send the request
 * through MivenixConnection with the current bearer token, check that the reply is a JSON object
 * or array as expected, and then wrap it in a model type or drop it. The instance holds the
 * session state that every call shares. authFacebook sets bearer and refresh_token, refreshJWT
 * renews bearer, and authDeleteRefreshToken clears it, so authorized calls carry a token only
 * after authFacebook has succeeded. Outside the two token calls, a RefreshTokenException leads to
 * refreshJWT and then a full repeat of the call, while a RetryException repeats the call at once.
 * Whenever the token changes, an active socket held by MivenixDataStore is closed and reopened
 * with its listeners set again.
 */
package nl.mivenix.api;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import nl.mivenix.log.Logger;
import nl.mivenix.model.ChatMessages;
import nl.mivenix.model.CheersList;
import nl.mivenix.model.Establishment;
import nl.mivenix.model.InstagramImage;
import nl.mivenix.model.InstagramImages;
import nl.mivenix.model.LikeResponse;
import nl.mivenix.model.Match;
import nl.mivenix.model.Matches;
import nl.mivenix.model.Me;
import nl.mivenix.model.RecentMessages;
import nl.mivenix.model.Reservation;
import nl.mivenix.model.ReservationInfo;
import nl.mivenix.model.Shuffled;
import nl.mivenix.model.SignedURL;
import nl.mivenix.model.Skylink;
import nl.mivenix.model.User;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one session, because the tokens live in instance fields. Two instances do not
 * share a login, and neither do their sockets built through getWebSocket.
 */
public class MivenixAPI {
	/**
	 * Every endpoint path is appended directly to this base with no separator, as in
	 * "auth/facebook". The base must therefore end with a slash for the paths to be well formed.
	 */
	private final String API_URL = Mivenix.MIVENIX_URL;
	/**
	 * Stays null until authFacebook succeeds. It is replaced by refreshJWT and set back to null by
	 * authDeleteRefreshToken. Every request method passes its current value, so a call made before
	 * login sends null.
	 */
	private String bearer = null;
	/**
	 * Set only by authFacebook. It becomes part of the path for both fetching a new JWT and
	 * deleting the token. authDeleteRefreshToken does not clear it.
	 */
	private String refresh_token = null;

	/**
	 * These messages are prefixed to the request URL by getErrorString in most shape checks. Only
	 * a few null checks use ERROR_NULL on its own.
	 */
	private final String ERROR_ARRAY = "Expected JSON Array as response";
	private final String ERROR_OBJECT = "Expected JSON Object as response";
	private final String ERROR_NULL = "Expected a response, but got nothing";
	private final String ERROR_AUTH = "Not authorized";
	private final String ERROR_REFRESH = "Unable to refresh token";

	
	/**
	 * The constructor does no work. The instance starts with no tokens, and authFacebook is the
	 * call that fills them.
	 */
	public MivenixAPI() {}
	
	/**
	 * This runs after every successful token change. When a socket is live, it is closed, fetched
	 * again from the data store and has all listeners attached again, so the open connection does
	 * not keep the old token. When no socket is active, nothing happens, and the next socket is
	 * built on demand.
	 */
	private void reconstructSocket() throws MivenixException {
		if (MivenixDataStore.getInstance().isSocketActive()) {
			MivenixDataStore.getInstance().closeSocket();
			MivenixDataStore.getInstance().getSocket();
			MivenixDataStore.getInstance().setAllListeners();
		}		
	}
	/**
	 * Produces the message, then a single space, then the URL. This lets a failed shape check name
	 * the endpoint that returned the wrong JSON type.
	 */
	private String getErrorString(String error, String url) {
		return StringUtils.merge(error, " ", url);
	}
	
	/**
	 * Each call builds and connects a new socket with the bearer held at that moment. If the token
	 * is refreshed later, this socket is not rebuilt; only the one held by MivenixDataStore is,
	 * through reconstructSocket.
	 */
	public MivenixSocket getWebSocket() {
		MivenixSocket wss = new MivenixSocket(API_URL, bearer);
		wss.setAuth();
		wss.connect();
		return wss;
	}

	/**
	 * Arguments are read as alternating key and value pairs. For example, ("a","1","b","2") gives
	 * {a=1, b=2}. A repeated key keeps the later value, and an odd number of arguments makes
	 * args[i+1] go past the end of the array and throw.
	 */
	private HashMap<String, String> createParameterMap(String... args) {
		HashMap<String, String> parameterMap = new HashMap<String, String>();
    	for (int i = 0, len = args.length; i < len; i += 2) parameterMap.put(args[i], args[i+1]);
		return parameterMap;
	}
	
	// +---------------------------------------------------
	// | AUTH_API
	// +---------------------------------------------------
	
    public JSONObject authFacebook(String facebook_access_token) throws MivenixException {
    	// The Facebook token is sent as a form parameter, and null is passed instead of a bearer
    	// because no session exists yet.
    	String url = StringUtils.merge(API_URL, "auth/facebook");
    	URL requestURL = MivenixConnection.toURL(url);
    	HashMap<String, String> parameterMap = createParameterMap("facebook_access_token", facebook_access_token);
    	Object obj = null;
    	try {
    		obj = MivenixConnection.post(requestURL, parameterMap, null);
    	} catch (RefreshTokenException e) {
			// A RefreshTokenException cannot be answered with refreshJWT here, because there is no
			// refresh token yet. It becomes a plain authorization failure.
			throw new MivenixException(ERROR_AUTH);
		} catch (RetryException e) {
			return authFacebook(facebook_access_token);
		}
    	// Unlike most checks, this one does not append the URL to the message.
    	if (obj == null) throw new MivenixException(ERROR_NULL);
    	if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
    	JSONObject jObj = (JSONObject)obj;
		try {
			// bearer is assigned before refresh_token is read. If "jwt" is present but
			// "refresh_token" is missing, the new bearer stays in place next to the old refresh
			// token, and the socket is not rebuilt because getString throws first.
			bearer = jObj.getString("jwt");
			refresh_token = jObj.getString("refresh_token");
			reconstructSocket();
			return jObj;
		} catch (JSONException e) {
			// When the token fields are missing, a server "message" field is preferred as the
			// exception text. Without one, the JSONException itself is wrapped.
			if (jObj != null && jObj.has("message")) {
				throw new MivenixException(JSONUtil.getString("message", jObj));
			}
			throw new MivenixException(e);
		}
	}
    
    /**
     * The refresh token is placed in the path, so the server is told which token to revoke. A
     * token-expiry reply renews the JWT first, because the delete itself needs a valid bearer.
     */
    public void authDeleteRefreshToken() throws MivenixException {
    	String url = StringUtils.merge(API_URL, "auth/tokens/", refresh_token);
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
    		MivenixConnection.delete(requestURL, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			authDeleteRefreshToken();
		} catch (RetryException e) {
			authDeleteRefreshToken();
		}
    	// This step is reached after a direct success and also after each recursive retry returns.
    	// After it, authorized calls send no bearer until authFacebook is called again.
    	bearer = null;    	
    }
        
    /**
     * Renews the JWT and rejects two outcomes. Either the new bearer is empty, or it equals the
     * previous one. For example, an old "A" followed by a new "A" throws ERROR_REFRESH, while an
     * old null followed by a new "B" passes. Because authGetJWTToken only logs a missing "jwt"
     * field and leaves bearer untouched, the equality test is what turns that silent failure into
     * an exception.
     */
    private void refreshJWT() throws MivenixException {
		String old = bearer;
		authGetJWTToken();
		if (StringUtils.isEmpty(bearer)) {
			throw new MivenixException(ERROR_REFRESH);
		}
		// The equality check is skipped when there was no previous token, because an empty old
		// value cannot be compared in a meaningful way.
		if (!StringUtils.isEmpty(old)) {
			if (old.equals(bearer)) {
				throw new MivenixException(ERROR_REFRESH);
			}				
		}
        reconstructSocket();
	}
    
    /**
     * Fetches a new JWT by sending a GET to the refresh token's path with the current bearer. On
     * success it only overwrites bearer; checking the result and rebuilding the socket are left to
     * refreshJWT.
     */
    private void authGetJWTToken() throws MivenixException {
    	String url = StringUtils.merge(API_URL, "auth/tokens/", refresh_token);
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj = null;
    	try {
    		obj = MivenixConnection.get(requestURL, bearer);
		} catch (RefreshTokenException e) {
			// Answering this with refreshJWT would call back into this same method, so a
			// token-expiry reply here ends the refresh attempt as a failure instead.
			throw new MivenixException(ERROR_AUTH);
		} catch (RetryException e) {
			authGetJWTToken();
			return;
		}
    	if (obj == null) throw new MivenixException(getErrorString(ERROR_NULL, url));
    	if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
    	JSONObject object = (JSONObject)obj;
    	try {
        	bearer = object.getString("jwt");
    	} catch (JSONException e) {
    		// bearer keeps its old value in this case. refreshJWT then sees an unchanged or empty
    		// token and throws.
    		Logger.print("Failed to get bearer token: " + e.getMessage()); 
    	}
		
    }

	// +---------------------------------------------------
	// | MATCH_API
	// +---------------------------------------------------
	
    public JSONObject matchCreateUpdateMatch() throws MivenixException {
    	// Posts an empty form body to the collection "matches", without the trailing slash used by
    	// the other match endpoints.
    	String url = StringUtils.merge(API_URL, "matches");
    	URL requestURL = MivenixConnection.toURL(url);
    	Object o;
    	try {
    		o = MivenixConnection.post(requestURL, new HashMap<String, String>(), bearer);
    		// The shape check throws MivenixException, which neither catch clause handles, so it
    		// goes straight to the caller. In the catch branches, o is replaced by the result of
    		// the repeated call.
    		if (!(o instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));    		
		} catch (RefreshTokenException e) {
			refreshJWT();
			o = matchCreateUpdateMatch();
		} catch (RetryException e) {
			o = matchCreateUpdateMatch();
		}
    	return (JSONObject) o;
    }


	// +---------------------------------------------------
	// | USERS_API
	// +---------------------------------------------------
    
    public Shuffled shuffle() throws MivenixException {
    	String url = StringUtils.merge(API_URL, "shuffle");
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
    		// Same pattern as the class comment. The shape check throws MivenixException, which is
    		// not one of the two caught types.
    		obj = MivenixConnection.get(requestURL, bearer);
    		if (!(obj instanceof JSONArray)) throw new MivenixException(getErrorString(ERROR_ARRAY, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return shuffle();
		} catch (RetryException e) {
			return shuffle();
		}
    	// The top-level JSON array is handed whole to Shuffled.
    	return new Shuffled((JSONArray)obj);
    }
    
    public User user(String id) throws MivenixException {
    	// The id is appended as it is, with no URL encoding, so an id containing "/" or "?"
    	// changes the path.
    	String url = StringUtils.merge(API_URL, "users/", id);
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
    		obj = MivenixConnection.get(requestURL, bearer);
    		if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return user(id);
		} catch (RetryException e) {
			return user(id);
		}
		return new User((JSONObject)obj);
	}

	// +---------------------------------------------------
	// | MATCHES_API
	// +---------------------------------------------------
	
    public Matches matches() throws MivenixException {
    	// Reads all matches with a GET to "matches/", the same path that like and dislike post to.
    	String url = StringUtils.merge(API_URL, "matches/");
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
			obj = MivenixConnection.get(requestURL, bearer);
			if (!(obj instanceof JSONArray)) throw new MivenixException(getErrorString(ERROR_ARRAY, url));    		
		} catch (RefreshTokenException e) {
			refreshJWT();
			return matches();
		} catch (RetryException e) {
			return matches();
		}
        return new Matches((JSONArray)obj);
    }
	
    public LikeResponse like(String id) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "matches/");
    	URL requestURL = MivenixConnection.toURL(url);
    	// like and dislike send the same body and differ only in the "like" value, 1 here and 0 in
    	// dislike.
    	JSONObject data = JSONUtil.createObject("userId", id);
    	JSONUtil.addValue(data, "like", 1);
    	Object obj;
    	try {
    		obj = MivenixConnection.post(requestURL, data, bearer);
	    	if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return like(id);
		} catch (RetryException e) {
			return like(id);
		}    	
        return new LikeResponse((JSONObject)obj);
    }

    /**
     * The server reply is checked for shape and then dropped. A repeat after a retry also returns
     * nothing, so callers only learn whether an exception was thrown.
     */
    public void dislike(String id) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "matches/");
    	URL requestURL = MivenixConnection.toURL(url);
    	JSONObject data = JSONUtil.createObject("userId", id);
    	JSONUtil.addValue(data, "like", 0);
    	try {
			Object obj = MivenixConnection.post(requestURL, data, bearer);
			if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			dislike(id);
		} catch (RetryException e) {
			dislike(id);
		}
    }

	// +---------------------------------------------------
	// | Me_API
	// +---------------------------------------------------
    
    public Me me() throws MivenixException {
    	// Reads the profile with a GET to "me/". The setter overload below writes to the same path
    	// with a PUT.
    	String url = StringUtils.merge(API_URL, "me/");
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
    		obj = MivenixConnection.get(requestURL, bearer);
    		if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return me();
		} catch (RetryException e) {
			return me();
		}
        return new Me((JSONObject)obj);
    }

    public void me(Me me) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/");
    	URL requestURL = MivenixConnection.toURL(url);
    	// Any maximum age of 65 or more is sent as 99. For example, 70 becomes "99" and 40 stays
    	// "40". The minimum age and distance are sent unchanged.
    	int maxAge = me.getMaxAgeInterestedIn();
    	if (maxAge >= 65) maxAge = 99;
    	// All numeric fields are turned into strings with String.valueOf before being placed in
    	// the JSON body, so the server receives "40" rather than 40.
    	JSONObject data = JSONUtil.createObject(
    			"aboutMe", me.getAboutMe(), "fullName", me.getFullName(),
    			"genderInterestedIn", me.getGenderInterestedIn(),
    			"minAgeInterestedIn", String.valueOf(me.getMinAgeInterestedIn()),
    			"maxAgeInterestedIn", String.valueOf(maxAge),
    			"maxDistanceInterestedIn", String.valueOf(me.getMaxDistanceInterestedIn())
    			);
		try {
			Object obj = MivenixConnection.put(requestURL, data, bearer);
			if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			me(me);
		} catch (RetryException e) {
			me(me);
		}
    }
    
    /**
     * Checks the processing state of an uploaded media item by its uuid. Only the exact state
     * "complete" gives true. Any other value, or a missing one, gives false, since
     * "complete".equals(null) is false.
     */
    public boolean isUploadCompleted(String uuid) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "media/", uuid);
    	URL requestURL = MivenixConnection.toURL(url);
    	boolean completed = false;
    	try {
    		Object obj;
			obj = MivenixConnection.get(requestURL, bearer);
			if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
			JSONObject jObj = (JSONObject)obj;
			completed = ("complete".equals(JSONUtil.getString("state", jObj)));
		} catch (RefreshTokenException e) {
			refreshJWT();
			completed = isUploadCompleted(uuid);
		} catch (RetryException e) {
			completed = isUploadCompleted(uuid);
		}
        return completed;    	
    }

    public String doUploadProfilePicture(Bitmap picture) throws MivenixException {
    	// Passing null for isMirrored leaves the meta parameter out of the signed-URL request
    	// entirely.
    	SignedURL signedURL = doGetGSStorage("image/png", null);
    	try {
			MivenixConnection.upload(signedURL, picture, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			// A repeat runs the whole method again, so a new signed URL is requested and the
			// picture is uploaded once more.
			return doUploadProfilePicture(picture);
		} catch (RetryException e) {
			return doUploadProfilePicture(picture);
		}
        // Returns the UUID of the signed URL that the successful upload used.
        return signedURL.getUUID();
    }

    public String doUploadPromoVideo(String source) throws MivenixException {
    	// The content type comes from the file extension of source. For example, if
    	// getFileExtension returns "mp4", the type is "video/mp4".
    	String contentType = "video/" + MivenixConnection.getFileExtension(source);
    	// Promo videos always ask for a signed URL with isMirrored set to true, which adds the
    	// meta parameter.
    	SignedURL signedURL = doGetGSStorage(contentType, true);
    	try {
			MivenixConnection.upload(signedURL, source, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			return doUploadPromoVideo(source);
		} catch (RetryException e) {
			return doUploadPromoVideo(source);
		}
        return signedURL.getUUID();
    }

	// +---------------------------------------------------
	// | CONVERSATION_API
	// +---------------------------------------------------
    
    public ChatMessages getMatchesChatHistory(String matchId, int offset) throws MivenixException {
    	// The offset is added as a query string after the messages path. For match "42" and offset
    	// 20, the path is "matches/42/messages/?offset=20".
    	String url = StringUtils.merge(API_URL, "matches/", matchId, "/messages/", "?offset=" + offset);
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
    		obj = MivenixConnection.get(requestURL, bearer);
			if (!(obj instanceof JSONArray)) throw new MivenixException(getErrorString(ERROR_ARRAY, url));    		
		} catch (RefreshTokenException e) {
			refreshJWT();
			return getMatchesChatHistory(matchId, offset);
		} catch (RetryException e) {
			return getMatchesChatHistory(matchId, offset);
		}
        return new ChatMessages((JSONArray)obj);
    }

    /**
     * Uses the path "me" without a trailing slash, while the profile read and write use "me/".
     */
    public void deleteMe() throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me");
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
    		MivenixConnection.delete(requestURL, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			deleteMe();
		} catch (RetryException e) {
			deleteMe();
		}
    }

    /**
     * Sends an empty form body, so the request carries no fields and the path alone names the
     * action.
     */
    public void suspendMe() throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/suspend");
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
			MivenixConnection.post(requestURL, new HashMap<String, String>(), bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			suspendMe();
		} catch (RetryException e) {
			suspendMe();
		}
    }
    
    public void doDeleteVideo() throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/video/");
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
    	    MivenixConnection.delete(requestURL, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			doDeleteVideo();
		} catch (RetryException e) {
			doDeleteVideo();
		}
	}

    /**
     * The hash picks which picture to remove, and it is appended to the path without encoding.
     */
    public void doDeleteImage(String hash) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/pictures/", hash);
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
			MivenixConnection.delete(requestURL, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			doDeleteImage(hash);
		} catch (RetryException e) {
			doDeleteImage(hash);
		}
    }
    
    /**
     * The caller's JSON is posted as given. No fields are added or checked here, and the reply is
     * not examined.
     */
    public void registerMyDevice(JSONObject data) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/devices");
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
			MivenixConnection.post(requestURL, data, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			registerMyDevice(data);
		} catch (RetryException e) {
			registerMyDevice(data);
		}
    }

    public void connectInstagram(String code, String redirect_url) throws MivenixException {
	    String url = StringUtils.merge(API_URL, "me/instagram");
	    URL requestURL = MivenixConnection.toURL(url);
	    // The body key is "redirect_uri", although the parameter is named redirect_url.
	    JSONObject data = JSONUtil.createObject("code", code, "redirect_uri", redirect_url);
	    try {
			MivenixConnection.post(requestURL, data, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			connectInstagram(code, redirect_url);
		} catch (RetryException e) {
			connectInstagram(code, redirect_url);
		}
    }

    /**
     * instagramUserId is not used in the request. It only builds the extra entry added after
     * parsing.
     */
    public InstagramImages getInstagramPhotos(String userId, String instagramUserId) throws MivenixException {
	    String url = StringUtils.merge(API_URL, "users/", userId, "/instagram_photos");
	    URL requestURL = MivenixConnection.toURL(url);
	    Object obj;
	    try {
	    	obj = MivenixConnection.get(requestURL, bearer);
			if (!(obj instanceof JSONArray)) throw new MivenixException(getErrorString(ERROR_ARRAY, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return getInstagramPhotos(userId, instagramUserId);
		} catch (RetryException e) {
			return getInstagramPhotos(userId, instagramUserId);
		}
    	InstagramImages images = new InstagramImages((JSONArray)obj);
    	// One more InstagramImage, built from instagramUserId, is appended to the parsed list. The
    	// result therefore holds one item more than the server returned.
    	images.get().add(new InstagramImage(instagramUserId));
	    return images;
	}

    public void disconnectInstagram() throws MivenixException {
	    String url = StringUtils.merge(API_URL, "me/instagram");
	    URL requestURL = MivenixConnection.toURL(url);
	    try {
	    	MivenixConnection.delete(requestURL, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			disconnectInstagram();
		} catch (RetryException e) {
			disconnectInstagram();
		}
    }
    
    public void doPutNotifications(boolean messages, boolean matches) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/notifications");
    	URL requestURL = MivenixConnection.toURL(url);
    	// The two flags are sent as the strings "true" or "false", not as JSON booleans.
    	JSONObject data = JSONUtil.createObject(
    			"allowMessageNotification", String.valueOf(messages),
    			"allowMatchNotification", String.valueOf(matches));
    	try {
    		MivenixConnection.put(requestURL, data, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			doPutNotifications(messages, matches);
		} catch (RetryException e) {
			doPutNotifications(messages, matches);
		}
    }
    
    /**
     * The parameters arrive with longitude first, but the body is built with "lat" first. The
     * repeat call passes them in the same order the method received them.
     */
    public void doPutLocation(double lng, double lat) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/location");
    	URL requestURL = MivenixConnection.toURL(url);
    	JSONObject data = JSONUtil.createLocationObject("lat", lat, "lng", lng);
    	try {
    		MivenixConnection.put(requestURL, data, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			doPutLocation(lng, lat);
		} catch (RetryException e) {
			doPutLocation(lng, lat);
		}
    }

    public void doArrangeImage(Me me) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "me/pictures");
    	URL requestURL = MivenixConnection.toURL(url);
    	// The order of me.getImages() becomes the order of the "images" array, and that order is
    	// what this PUT sends.
    	JSONObject data = JSONUtil.createImgArray("images", me.getImages());
    	try {
    		MivenixConnection.put(requestURL, data, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			doArrangeImage(me);
		} catch (RetryException e) {
			doArrangeImage(me);
		}
    }
    
    public RecentMessages doGetMessages(int offset) throws MivenixException {
    	// There is no slash between "messages" and the query. Offset 0 gives "messages?offset=0".
    	String url = StringUtils.merge(API_URL, "messages", "?offset=" + offset);
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
    		obj = MivenixConnection.get(requestURL, bearer);
    		if (!(obj instanceof JSONArray)) throw new MivenixException(getErrorString(ERROR_ARRAY, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return doGetMessages(offset);
		} catch (RetryException e) {
			return doGetMessages(offset);
		}
    	return new RecentMessages((JSONArray)obj);
    }

    public void doReportUser(String user_id, String action, String comment) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "report");
    	URL requestURL = MivenixConnection.toURL(url);
    	// The comment text is sent under the plural key "comments", next to "user" and "action".
    	JSONObject data = JSONUtil.createObject("user", user_id, "action", action, "comments", comment);
    	Object obj;
    	try {
    		obj = MivenixConnection.post(requestURL, data, bearer);
    		if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			doReportUser(user_id, action, comment);
		} catch (RetryException e) {
			doReportUser(user_id, action, comment);
		}
    }

    public void doDeleteMatch(String match_id) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "matches/", match_id);
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
			MivenixConnection.delete(requestURL, bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			doDeleteMatch(match_id);
		} catch (RetryException e) {
			doDeleteMatch(match_id);
		}
    }
    
    /**
     * Shares its path with doDeleteMatch and differs only in using GET, returning the match
     * wrapped in Match.
     */
    public Match doGetMatch(String match_id) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "matches/", match_id);
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
    		obj = MivenixConnection.get(requestURL, bearer);
    		if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return doGetMatch(match_id);
		} catch (RetryException e) {
			return doGetMatch(match_id);
		}
    	return new Match((JSONObject)obj);
    }

    public void doVideoChat(String match_id) throws MivenixException {
    	// Posts an empty form body to the match's "video" path. Accepting and hanging up go
    	// through doVideoCall to sub-paths under it.
    	String url = StringUtils.merge(API_URL, "matches/", match_id, "/video");
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
    		MivenixConnection.post(requestURL, new HashMap<String, String>(), bearer);
		} catch (RefreshTokenException e) {
			refreshJWT();
			doVideoChat(match_id);
		} catch (RetryException e) {
			doVideoChat(match_id);
		}
    }
    
    public Skylink doGetSkyLink() throws MivenixException {
    	// Fetches one JSON object from this path and wraps it in Skylink.
    	String url = StringUtils.merge(API_URL, "secrets/skylink");
    	URL requestURL = MivenixConnection.toURL(url);
    	Object obj;
    	try {
    		obj = MivenixConnection.get(requestURL, bearer);
    		if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
		} catch (RefreshTokenException e) {
			refreshJWT();
			return doGetSkyLink();
		} catch (RetryException e) {
			return doGetSkyLink();
		}
        return new Skylink((JSONObject)obj);
    }
    
    public void doSendMessage(String userId, String message) throws MivenixException {
    	String url = StringUtils.merge(API_URL, "messages");
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
	    	// The body is built inside the try, so every repeat rebuilds it from the same userId
	    	// and message.
	    	JSONObject data = JSONUtil.createObject("userId", userId);
	    	JSONUtil.addValue(data, "message", message);
			Object obj = MivenixConnection.post(requestURL, data, bearer);
	    	if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));    		
		} catch (RefreshTokenException e) {
			refreshJWT();
			doSendMessage(userId, message);
		} catch (RetryException e) {
			doSendMessage(userId, message);
		}
    }
    
    /**
     * Posts a video call event for a match.
     * Without a reason no body is sent; otherwise the reason is sent as JSON.
     * @param matchId
     * @param event
     * @param reason
     * @throws MivenixException 
     */
    private void doVideoCall(String matchId, String event, String reason) throws MivenixException {
		// The event name becomes the last path segment. For example, doVideoAccept("7") posts to
		// "matches/7/video/accept".
		String url = StringUtils.merge(API_URL, "matches/", matchId, "/video/", event);
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
        	Object obj;
        	if (reason != null) {
            	JSONObject data = JSONUtil.createObject("reason", reason);
            	obj = MivenixConnection.post(requestURL, data, bearer);
        	} else {
            	// The cast on null picks the HashMap overload of post. Without it, the call would
            	// be ambiguous between the HashMap and JSONObject overloads.
            	obj = MivenixConnection.post(requestURL, (HashMap<String, String>) null, bearer);
        	}
	    	if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));    		
		} catch (RefreshTokenException e) {
			refreshJWT();
			doVideoCall(matchId, event, reason);
		} catch (RetryException e) {
			doVideoCall(matchId, event, reason);
		}
    	
    }
    
	/**
	 * Accepting sends no reason, which means no request body.
	 */
	public void doVideoAccept(String matchId) throws MivenixException {
		doVideoCall(matchId, "accept", null);
	}

	/**
	 * Hanging up sends a JSON body only when a reason is given. A null reason sends none.
	 */
	public void doVideoHangup(String matchId, String reason) throws MivenixException {
		doVideoCall(matchId, "hangup", reason);
	}

	/**
	 * Java requires every platform to support UTF-8, but the checked exception still has to be
	 * handled. It is wrapped as a MivenixException.
	 */
	private String urlEncode(String value) throws MivenixException {
		try {
			// For example, "image/png" becomes "image%2Fpng", because the slash is reserved in a
			// query value.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new MivenixException(e);
		}
	}
	
	public SignedURL doGetGSStorage(String contentType, Boolean isMirrored) throws MivenixException {
	    // Each query value is encoded on its own, while "?", "=" and "&" stay literal. For
	    // "image/png" with isMirrored null, the query is
	    // "contentType=image%2Fpng&resourceType=user%2Fme" with no meta part.
	    String url = StringUtils.merge(API_URL, "v3/secrets/storage/signed_url?",
	    		"contentType=", urlEncode(contentType),
	    		"&resourceType=", urlEncode("user/me"),
	    		(isMirrored == null) ? "" : "&meta=" + urlEncode(JSONUtil.create(isMirrored, "isMirrored").toString()));	    			
    	URL requestURL = MivenixConnection.toURL(url);
    	try {
	    	Object obj = MivenixConnection.get(requestURL, bearer);
	    	// This check tests for an object but reports ERROR_ARRAY in its message.
	    	if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_ARRAY, url));
	        // The content type is passed on so that SignedURL carries the same type that was
	        // signed.
	        return new SignedURL((JSONObject)obj, contentType);
		} catch (RefreshTokenException e) {
			refreshJWT();
			return doGetGSStorage(contentType, isMirrored);
		} catch (RetryException e) {
			return doGetGSStorage(contentType, isMirrored);
		}
	}

	public CheersList doGetCheers(int offset) throws MivenixException {
	    // The offset drives paging, and the radius is always the fixed value written here. The
	    // reply is expected as one JSON object, which CheersList wraps.
	    String url = StringUtils.merge(API_URL, "cheers", "?",
	            "offset=", String.valueOf(offset),
	            "&radius=999999");
        URL requestURL = MivenixConnection.toURL(url);
        try {
            Object obj = MivenixConnection.get(requestURL, bearer);
            if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_ARRAY, url));
            return new CheersList((JSONObject)obj);
        } catch (RefreshTokenException e) {
            refreshJWT();
            return doGetCheers(offset);
        } catch (RetryException e) {
            return doGetCheers(offset);
        }
	}
	
	/**
	 * This overload is picked by its String argument instead of the int offset. It reads a single
	 * account's entry and returns it as an Establishment.
	 */
	public Establishment doGetCheers(String accountId) throws MivenixException {
        String url = StringUtils.merge(API_URL, "cheers/", accountId);
        URL requestURL = MivenixConnection.toURL(url);
        try {
            Object obj = MivenixConnection.get(requestURL, bearer);
            if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
            return new Establishment((JSONObject)obj);
        } catch (RefreshTokenException e) {
            refreshJWT();
            return doGetCheers(accountId);
        } catch (RetryException e) {
            return doGetCheers(accountId);
        }
	}
	
	public Reservation doCheersReservation(String accountId, String productId, String timeslotId, String matchId) throws MivenixException {
        String url = StringUtils.merge(API_URL, "cheers/", accountId, "/", "reservations/");
        URL requestURL = MivenixConnection.toURL(url);
        try {
            // The body links the reservation to a product, a timeslot and a match, under the keys
            // "product", "timeslot" and "match".
            JSONObject data = JSONUtil.createObject("product", productId, "timeslot", timeslotId, "match", matchId);
            Object obj = MivenixConnection.post(requestURL, data, bearer);
            if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));           
            return new Reservation((JSONObject)obj);
        } catch (RefreshTokenException e) {
            refreshJWT();
            return doCheersReservation(accountId, productId, timeslotId, matchId);
        } catch (RetryException e) {
            return doCheersReservation(accountId, productId, timeslotId, matchId);
        }
	}

    public Reservation doUpdateReservation(String accountId, String reservationId, String status) throws MivenixException {
        String url = StringUtils.merge(API_URL, "cheers/", accountId, "/reservations/", reservationId);
        URL requestURL = MivenixConnection.toURL(url);
        try {
            JSONObject data = JSONUtil.createObject("status", status);
            // This is the only request in this class sent with PATCH, and only "status" is in the
            // body.
            Object obj = MivenixConnection.patch(requestURL, data, bearer);
            if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));           
            return new Reservation((JSONObject)obj);
        } catch (RefreshTokenException e) {
            refreshJWT();
            return doUpdateReservation(accountId, reservationId, status);
        } catch (RetryException e) {
            return doUpdateReservation(accountId, reservationId, status);
        }
    }

    public ReservationInfo doReservationInfo(String reservationId) throws MivenixException {
        // Unlike the other reservation calls, this path has no account id, only
        // "cheers/reservations/" followed by the reservation id.
        String url = StringUtils.merge(API_URL, "cheers/", "reservations/", reservationId);
        URL requestURL = MivenixConnection.toURL(url);
        try {
            Object obj = MivenixConnection.get(requestURL, bearer);
            if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));
            return new ReservationInfo((JSONObject)obj);
        } catch (RefreshTokenException e) {
            refreshJWT();
            return doReservationInfo(reservationId);
        } catch (RetryException e) {
            return doReservationInfo(reservationId);
        }
    }

    public void doCheersReview(String accountId, String reservationId, int rating, String notes) throws MivenixException {
        String url = StringUtils.merge(API_URL, "cheers/", accountId, "/reservations/", reservationId, "/reviews");
        URL requestURL = MivenixConnection.toURL(url);
        try {
            JSONObject data = JSONUtil.createObject("notes", notes);
            // The rating is added after the notes as an int value, and the reply is checked for
            // shape and then dropped.
            JSONUtil.addValue(data, "rating", rating);
            Object obj = MivenixConnection.post(requestURL, data, bearer);
            if (!(obj instanceof JSONObject)) throw new MivenixException(getErrorString(ERROR_OBJECT, url));           
        } catch (RefreshTokenException e) {
            refreshJWT();
            doCheersReview(accountId, reservationId, rating, notes);
        } catch (RetryException e) {
            doCheersReview(accountId, reservationId, rating, notes);
        }
    }


}
