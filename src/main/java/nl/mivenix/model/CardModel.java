/*
 * Holds a card's title, image string, user id and video string. Title, image and user id can be
 * changed later, while the video is fixed at construction.
 */
package nl.mivenix.model;

public class CardModel {

	private String title;
	private String bitmap;
	private String userid;
	private String video;
	
	/**
	 * The argument order differs from the field order: the image string comes first, then the
	 * title.
	 */
	public CardModel(String bitmap, String title, String userId, String video) {
		this.title = title;
		this.bitmap = bitmap;
		this.userid = userId;
		this.video = video;
		
	}

	public void setBitmap(String b) {
		bitmap = b;
	}
	
	public void setTitle(String t) {
		title = t;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getBitmap() {
		return bitmap;
	}
	
	public void setUserID(String u) {
		userid = u;
	}
	
	public String getUserID() {
		return userid;
	}

	public String getVideo() {
		return video;
	}
}
