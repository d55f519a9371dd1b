/*
 * Decodes a raw GIF resource into a Movie. While a movie is set, each draw shows the frame for the
 * time elapsed since the first draw, scaled to fit and centred, then requests the next frame, so
 * the view redraws continuously while shown. Without a movie, drawing is left to ImageView and its
 * fallback bitmap.
 */
package nl.mivenix.android;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * An image view that plays a GIF from res/raw with android.graphics.Movie. Where no Movie can be
 * decoded it shows the GIF's first frame.
 */
public class AnimatedGifImageView extends ImageView {

    public enum TYPE {
        FIT_CENTER
    }

    private Movie movie;
    private long movieStart;

    public AnimatedGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws on a software canvas only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setAnimatedGif(int rawResourceId, TYPE type) {
        setScaleType(ScaleType.FIT_CENTER);
        InputStream is = getResources().openRawResource(rawResourceId);
        // This stream is read here and then closed, which is why the fallback opens the resource a
        // second time.
        movie = Movie.decodeStream(is);
        IOUtils.closeQuietly(is);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            movie = null;
            is = getResources().openRawResource(rawResourceId);
            setImageBitmap(BitmapFactory.decodeStream(is));
            IOUtils.closeQuietly(is);
        } else {
            setImageDrawable(null);
        }
        // Zero means not started yet; the next onDraw records the start, so playback begins at the
        // first frame when the view first draws, not when the GIF is loaded.
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // Movie can report a duration of 0; the 1000 ms fallback keeps the modulo below from
        // dividing by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // Elapsed time wraps at the duration: 2500 ms elapsed with a 1000 ms GIF draws the frame
        // at 500 ms.
        movie.setTime((int) ((now - movieStart) % duration));
        // FIT_CENTER: scaled to fit the view, centred.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules the next draw for the next display frame, so the loop runs as long as a movie
        // is set and the view keeps drawing.
        postInvalidateOnAnimation();
    }
}
