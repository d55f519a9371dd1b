package nl.mivenix.model;

import java.util.ArrayList;
import java.util.List;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cheers {

	private String id;
	private String name;
	private String location;
	private String primaryImage;
	private Products products;
	private List<Image> images = new ArrayList<Image>();

	/**
	 * Requires an "images" array of hash strings, each turned into a CDN image URL. A missing
	 * array or zero images throws MivenixException. products is never assigned, so getProducts
	 * returns null.
	 */
	public Cheers(JSONObject src) throws MivenixException {

		try {

			JSONArray imgArr;

			id = JSONUtil.getString("id", src);
			name = JSONUtil.getString("name", src);
			location = JSONUtil.getString("location", src);
			primaryImage = JSONUtil.getString("primaryImage", src);
			imgArr = src.getJSONArray("images");

			for (int i = 0; i < imgArr.length(); i++) {
				images.add(new Image(imgArr.getString(i)));
			}
		} catch (JSONException e) {
			throw new MivenixException(e);
		}

		if (images.isEmpty()) {
			throw new MivenixException("No images for this Cheers " + id);
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPrimaryImage() {
		return primaryImage;
	}

	public List<Image> getImages() {
		return images;
	}

	public String getLocation() {
		return location;
	}

	public Products getProducts() {
		return products;
	}
	
	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder();
		hcb.append(name);
		hcb.append(primaryImage);
		return hcb.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {

		if (obj != null) {

			if (obj instanceof Cheers) {
				Cheers o = (Cheers) obj;

				// Compares id, name, location, primary image and image count, but not the image URLs
				// themselves.
				if ((o.getImages().size() == this.getImages().size())
						&& (o.getName().equals(this.getName()))
						&& (o.getPrimaryImage().equals(this.getPrimaryImage()))
						&& (o.getId().equals(this.getId()))
						&& (o.getLocation().equals(this.getLocation()))) {
					return true;
				}
			}
		}

		return false;
	}
}
