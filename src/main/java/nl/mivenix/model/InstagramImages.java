package nl.mivenix.model;

import java.util.ArrayList;

import nl.mivenix.api.MivenixException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Ordered list of images parsed from a JSON array, kept in array order.
 */
public class InstagramImages {
	
	private String createdAt;
	private ArrayList<InstagramImage> images;
	
	
	public InstagramImages(JSONArray src) throws MivenixException {
		images = new ArrayList<InstagramImage>();
		InstagramImage img;
		// An entry that is not a JSON object aborts the whole list with a MivenixException. An
		// empty array gives an empty list.
		for (int i = 0; i < src.length(); i++) {
			try {
				img = new InstagramImage(src.getJSONObject(i));
				images.add(img);
			} 
			catch (JSONException e) {
				throw new MivenixException(e);
			}
		}		
	}

	
	public ArrayList<InstagramImage> get() {
		return images;
	}
	
	
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	for (InstagramImage img : images) {
    		sb.append(img.toString());
    	}		
    	return sb.toString();
    }	
	
	
}
