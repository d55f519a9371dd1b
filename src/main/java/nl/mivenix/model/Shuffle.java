/*
 * Shuffle builds one profile from a JSON object. It copies the string fields, reads the age as an
 * int with a text copy, and prefixes a non-empty video value with a media host. It also collects
 * the "shuffled" ids and image hashes, skipping bad entries rather than failing. If no image hash
 * gives an Image, the "profilePicture" URL becomes the only image, and the constructor throws
 * MivenixException when that is empty or malformed. A constructed Shuffle therefore starts with at
 * least one image, which the profile picture getters read at index 0.
 */
package nl.mivenix.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shuffled Date.
 * 
 */
public class Shuffle {
	private String firstName;
	private String facebookID;
	private String aboutMe;
	private int age;
	private String ageString;
	private Date createdAt;
	private Date updatedAt;
	private String video;

	private String relationship;
	private String relationshipInterestedIn;
	private String instagramUsername;
	private String id;
	private ArrayList<String> shuffled;
	private ArrayList<Image> images;

	public Shuffle(JSONObject src) throws MivenixException {

		String ppUrl = "";

		try {

			firstName = JSONUtil.getString("firstName", src);
			facebookID = JSONUtil.getString("facebookId", src);
			aboutMe = JSONUtil.getString("aboutMe", src);

			age = JSONUtil.getInt("age", src);
			// Decimal text form of age kept for display, e.g. age 27 gives "27".
			ageString = "" + age;

			createdAt = null;
			updatedAt = null;

			String tmp = JSONUtil.getString("video", src);
			if (!StringUtils.isEmpty(tmp)) {
				video = StringUtils.merge("https://cdn.media.example/", tmp);
			}

			relationship = JSONUtil.getString("relationship", src);
			relationshipInterestedIn = JSONUtil.getString("relationshipInterestedIn", src);
			instagramUsername = JSONUtil.getString("instagramUsername", src);
			id = JSONUtil.getString("id", src);
			shuffled = new ArrayList<>();
			if (src.has("shuffled")) {
				JSONArray shuffleArr = null;
				try {
					// A non-array "shuffled" value leaves shuffleArr null and the list empty
					// instead of failing the profile.
					shuffleArr = src.getJSONArray("shuffled");
				} catch (JSONException e) {
					// do nothing
				}
				if (shuffleArr != null) {
					for (int i = 0; i < shuffleArr.length(); i++) {
						try {
							// Each non-string entry is skipped on its own, so the remaining ids
							// are still kept.
							shuffled.add(shuffleArr.getString(i));
						} catch (JSONException e) {
							// do nothing
						}
					}
				}
			}

			images = new ArrayList<>();
			if (src.has("images")) {
				JSONArray imageArr = null;
				try {
					imageArr = src.getJSONArray("images");
					for (int i = 0; i < imageArr.length(); i++) {
						try {
							String hash = imageArr.getString(i);
							// Entries equal to the text "null" are skipped; an entry that fails as
							// a string or as an Image is dropped without stopping the loop.
							if (!"null".equals(hash)) {
								Image image = new Image(hash);
								images.add(image);
							}
						} catch (MivenixException | JSONException e) {
							// do nothing
						}
					}
				} catch (JSONException e) {
					// do nothing
				}
			}
			// without images the profile picture is mandatory

			if (images.isEmpty()) {
				// Reached only when no usable image hash was found, so the profile picture URL
				// becomes the single image.
				ppUrl = JSONUtil.getString("profilePicture", src);
				if (StringUtils.isEmpty(ppUrl))
					throw new MivenixException("Profile picture is mandatory (sorry " + firstName + ") ");
				URL profilePictureURL = new URL(ppUrl);
				images.add(new Image(profilePictureURL));
			}
			if (images.isEmpty())
				throw new MivenixException(firstName + " has no images at all");
		} catch (MalformedURLException e) {
				// ppUrl holds the value that failed to parse, so the message shows the bad profile
				// picture URL.
				throw new MivenixException("Invalid profile picture URL: " + ppUrl);
		}
	}

	/**
	 * Gets the images.
	 * 
	 * @return Obtains the images.
	 */
	public ArrayList<Image> getImages() {
		return images;
	}

	/**
	 * Gets the shuffled.
	 * 
	 * @return Obtains the shuffled.
	 */
	public ArrayList<String> getShuffled() {
		return shuffled;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getFacebookID() {
		return facebookID;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	/**
	 * Get Profile Picture URL.
	 * 
	 * @return Obatains the profile picture URL.
	 */
	public URL getProfilePictureURL() {
		// by convention the 1st image
		return images.get(0).getURL();
	}

	/**
	 * Uses the same first-image rule, passing pictureSize through to Image.getURL.
	 */
	public URL getProfilePictureURL(int pictureSize) {
		// by convention the 1st image
		return images.get(0).getURL(pictureSize);
	}

	public String getRelationship() {
		return relationship;
	}

	public String getRelationshipInterestedIn() {
		return relationshipInterestedIn;
	}

	public String getInstagramUsername() {
		return instagramUsername;
	}

	public String getId() {
		return id;
	}

	public int getAge() {
		return age;
	}

	public String getAgeString() {
		return ageString;
	}

	public String getVideo() {
		return video;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(firstName).append(" {");
		sb.append("age").append("=").append(ageString).append(",");
		sb.append("aboutMe").append("=").append(aboutMe).append(",");
		// Images and shuffled ids are reported as counts, e.g. "images #2", not listed in full.
		sb.append("images").append(" #").append(images.size()).append(",");
		sb.append("video").append("=").append(video).append(",");
		sb.append("shuffled").append(" #").append(shuffled.size()).append("}");
		return sb.toString();
	}
}
