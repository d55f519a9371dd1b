/*
 * Builds the current user's profile from a JSON object. Text fields are copied as given, numeric
 * settings go through StringUtils.toInt, flags through Boolean.parseBoolean, and the age is
 * derived from the birth date. Photos come from the "images" array of hashes, with the
 * "profilePicture" URL used only when that array yields none, and the first list element serves as
 * the profile picture. A video hash, when present, is expanded into a full URL and a Uri.
 * Preference setters and arrangeImages change the object later, and Instagram images are attached
 * afterwards through their setter.
 */
package nl.mivenix.model;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me {

    private InstagramImages instagramImages;
    private String firstName;
    private String facebookID;
    private String aboutMe;
    private String fullName;
    private boolean isNewUser;
    private int rating;
    private boolean isBlocked;
    private String gender;
    private String id;
    private String email;
    private int minAgeInterestedIn;
    private int maxAgeInterestedIn;
    private int maxDistanceInterestedIn;
    private String genderInterestedIn;
    private String dateOfBirth;
    private String relationship;
    private String relationshipInterestedIn;
    private String video;
    /**
     * Set together with video and videoHash, and only when the "video" field is non-empty;
     * otherwise all three stay null.
     */
    private Uri myVideo;
	private String videoHash;
	private ArrayList<String> shuffled;
	private ArrayList<Image> images;
	private int age;
	private String ageString;
	private String instagram_username;
	private boolean allowMessageNotification;
	private boolean allowMatchNotification;

	
	public Me(JSONObject src) throws MivenixException {
		firstName = JSONUtil.getString("firstName", src);
		facebookID = JSONUtil.getString("facebookId", src);
		aboutMe = JSONUtil.getString("aboutMe", src);
		// Longer texts keep only their first 140 chars, e.g. a 200-char text keeps chars 0 to 139;
		// setAboutMe does not apply this limit.
		if(aboutMe.length() > 140){
			aboutMe = aboutMe.substring(0, 140);
		}
		fullName = JSONUtil.getString("fullName", src);
		isNewUser = Boolean.parseBoolean(JSONUtil.getString("newUser", src));
		rating = StringUtils.toInt(JSONUtil.getString("rating", src));
		isBlocked = Boolean.parseBoolean(JSONUtil.getString("blocked", src));
		gender = JSONUtil.getString("gender", src);
		id = JSONUtil.getString("id", src);
		email = JSONUtil.getString("email", src);
		minAgeInterestedIn = StringUtils.toInt(JSONUtil.getString("minAgeInterestedIn", src));
		maxAgeInterestedIn = StringUtils.toInt(JSONUtil.getString("maxAgeInterestedIn", src));
		maxDistanceInterestedIn = StringUtils.toInt(JSONUtil.getString("maxDistanceInterestedIn", src));
		genderInterestedIn = JSONUtil.getString("genderInterestedIn", src);
		dateOfBirth = JSONUtil.getString("dateOfBirth", src);
		relationship = JSONUtil.getString("relationship", src);
		relationshipInterestedIn = JSONUtil.getString("relationshipInterestedIn", src);
		String tmp = JSONUtil.getString("video", src);
		if (!StringUtils.isEmpty(tmp)) {
			// The hash is appended to the video host base address to form the full video URL.
			video = StringUtils.merge("https://cdn.videohost.example/", tmp);
			myVideo = Uri.parse(video);
			videoHash = tmp;
		}
		shuffled = new ArrayList<>();
		// A missing "shuffled" key leaves an empty list; any JSONException while reading it aborts
		// construction with MivenixException.
		if (src.has("shuffled")) {
			try {
				JSONArray shuffleArr = src.getJSONArray("shuffled");
				for (int i = 0; i < shuffleArr.length(); i++) {
					shuffled.add(shuffleArr.getString(i));
				}
			} 
			catch (JSONException e) {
				throw new MivenixException(e);
			}
		}
		images = new ArrayList<>();
		if (src.has("images")) {
			try {
				JSONArray imageArr = src.getJSONArray("images");
				for (int i = 0; i < imageArr.length(); i++) {
					String hash = imageArr.getString(i);
					// Entries holding the text "null" are skipped, so the list may be shorter than
					// the array, e.g. ["h1","null","h2"] gives two images.
					if(!"null".equals(hash)) {
						Image image = new Image(hash);
						images.add(image);							
					}
				}
			} 
			catch (JSONException e) {
				throw new MivenixException(e);
			}
		}
		// The profile picture is a fallback only; a link that does not parse as a URL is ignored
		// and leaves the list empty.
		if (images.isEmpty()) {
			String pp = JSONUtil.getString("profilePicture", src);
			try {
				URL ppUrl = new URL(pp);
				Image image = new Image(ppUrl);
				images.add(image);								
			} 
			catch (MalformedURLException e) {}			
		}
		age = StringUtils.getAge(dateOfBirth);
		ageString = String.valueOf(age);
		instagram_username = JSONUtil.getString("instagramUsername", src);
		allowMessageNotification = Boolean.parseBoolean(JSONUtil.getString("allowMessageNotification", src));
		allowMatchNotification = Boolean.parseBoolean(JSONUtil.getString("allowMatchNotification", src));
	}
	
	
	public boolean getAllowMessageNotification() {
		return allowMessageNotification;
	}

	
	public boolean getAllowMatchNotification() {
		return allowMatchNotification;
	}
	

	/**
	 * Moves the image at curPos to the front by swapping it with the current first one, which
	 * makes it the profile picture; e.g. [A,B,C] with curPos 2 becomes [C,B,A]. Positions outside
	 * 0..size-1 leave the list unchanged.
	 */
	public void arrangeImages(int curPos) {
		if (!images.isEmpty()) {
			int last = images.size()-1;
			if (curPos >= 0 && curPos <= last) {
				Image first = images.get(0);
				Image chosen = images.get(curPos);
				images.set(0, chosen);
				images.set(curPos, first);
			}
		}
	}
	
	
	public ArrayList<Image> getImages() {		
		return images;
	}
	
	
	public ArrayList<String> getShuffled() {
		return shuffled;
	}

	
	public String getFirstName() {
		return firstName;
	}
	
	
	public String getFullName() {
		return fullName;
	}	
	

	public String getFacebookID() {
		return facebookID;
	}


	public String getAboutMe() {
		return aboutMe;
	}
	

	/**
	 * The profile picture is whatever image sits at index 0, so arrangeImages changes what this
	 * returns; null when there are no images.
	 */
	public URL getProfilePictureURL() {
		return images.isEmpty() ? null : images.get(0).getURL();
	}

	
	public String getRelationship() {
		return relationship;
	}
	
	
	public String getRelationshipInterestedIn() {
		return relationshipInterestedIn;
	}
	
	
	public String getGenderInterestedIn() {
		return genderInterestedIn;
	}
	
	
	public int getMinAgeInterestedIn() {
		return minAgeInterestedIn;
	}
	
	
	public int getMaxAgeInterestedIn() {
		return maxAgeInterestedIn;
	}
	
	
	public int getMaxDistanceInterestedIn() {
		return maxDistanceInterestedIn;
	}
	
	
	public int getAge() {
		return age;
	}
	
	
	public String getAgeString() {
		return ageString;
	}


	public String getGender() {
		return gender;
	}


	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}


	public void setGenderInterestedIn(String gender) {
		this.genderInterestedIn = gender;
	}


	public String getId() {
		return id;
	}


	public void setInstagramImages(InstagramImages ii) {
		this.instagramImages = ii;
	}
	
	
	public InstagramImages getInstagramImages() {
		return instagramImages;
	}
	

	/**
	 * Stored as given, with no check against the other interest limits.
	 */
	public void setMaxDistanceInterestedIn(int distance) {
		maxDistanceInterestedIn = distance;
	}


	public void setMinAgeInterestedIn(int age) {
		minAgeInterestedIn = age;
	}


	public void setMaxAgeInterestedIn(int age) {
		maxAgeInterestedIn = age;
	}

	
	public String getVideo() {
		return video;
	}

	
	public Uri getVideoUri() {
		return myVideo;
	}
	
	
	public String getVideoHash() {
		return videoHash;
	}


	public String getInstagramUsername() {
		return instagram_username;
	}	

	
	public String getEmail() {
		return email;
	}


	@Override
	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(firstName).append(" {");
    	sb.append("age").append("=").append(ageString).append(",");
		sb.append("id").append("=").append(id).append(",");
		sb.append("gender").append("=").append(gender).append(",");
		sb.append("aboutMe").append("=").append(aboutMe).append(",");
		sb.append("genderInterestedIn").append("=").append(genderInterestedIn).append(",");
		sb.append("relationshipInterestedIn").append("=").append(relationshipInterestedIn).append(",");
		sb.append("relationship").append("=").append(relationship).append(",");		
		sb.append("images").append(" #").append(images.size()).append(",");
		sb.append("video").append("=").append(video).append(",");							
		sb.append("shuffled").append(" #").append(shuffled.size()).append("}");		
		// The full image list is appended after the closing brace, outside the braced summary.
		sb.append("images").append(images.toString());
		return sb.toString();
    }	
	

}
