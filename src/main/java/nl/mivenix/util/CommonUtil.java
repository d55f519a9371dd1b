/*
 * Static helpers for camera image files, network state, random numbers, dp-to-pixel sizes, image
 * URL arrays and a promo background path. createImageFile records the new file in two static
 * fields. The getCurrentPhotoPath and getCurrentPhotoFilePath getters read those fields back, so
 * they only hold a value after a successful createImageFile call.
 */
package nl.mivenix.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Image;
import nl.mivenix.model.InstagramImage;

public class CommonUtil {

	/**
	 * Both fields are written together by createImageFile and shared by every caller in the
	 * process. A new call overwrites the previous file's location.
	 */
	private static String mCurrentPhotoFilePath;
	private static Uri mCurrentPhotoPath;

	/**
	 * An interrupt ends the sleep early and is swallowed, and the thread's interrupt status stays
	 * cleared.
	 */
	public static void sleep(long seconds) {
		try {
			TimeUnit.SECONDS.sleep(seconds);
		} catch (InterruptedException ignore) {
		}
	}

	/**
	 * Creates an empty file named Mivenix_yyyyMMdd_HHmmss_<random>.jpg in the public
	 * Pictures/Mivenix folder, creating the folder if needed. A folder that cannot be created and
	 * an IOException both surface as MivenixException.
	 */
	public static File createImageFile() throws MivenixException {
		File storageDir;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "Mivenix_" + timeStamp + "_";
		try {
			storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mivenix");
			if ((!storageDir.exists()) && (!storageDir.mkdirs())) {
				throw new MivenixException("Failed to create directory");
			}
			// createTempFile inserts a random number between the prefix and ".jpg", so two calls
			// within the same second still get distinct names.
			File image = File.createTempFile(imageFileName, ".jpg", storageDir);
			mCurrentPhotoPath = Uri.fromFile(image);
			mCurrentPhotoFilePath = image.getAbsolutePath();
			return image;
		} catch (IOException e) {
			throw new MivenixException(e);
		}

	}

	/**
	 * Throws until createImageFile has succeeded at least once.
	 */
	public static Uri getCurrentPhotoPath() throws MivenixException {
		if (mCurrentPhotoPath == null) {
			throw new MivenixException("Storage path not set");
		}
		return mCurrentPhotoPath;
	}

	/**
	 * Returns null when no image file has been created yet.
	 */
	public static String getCurrentPhotoFilePath() {
		return mCurrentPhotoFilePath;
	}

	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			// Only the CONNECTED state counts, so a network that is still connecting reports
			// false.
			if ((activeNetwork != null) && (activeNetwork.getState() == NetworkInfo.State.CONNECTED)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The bound is max - min + 1, which makes both ends inclusive. For example, min 1 and max 6
	 * gives nextInt(6) + 1, a value from 1 to 6. If min > max the bound is not positive, and
	 * nextInt throws IllegalArgumentException. A new Random is seeded from the current millisecond
	 * on each call.
	 */
	public static int randInt(int min, int max) {
		Random rand = new Random((new Date()).getTime());
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Scales by densityDpi / 160. For example, at 480 dpi the factor is 3, so 54 dp gives 162 px
	 * and 70 dp gives 210 px. The callers below cast the result to int, which truncates any
	 * fraction.
	 */
	public static float convertDpToPixel(Resources r, float dp) {
		DisplayMetrics metrics = r.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static int getThumbWidth2(Resources resources) {
		return (int) convertDpToPixel(resources, 54f);
	}

	public static int getThumbHeight2(Resources resources) {
		return (int) convertDpToPixel(resources, 54f);
	}

	public static int getThumbWidth(Resources resources) {
		return (int) convertDpToPixel(resources, 70f);
	}

	public static int getThumbHeight(Resources resources) {
		return (int) convertDpToPixel(resources, 70f);
	}

	public static int getMatchWidth(Resources resources) {
		return (int) convertDpToPixel(resources, 100f);
	}

	public static int getMatchHeight(Resources resources) {
		return (int) convertDpToPixel(resources, 115f);
	}

	/**
	 * An empty list returns null rather than an empty array.
	 */
	public static String[] getImageURLs(List<Image> images) {
		String[] urls = null;
		if (!images.isEmpty()) {
			int len = images.size();
			urls = new String[len];
			for (int i = 0; i < len; i++) {
				urls[i] = images.get(i).getURLStr();
			}
		}
		return urls;
	}

	/**
	 * The first pass counts non-dummy images so the array fits exactly. The second pass fills it
	 * in list order. An empty list returns null, while a list holding only dummies returns an
	 * array of length 0.
	 */
	public static String[] getInstagramImageURLs(ArrayList<InstagramImage> images) {
		String[] urls = null;
		if (!images.isEmpty()) {
			int len = 0;
			int i = 0;
			for (final InstagramImage img : images) {
				if (!img.isDummy()) {
					len++;
				}
			}
			urls = new String[len];
			for (final InstagramImage img : images) {
				if (!img.isDummy()) {
					urls[i] = img.getStandard().getURLStr();
					i++;
				}
			}
		}
		return urls;
	}

	public static String getPromoBGLocation(Context context) {
		// Passes the application's internal files directory and "/promobg.png" to
		// StringUtils.merge.
		return StringUtils.merge(context.getApplicationContext().getFilesDir().getAbsolutePath(), "/promobg.png");
	}

	/**
	 * Only builds the File object. It does not check whether the file exists.
	 */
	public static File getPromoBG(Context context) {
		return new File(getPromoBGLocation(context));
	}

}
