/*
 * Converts chat photos between base64 text and PNG files in the app's private storage.
 * base64Encode loads an image from a URI, compresses it to PNG and prefixes MAGIC. An instance
 * takes an id and base64 text through setMessage, after which decode writes the decoded bytes to
 * "<id>.png" via save, and getPhoto reads that file back. recycle drops the held text while
 * keeping the id, so getPhoto still works after it.
 */
package nl.mivenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;

import org.apache.commons.io.IOUtils;

public class PhotoChat {
    public static final String MAGIC = "base64://";
    private Context ctx;
    private String message;
    private String id;

    public PhotoChat(Context context) {
        this.ctx = context;
    }

    public PhotoChat setMessage(String id, String message) {
        this.message=message;
        this.id=id;
        return this;
    }

    public PhotoChat decode() throws MivenixException {
        // Android's Base64 throws IllegalArgumentException on malformed input, which is not
        // wrapped in MivenixException.
        byte[] bytes = Base64.decode(message, Base64.DEFAULT);
        save(bytes);
        return this;
    }

    public PhotoChat recycle() {
        this.message=null;
        return this;
    }


    public Bitmap getPhoto(Context context) {
        // Same name that save writes; openFileOutput stores files under getFilesDir, so both
        // resolve to one file.
        File file=new File(context.getFilesDir(), StringUtils.merge(this.id,".png"));
        if (!file.exists()) {
            return null;
        }
        return ImageUtility.loadFromFile(file.getAbsolutePath());
    }
    private void save(byte[] bytes) throws MivenixException {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier photo saved under the same id.
            fos = ctx.openFileOutput(StringUtils.merge(id, ".png"), Context.MODE_PRIVATE);
            fos.write(bytes);
            fos.close();
        } catch (IOException e) {
            throw new MivenixException(e);
        } finally {
            // Closes the stream if write fails before the explicit close; repeating close after
            // success is harmless.
            IOUtils.closeQuietly(fos);
        }
    }


    public static String base64Encode(Context ctx, Uri uri) throws MivenixException {
        Bitmap bitmap= URLHelper.loadBitmap(ctx, uri);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 99, bos);
        byte[] result=bos.toByteArray();
        String b64=Base64.encodeToString(result, Base64.DEFAULT);
        return MAGIC+b64;
    }

}
