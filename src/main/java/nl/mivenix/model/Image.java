/*
 * Holds an image reference built from a ready URL, from a bare hash, or from a JSON record. The
 * last two build the URL from the CDN base followed by the hash. getURL(size) picks a
 * size-suffixed variant, and a Bitmap slot lets callers cache the decoded image on the same
 * object. hashCode is derived from the URL's text.
 */
package nl.mivenix.model;

import android.graphics.Bitmap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONObject;

public class Image {

	private String id;
	private int order;
	private String filename;
	private String hash;
	private String filetype;
	private int filesize;
	private Date createdAt;
	private Date updatedAt;
	private String createdBy;
	private URL url;
	private Bitmap bitmap;

	/**
	 * This constructor leaves the hash and all metadata null or zero.
	 */
	public Image(URL url) {
		this.url = url;
	}

	public Image(String hash) throws MivenixException {
		try {
			this.url = new URL("https://cdn.images.example/" + hash);
			this.hash = hash;
		} catch (MalformedURLException e) {
			throw new MivenixException(e);
		}
	}

	/**
	 * The dates and bitmap are always null after parsing, and only the hash is used to build the
	 * URL.
	 */
	public Image(JSONObject src) throws MivenixException {
		this.hash = JSONUtil.getString("hash", src);
		this.filename = JSONUtil.getString("filename", src);
		this.createdBy = JSONUtil.getString("createdBy", src);
		this.hash = JSONUtil.getString("hash", src);
		this.filetype = JSONUtil.getString("filetype", src);
		this.filesize = JSONUtil.getInt("filesize", src);
		this.filename = JSONUtil.getString("filename", src);
		this.order = JSONUtil.getInt("order", src);
		this.id = JSONUtil.getString("id", src);

		this.createdAt = null;
		this.updatedAt = null;
		this.bitmap = null;

		try {
			this.url = new URL("https://cdn.images.example/" + this.hash);
		} catch (MalformedURLException e) {
			throw new MivenixException(e);
		}
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getHash() {
		return hash;
	}

	public String getFilename() {
		return filename;
	}

	public String getFiletype() {
		return filetype;
	}

	public int getFilesize() {
		return filesize;
	}

	public int getOrder() {
		return order;
	}

	public String getId() {
		return id;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public URL getURL() {
		return this.url;
	}

	/**
	 * Size 0 gives the 128 by 128 suffix, 1 gives width 256, 2 gives 512 by 512 and 3 gives width
	 * 1024. Any other size keeps the suffix empty, and a malformed result falls back to the stored
	 * URL.
	 */
	public URL getURL(int size) {

		String wid = "";

		switch (size) {
			case 0:
				wid = "_w128_h128";
				break;
			case 1:
				wid = "_w256";
				break;
			case 2:
				wid = "_w512_h512";
				break;
			case 3:
				wid = "_w1024";
				break;
		}

		URL url = null;

		try {
			url = new URL(StringUtils.merge("https://cdn.images.example/", this.hash, wid));
		} catch (MalformedURLException e) {
			url = this.getURL();
		}

		return url;
	}

	public String getURLStr() {
		return this.url.toString();
	}

	@Override
	public String toString() {
		// The concatenation prints "null" rather than throwing when no URL is set.
		return "" + this.url;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	@Override
	public int hashCode() {
		String value = this.url.toString();

		// Starts at 7 and multiplies by 31 per character, wrapping on overflow. For "ab":
		// 7×31+97=314, then 314×31+98=9832.
		int h = 7;
		int n = value.length();

		for (int i = 0; i < n; i++) {
			h = 31 * h + value.charAt(i);
		}

		return h;
	}
}
