/*
 * Static bitmap helpers for scaling, square cropping, thumbnails, mirroring, blurring, reading a
 * video frame or image bounds, and saving camera bytes as JPEG. Thumbnails chain scaleAR_h into
 * cropCenter, and getInfo pairs with calculateInSampleSize to pick a sample size before a full
 * decode.
 */
package nl.mivenix.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.mivenix.api.MivenixException;
import nl.mivenix.renderscript.BlurBuilder;
import nl.mivenix.util.CommonUtil;

public class ImageUtility {

    /**
     * Scales to dstWidth keeping the aspect ratio. Example: 400x300 to 200 gives m = 2, width 200
     * and height 150; for a portrait source the branch computes sH / m, the same height that nW *
     * ratio already gives.
     */
    public static Bitmap scaleImage(Bitmap source, int dstWidth, int dstHeight) {
        // Calculate the ratio for original
        double sW = (double) source.getWidth();
        double sH = (double) source.getHeight();
        double ratio = sH / sW;

        double m = sW / dstWidth;

        double nW = sW / m;
        double nH = nW * ratio;

        // Set the new size portrait mode: the height scales by the same factor as the width
        if (sH > sW) {
            nH = sH / m;
        }

        double newWidth = Math.floor(nW);
        double newHeight = Math.floor(nH);

        return Bitmap.createScaledBitmap(source,
                (int) newWidth,
                (int) newHeight,
                true);
    }

    /**
     * Scales to dstWidth through a matrix, truncating the height. Example: 1000x600 to 250 gives
     * ratio 4, newHeight 150 and both scales 0.25, so a 250x150 bitmap.
     */
    public static Bitmap scaleAR(Bitmap source, int dstWidth) {
        int width = source.getWidth();
        int height = source.getHeight();
        // CALCULATE THE SCALE
        float scaleWidth = ((float) dstWidth) / width;

        // calculate the scaled height of the image
        float ratio = (float) source.getWidth() / (float) dstWidth;
        int newHeight = (int) ((height) / ratio);
        float scaleHeight = ((float) newHeight) / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();

        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    /**
     * Scales to dstHeight keeping the aspect ratio, with int truncation. Example: 800x400 to 200
     * gives scale 0.5 and a 400x200 bitmap.
     */
    public static Bitmap scaleAR_h(Bitmap source, int dstHeight) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        float scale = ((float) dstHeight / (float) srcHeight);

        int destHeight = (int) ((float) srcHeight * scale);
        int destWidth = (int) ((float) srcWidth * scale);

        return Bitmap.createScaledBitmap(source, destWidth, destHeight, true);
    }

    /**
     * Cuts a centred square whose side is the shorter edge. Example: 400x300 starts at x = 200 -
     * 150 = 50 and keeps 300x300.
     */
    public static Bitmap cropCenter(Bitmap srcBmp) {
        Bitmap dstBmp = null;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );

        } else {

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    public static Bitmap createThumbnail(Resources resources, Bitmap src) {
        // The height is set to 180dp first, so a landscape or square source yields a 180dp square,
        // while a portrait one yields a square as wide as its scaled width.
        Bitmap tmp = scaleAR_h(src, (int) CommonUtil.convertDpToPixel(resources, 180f));
        return cropCenter(tmp);
    }

    public static Bitmap createThumbnail(Bitmap src, int hei) {
        Bitmap tmp = scaleAR_h(src, hei);
        return cropCenter(tmp);
    }


    /**
     * With inJustDecodeBounds set, BitmapFactory fills options.outWidth and outHeight and returns
     * null, so the answer is in options. The flag stays true, so it must be reset before a full
     * decode; a SecurityException also gives null.
     */
    public static Bitmap getInfo(BitmapFactory.Options options, InputStream is) {
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (SecurityException ignored) {

        }

        return bitmap;
    }

    public static Bitmap getFirstFrame(String source, int maxWidth) {
        Bitmap thumb;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(source);
        // Takes the frame at time 0; release comes before the null check, so the retriever is
        // freed either way.
        thumb = retriever.getFrameAtTime(0);
        try {
            retriever.release();
        } catch (IOException ignored) {
        }

        if (thumb == null)// some times it is not possible for any reason to read a frame
            return null;
        return scaleAR(thumb, maxWidth);
    }


    public static Bitmap applyBlur(Bitmap source, Context ctx) {
        return BlurBuilder.blur(ctx, source);
    }

    public static Bitmap loadFromFile(String source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(source, options);
    }

    /**
     * Mirrors left to right: an x scale of -1 about the centre keeps the result in the same
     * bounds.
     */
    public static Bitmap vflip(Bitmap bmp) {
        Matrix m = new Matrix();
        // Mirror the whole image
        m.postScale(-1, 1, bmp.getWidth() / 2, bmp.getHeight() / 2);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    public static void save(byte[] bytes, int degrees, File file) throws MivenixException {
        Bitmap bitmapPicture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Matrix matrix = new Matrix();
        // Rotation applies first, then the mirror about the decoded bitmap's centre; createBitmap
        // shifts the mapped result to start at the origin, so the output size follows the
        // rotation.
        matrix.postRotate(degrees);
        // Mirror the whole image
        matrix.postScale(-1, 1, bitmapPicture.getWidth() / 2, bitmapPicture.getHeight() / 2);
        Bitmap correctBmp = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrix, true);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            correctBmp.compress(Bitmap.CompressFormat.JPEG, 99, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            // IOException from opening, writing or closing is rethrown wrapped as MivenixException.
            throw new MivenixException(e);
        }

    }

    /**
     * Reads outWidth and outHeight, so options must come from a bounds-only decode such as
     * getInfo. Example: 4000x3000 asking 1000x750 halves to 2000x1500; sizes 1 and 2 pass, 4 fails
     * (500 < 1000), so 4 is returned and the decode is 1000x750. An image already within the
     * request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) >= reqHeight)
                    && ((halfWidth / inSampleSize) >= reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

}
