/*
 * Parses one establishment's contact details, description, address, location, reservation flag,
 * optional product list and image hashes from JSON into fields that only have getters. Every
 * JSONException inside the constructor is rethrown as MivenixException, so a caller either gets a
 * complete object or none.
 */
package nl.mivenix.model;

import java.util.ArrayList;
import java.util.List;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Establishment {
	private String id;
	private String email;
	private String phone;
	private String name;
	private String description;
	private String address;
	private String location;
	private Products products;
	private Reviews reviews;
	private TimeSlots timeslots;
	private List<Image> images;
	private boolean reservationsEnabled;

	/**
	 * The id falls back to "_id" when "id" is empty. products stays null unless the key is
	 * present. A missing "images" array throws MivenixException, but an empty one is accepted,
	 * unlike Cheers. reviews and timeslots are never assigned.
	 */
	public Establishment(JSONObject src) throws MivenixException {
		try {
			this.id = JSONUtil.getString("id", src);
			
			if (StringUtils.isEmpty(this.id)) {
				this.id = JSONUtil.getString("_id", src);
			}
			this.email = JSONUtil.getString("publicEmail", src);
			this.phone = JSONUtil.getString("phone", src);
			this.name = JSONUtil.getString("name", src);
			this.description = JSONUtil.getString("description", src);
			this.location = JSONUtil.getString("location", src);
			this.address = JSONUtil.getString("address", src);
			this.reservationsEnabled = JSONUtil.getBoolean(
					"reservationsEnabled", src);

			if (src.has("products")) {
				// If "products" is present but is not an array, getJSONArray throws, and the
				// constructor fails instead of leaving products null.
				this.products = new Products(src.getJSONArray("products"));
			}

			// The list is created before reading the array, but if the array is missing, the
			// exception discards the object anyway.
			this.images = new ArrayList<Image>();
			JSONArray arr = src.getJSONArray("images");

			for (int i = 0; i < arr.length(); i++) {
				// Each entry must be a hash string. Image(String) turns it into a CDN URL, and a
				// malformed result throws MivenixException out of the constructor.
				this.images.add(new Image(arr.getString(i)));
			}

		} catch (JSONException e) {
			throw new MivenixException(e);
		}
	}

	public boolean isReservationsEnabled() {
		return reservationsEnabled;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getAddress() {
		return address;
	}

	public String getLocation() {
		return location;
	}

	public Products getProducts() {
		return products;
	}

	public List<Image> getImages() {
		return this.images;
	}
}
