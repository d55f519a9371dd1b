/*
 * JSON helpers over org.json. The getters with a default value return "", false or 0 when a field
 * is missing or has the wrong type. getArray, getObject and the builders turn JSONException into
 * MivenixException instead, so callers see a single exception type for JSON failures.
 */
package nl.mivenix.util;

import java.util.ArrayList;
import java.util.Map;

import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	/**
	 * A value read back as this exact text is treated like a missing field.
	 */
	private static final String NULL = "null";

	/**
	 * A missing field or a wrong type becomes a MivenixException.
	 */
	public static JSONArray getArray(String field, JSONObject source) throws MivenixException {
		try {
			return source.getJSONArray(field);
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}
	
	public static JSONObject getObject(String field, JSONObject source) throws MivenixException {
		try {
			return source.getJSONObject(field);
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}



	/**
	 * A missing field, a conversion failure or the text "null" all give the empty string.
	 */
	public static String getString(String field, JSONObject object) {
		String string = "";
		try {
			string = object.getString(field);
			if (NULL.equals(string)) {
				string = "";
			}
		} catch (JSONException e) {
		}
		return string;
	}

	public static boolean getBoolean(String field, JSONObject object) {
		boolean b = false;
		try {
			b = object.getBoolean(field);
		} catch (JSONException e) {
		}
		return b;
	}

	/**
	 * A missing field or a value that cannot be read as an int gives 0, the same as a stored zero.
	 */
	public static int getInt(String field, JSONObject object) {
		int t = 0;
		try {
			t = object.getInt(field);
		} catch (JSONException e) {
		}
		return t;
	}

	/**
	 * For example, name "images" with two images gives {"images": [hash1, hash2]}. An empty list
	 * gives an empty array under the name.
	 */
	public static JSONObject createImgArray(String name, ArrayList<Image> images) throws MivenixException {
		JSONArray arr = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			for (Image img : images) {
				arr.put(img.getHash());
			}
			obj.put(name, arr);
			return obj;
		} catch (JSONException e) {
			throw new MivenixException(e);
		}

	}
	
	public static JSONObject createDeviceMeta() throws MivenixException {
		JSONObject o = new JSONObject();
		try {
			o.put("brand", android.os.Build.BRAND);
			o.put("device", android.os.Build.DEVICE);
			o.put("model", android.os.Build.MODEL);
			o.put("id", android.os.Build.ID);
			o.put("product", android.os.Build.PRODUCT);
			o.put("sdk", android.os.Build.VERSION.SDK);
			o.put("release", android.os.Build.VERSION.RELEASE);
			o.put("incremental", android.os.Build.VERSION.INCREMENTAL);
			return o;
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Mutates src in place and returns that same instance for chaining.
	 */
	public static JSONObject appendObject(JSONObject src,String name,JSONObject obj) throws MivenixException {
		try {
			src.put(name, obj);
			return src;
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Copies every map entry as a string value. The result follows the map's key order only as far
	 * as JSONObject keeps insertion order.
	 */
	public static JSONObject createObject(Map<String,String> data) throws MivenixException {
		JSONObject obj = new JSONObject();
		for (final String name : data.keySet()) {
			try {
				obj.put(name, data.get(name));
			} catch (JSONException e) {
				throw new MivenixException(e);
			}	
		}
		return obj;
	}
	/**
	 * The caller picks both key names. org.json rejects NaN and infinite doubles, which surface as
	 * MivenixException.
	 */
	public static JSONObject createLocationObject(String lat,double gLat,String lng, double gLng) throws MivenixException {
		JSONObject obj = new JSONObject();
		try {
			obj.put(lat, gLat);
			obj.put(lng, gLng);
			return obj;		
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}
	
	public static JSONObject create(boolean value, String name) throws MivenixException {
		JSONObject obj = new JSONObject();
		try {
			obj.put(name,value);
			return obj;
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * Reads arguments as key, value pairs. For example, ("a", "1", "b", "2") gives
	 * {"a":"1","b":"2"}, and a repeated key keeps its last value. An odd count reaches params[i +
	 * 1] past the end and throws ArrayIndexOutOfBoundsException, which the catch does not handle.
	 */
	public static JSONObject createObject(String...params) throws MivenixException {
		JSONObject obj = new JSONObject();
		int i=0;
		while (i<params.length) {
			try {
				obj.put(params[i],params[i+1]);
				i += 2;
			} catch (JSONException e) {
				throw new MivenixException(e);
			}	
		}
		return obj;
	}
	
	/**
	 * Both overloads write into the given object and overwrite any existing value under fieldname.
	 */
	public static void addValue(JSONObject object,String fieldname,int value) throws MivenixException {
		try {
			object.put(fieldname, value);
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	public static void addValue(JSONObject object,String fieldname,String value) throws MivenixException {
		try {
			object.put(fieldname, value);
		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}
	


	/**
	 * Returns null when the text is not a valid JSON object, so callers must check for null.
	 */
	public static JSONObject createFromString(String data) {
		JSONObject object = null;
		try {
			object = new JSONObject(data);
		} catch (JSONException e) {
		}
		return object;
	}

}
