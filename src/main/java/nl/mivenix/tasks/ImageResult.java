/*
 * Pairs a decoded bitmap with the address it was loaded from. Each constructor fills only one of
 * urlStr and url, so the other stays null.
 */
package nl.mivenix.tasks;

import android.graphics.Bitmap;

import java.net.URL;

public class ImageResult {
    public Bitmap image;
    public String urlStr;
    public URL url;

    public ImageResult(Bitmap img, String url) {
        this.image = img;
        this.urlStr = url;
    }

    public ImageResult(Bitmap img, URL url) {
        this.image = img;
        this.url = url;
    }
}
