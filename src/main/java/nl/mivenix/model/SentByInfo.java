package nl.mivenix.model;

import java.util.ArrayList;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sent By Information.
 * 
 */
public class SentByInfo {

	private String createdAt;

	private String id;

	private String firstName;

	private String status;

	private String aboutMe;

	private ArrayList<Image> images;

	/**
	 * Constructs a Sent By information.
	 * 
	 * @throws MivenixException
	 */
	public SentByInfo(JSONObject src) throws MivenixException {

		createdAt = JSONUtil.getString("createdAt", src);
		id = JSONUtil.getString("id", src);
		firstName = JSONUtil.getString("firstName", src);
		status = JSONUtil.getString("status", src);

		aboutMe = JSONUtil.getString("aboutMe", src);

		// images is never null; it stays empty when "images" is absent.
		images = new ArrayList<>();
		if (src.has("images")) {
			JSONArray imageArr = null;
			try {
				imageArr = src.getJSONArray("images");
				for (int i = 0; i < imageArr.length(); i++) {
					String hash = imageArr.getString(i);
					// Entries equal to the string "null" are skipped rather than turned into an
					// Image.
					if (!"null".equals(hash)) {
						Image image = new Image(hash);
						images.add(image);
					}
				}
			} catch (JSONException e) {
				// A non-array "images" value or a non-string entry aborts the whole object. A
				// MivenixException from Image also propagates, unlike in Shuffle.
				throw new MivenixException(e);
			}
		}
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getStatus() {
		return status;
	}

	public String getId() {
		return id;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * Gets the user images.
	 * 
	 * @return Obtains the user images.
	 */
	public ArrayList<Image> getImages() {
		return images;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Output holds only id, images and status.
		StringBuilder sb = new StringBuilder();
		sb.append("{id=").append(id);
		sb.append(",{images=").append(images.toString()).append("}");
		sb.append(",status=").append(status);
		sb.append("}");
		return sb.toString();
	}
}
