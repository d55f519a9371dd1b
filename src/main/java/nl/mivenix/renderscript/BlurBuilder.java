/*
 * Makes a blurred copy of a bitmap. It scales the picture to 40% on each side and makes a mutable
 * ARGB_8888 copy. It then box-blurs the pixel array with radius 8, first along rows and then along
 * columns, and writes the result back into that copy.
 */
package nl.mivenix.renderscript;

import android.content.Context;
import android.graphics.Bitmap;

/** Blurs a picture for a background: scaled down, then a box blur over rows and columns. */
public final class BlurBuilder {
	private static final float BITMAP_SCALE = 0.4f;
	private static final int BLUR_RADIUS = 8;

	private BlurBuilder() {
	}

	public static Bitmap blur(Context context, Bitmap image) {
		// Math.max keeps at least one pixel per side: 2x2 gives round(0.8)=1 each way, and
		// 1000x500 gives 400x200.
		int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
		int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
		Bitmap output = Bitmap.createScaledBitmap(image, width, height, false).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[width * height];
		output.getPixels(pixels, 0, width, 0, 0, width, height);
		// For rows, a line is width pixels long with step 1, and the next row starts width further
		// on. For columns, the lengths swap: a line is height pixels long with step width, and the
		// next column starts 1 further on.
		boxBlur(pixels, width, height, 1, width);
		boxBlur(pixels, height, width, width, 1);
		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}

	/** Averages each pixel with its neighbours along lines of the given length and steps. */
	private static void boxBlur(int[] pixels, int length, int lines, int step, int lineStep) {
		// The line is copied first because averages are written back into pixels, and later
		// positions must still read the original values.
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			int start = l * lineStep;
			for (int i = 0; i < length; i++) {
				line[i] = pixels[start + i * step];
			}
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at both ends, so n counts only pixels in range: 9 at i=0,
				// 17 in the middle of a long line.
				for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++, n++) {
					a += line[k] >>> 24;
					r += (line[k] >> 16) & 0xff;
					g += (line[k] >> 8) & 0xff;
					b += line[k] & 0xff;
				}
				pixels[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
