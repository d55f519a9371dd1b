/*
 * Holds what a match list entry shows: a name, user id, new flag and either an image bitmap or a
 * picture URL, depending on the constructor used.
 */
package nl.mivenix.model;

import android.graphics.Bitmap;

import java.net.URL;

public class MatchViewResult {

	private Bitmap img;
	private String name;
	private String id;
	private URL url;
	private boolean isNew;
	
	public MatchViewResult(URL url, String name, boolean isNew, String userId) {
		this.name = name;
		this.url = url;
		this.isNew = isNew;
		this.id = userId;
	}
	
	public MatchViewResult(Bitmap image, String name, boolean isNew, String userId) {
		this.img = image;
		this.name = name;
		this.isNew = isNew;
		this.id = userId;		
	}
	
	public MatchViewResult(Bitmap image) {
		this.img = image;
	}

	
	public Bitmap getImage() {
		return img;
	}
	
	
	public String getName() {
		return name;
	}

	
	public String getId() {
		return id;
	}
	
	/**
	 * Only instances made with the URL constructor have a url; for the others this call throws
	 * NullPointerException.
	 */
	public String getURL() {
		return url.toString();
	}
	
	public boolean isNew() {
		return isNew;
	}
}
