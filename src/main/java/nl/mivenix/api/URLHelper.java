/*
 * Fetches images over HTTPS with the app's own SSL socket factory and decodes them into bitmaps
 * downsampled toward the width and height requested by the data store. If a fetch or decode fails,
 * it falls back to a placeholder image fetched from the CDN, and then to a bundled drawable. URL
 * loading reads the whole body into a byte array, so the bounds pass and the sampled decode share
 * one download. Uri loading instead opens the content twice, because a stream can be read only
 * once. downloadFile copies a URL's body into the app cache directory.
 */
package nl.mivenix.api;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import nl.mivenix.R;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.util.StringUtils;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("deprecation")
public class URLHelper {

	/**
	 * Builds the placeholder URL from the CDN base and the data store's placeholder name. A
	 * malformed URL or a failed fetch yields the bundled portrait drawable instead. decodeStream
	 * returns null for a body it cannot decode, so the result can still be null, which is why
	 * callers check it.
	 */
	private static Bitmap loadPlaceholder(Context c) {
		URL feed;
		try {
			feed = new URL(StringUtils.merge("https://cdn.images.example/",
					MivenixDataStore.getInstance().getPlaceHolder()));
		} catch (MalformedURLException e) {
			return BitmapFactory.decodeResource(c.getResources(),
					R.drawable.portrait);
		}

		Bitmap bitmap = null;

		try {
			HttpsURLConnection connection = (HttpsURLConnection) feed.openConnection();
			// The socket factory has to be set before getInputStream, because that call opens the
			// connection.
			connection.setSSLSocketFactory(MivenixConnection.getSSLSocketFactory());
			InputStream is = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException | SecurityException | MivenixException e) {
			// MivenixException can only come from getSSLSocketFactory here, since no other call in
			// the try declares it.
			bitmap = BitmapFactory.decodeResource(c.getResources(),
					R.drawable.portrait);
		}

		return bitmap;
	}

	public static Bitmap loadPictureFromURL(Context c, URL url)
			throws MivenixException {
		// A null URL skips the network entirely and goes straight to the placeholder.
		return (url == null) ? loadPlaceholder(c) : loadBitmap(c, url);
	}

	/**
	 * Returns null when any IOException occurs. The same name in the cache directory is
	 * overwritten on every call, because the stream is opened with append set to false.
	 */
	public static File downloadFile(Context c, URL url) throws MivenixException {
		FileOutputStream os = null;
		InputStream is = null;

		File answer = null;

		try {
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setSSLSocketFactory(MivenixConnection.getSSLSocketFactory());

			is = connection.getInputStream();

			File outputDir = c.getCacheDir();

			// getFile keeps the path and the query, so "/img/a.jpg?s=1" gives the file name
			// "a.jpg?s=1".
			String[] tokens = url.getFile().split("/");
			answer = new File(outputDir, tokens[tokens.length - 1]);
			answer.createNewFile();

			os = new FileOutputStream(answer, false);

			IOUtils.copy(is, os);
		} catch (IOException e) {
			answer = null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
		return answer;
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds, and the second decodes with a
	 * sample size computed from the data store's requested width and height. A null result falls
	 * back to the placeholder. MivenixException is thrown only if the placeholder is null too.
	 */
	public static Bitmap loadBitmap(Context c, URL url) throws MivenixException {
		Bitmap image = null;
		InputStream is = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		try {
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();

			connection.setSSLSocketFactory(MivenixConnection.getSSLSocketFactory());
			is = connection.getInputStream();

			// Buffering all bytes lets getInfo and decode read the same data without a second
			// request.
			byte[] byteArray = IOUtils.toByteArray(is);

			// In bounds mode the returned bitmap is null and is ignored. Only the outWidth and
			// outHeight written into options feed the sample-size calculation.
			getInfo(options, byteArray);

			image = decode(
					c,
					byteArray,
					ImageUtility.calculateInSampleSize(options,
							MivenixDataStore.getInstance().getReqWidth(),
							MivenixDataStore.getInstance().getReqHeight()));

		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		// Covers both an IOException and a decode that returned null.
		if (image == null) {
			image = loadPlaceholder(c);
			if (image == null)
				throw new MivenixException("Fallback to placeholder failed");
		}

		return image;
	}

	/**
	 * Sets inJustDecodeBounds, so the decode fills only the size fields of options and returns
	 * null. The options object is the real output, and a SecurityException is treated the same as
	 * no result.
	 */
	public static Bitmap getInfo(BitmapFactory.Options options, byte[] byteArray) {
		options.inJustDecodeBounds = true;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length, options);
		} catch (SecurityException se) {
			bitmap = null;
		}

		return bitmap;
	}

	public static Bitmap decode(Context c, byte[] byteArray, int sampling)
			throws MivenixException {
		// A fresh options object keeps the bounds-only flag from the first pass from carrying
		// over, which would otherwise make this decode return no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampling;
		options.inPurgeable = true;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length, options);
		} catch (SecurityException se) {
			// Only a SecurityException triggers the placeholder here. A plain null from
			// undecodable bytes is returned as is.
			bitmap = loadPlaceholder(c);
			if (bitmap == null)
				throw new MivenixException("Fallback to placeholder failed");
		}
		return bitmap;
	}

	/**
	 * The first stream is used up by the bounds pass, so the content is reopened for the real
	 * decode. After an IOException this variant tries no placeholder and returns null.
	 */
	public static Bitmap loadBitmap(Context c, Uri uri) throws MivenixException {
		Bitmap image = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		InputStream is = null;
		ContentResolver cr = c.getContentResolver();
		try {
			is = cr.openAssetFileDescriptor(uri, "r").createInputStream();
			getInfo(options, is);
			// The first stream is closed here, because the finally block only sees the second one.
			is.close();

			is = cr.openAssetFileDescriptor(uri, "r").createInputStream();

			image = decode(
					c,
					is,
					ImageUtility.calculateInSampleSize(options,
							MivenixDataStore.getInstance().getReqWidth(),
							MivenixDataStore.getInstance().getReqHeight()));

		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return image;
	}

	/**
	 * Stream form of the bounds pass. It consumes the stream, which can't be reused afterwards.
	 */
	public static Bitmap getInfo(BitmapFactory.Options options, InputStream is) {
		options.inJustDecodeBounds = true;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (SecurityException se) {
			bitmap = null;
		}
		return bitmap;
	}

	public static Bitmap decode(Context c, InputStream is, int sampling)
			throws MivenixException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampling;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (SecurityException se) {
			bitmap = loadPlaceholder(c);
			if (bitmap == null)
				throw new MivenixException("Fallback to placeholder failed");
		}
		return bitmap;
	}
}
