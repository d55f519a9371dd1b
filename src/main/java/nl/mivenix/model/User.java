/*
 * Builds one user profile from a server JSON object, fills every field in the constructor and
 * leaves the object read-only afterwards except for the image set attached later through
 * setInstagramImages. Scalar fields come straight from JSONUtil lookups. The "shuffled", "images"
 * and "mutualLikes" arrays are copied into lists, and any JSON error in them is rethrown as
 * MivenixException. The profile picture accessors read the first parsed image, so their result
 * depends on how the images array was filtered.
 */
package nl.mivenix.model;

import java.net.URL;
import java.util.ArrayList;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.MutualLikeSort;
import nl.mivenix.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters return the internal lists themselves, so a caller that changes them changes this user.
 */
public class User {
    private String id;
    private String firstName;
    private String aboutMe;
    private String instagramUsername;
    /**
     * Holds a full URL built from a fixed CDN prefix, or null when the payload has no video or an
     * empty one.
     */
    private String video;

    private String relationship;
    private String relationshipInterestedIn;
    private String facebookID;

    private String ageStr;
    /**
     * Parsed from ageStr at the end of the constructor; ageStr keeps the raw text for display.
     */
    private int age;

    private ArrayList<Image> images;
    private ArrayList<String> shuffled;
    private InstagramImages instagramImages;
    private ArrayList<String> mutualLikes;

    public User(JSONObject source) throws MivenixException {
        firstName = JSONUtil.getString("firstName", source);
        facebookID = JSONUtil.getString("facebookId", source);
        aboutMe = JSONUtil.getString("aboutMe", source);
        relationship = JSONUtil.getString("relationship", source);
        relationshipInterestedIn = JSONUtil.getString("relationshipInterestedIn", source);
        // Created before parsing so getShuffled returns an empty list, not null, when the key is
        // absent.
        shuffled = new ArrayList<>();
        instagramUsername = JSONUtil.getString("instagramUsername", source);
        String tmp = JSONUtil.getString("video", source);
        // The prefix is added only for a non-empty value, so an empty "video" leaves the field
        // null instead of becoming a bare prefix.
        if (!StringUtils.isEmpty(tmp))
            video = StringUtils.merge("https://cdn.media-host.example/", tmp);
        id = JSONUtil.getString("id", source);
        // A malformed array stops construction with a MivenixException instead of producing a
        // partial user.
        if (source.has("shuffled")) {
            try {
                JSONArray shuffleArr = source.getJSONArray("shuffled");
                for (int i=0; i<shuffleArr.length(); i++) {
                    shuffled.add(shuffleArr.getString(i));
                }
            } catch (JSONException e) {
                throw new MivenixException(e);
            }
        }
        // Like shuffled and mutualLikes, the list exists even when the key is missing, so the
        // getters never return null.
        images = new ArrayList<>();
        if (source.has("images")) {
            try {
                JSONArray imageArr = source.getJSONArray("images");
                for (int i=0; i<imageArr.length(); i++) {
                    String hash = imageArr.getString(i);
                    // Entries whose text is "null" are skipped, so every stored Image has a real
                    // hash and index 0 is the first real picture. For example, ["null","ab"]
                    // yields one image, built from "ab".
                    if (!"null".equals(hash)) {
                        Image image = new Image(hash);
                        images.add(image);
                    }
                }
            } catch (JSONException e) {
                throw new MivenixException(e);
            }
        }

        mutualLikes = new ArrayList<>();
        if (source.has("mutualLikes")) {
            try {
                JSONArray mlArr = source.getJSONArray("mutualLikes");
                for (int i=0; i<mlArr.length(); i++) {
                    String item = mlArr.getString(i);
                    // Duplicates are dropped and the first occurrence keeps its place:
                    // ["a","b","a"] becomes ["a","b"] before sorting.
                    if (!mutualLikes.contains(item))
                        mutualLikes.add(item);
                }
                // The deduplicated list is replaced by the list that MutualLikeSort returns, so
                // the stored order is the one that class produces.
                MutualLikeSort mls = new MutualLikeSort(mutualLikes, 34);
                mutualLikes = mls.get();

            } catch (JSONException e) {
                throw new MivenixException(e);
            }
        }
        ageStr = JSONUtil.getString("age", source);
        // A non-numeric age makes parseInt throw NumberFormatException, which is not wrapped in
        // MivenixException.
        age = Integer.parseInt(ageStr);
    }

    public String getId() { return id; }
    public ArrayList<Image> getImages() { return images; }
    public String getInstagramUsername() { return instagramUsername; }
    public ArrayList<String> getMutualLikes() { return mutualLikes; }
    public ArrayList<String> getShuffled() { return shuffled; }

    public String getFirstName() { return firstName; }
    public String getAboutMe() { return aboutMe; }
    /**
     * Returns null when the user has no images, so callers must check before loading the picture.
     */
    public URL getProfilePictureURL() { return images.isEmpty() ? null : images.get(0).getURL(); }
    public URL getProfilePictureURL(int size) { return images.isEmpty() ? null : images.get(0).getURL(size); }
    public String getRelationship() { return relationship; }
    public String getRelationshipInterestedIn() { return relationshipInterestedIn; }
    public int getAge() { return age; }
    public String getAgeString() { return ageStr; }
    public void setInstagramImages(InstagramImages ii) { instagramImages = ii; }
    public InstagramImages getInstagramImages() { return instagramImages; }
    public String getVideo() { return video; }

    /**
     * Shows the Instagram images only when they have been attached; otherwise that part is left
     * out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("user { id=").append(id);
        sb.append(",firstName=").append(firstName);
        sb.append(",about=").append(aboutMe);
        sb.append(",images={").append(images.toString());
        sb.append(",video=").append(video);
        if (instagramImages != null)
            sb.append(",instagramImages={").append(instagramImages.toString()).append("}");
        return sb.toString();
    }
}
