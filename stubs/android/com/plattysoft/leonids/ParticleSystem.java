// Working replacement for the Leonids particle library (not served): with the members the app
// calls. Particles of one bitmap rise from a point over the activity, scaled, accelerated, and
// faded out at the end of their life; the view that draws them sits on the window's decor.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Unlike Leonids, which centres each particle's bitmap on its position and scales it about the
 * bitmap's centre, this stub puts the bitmap's top-left corner at the position and scales from
 * that corner, so particles sit below and to the right of the emission point.
 */
public class ParticleSystem {
    private static final long FRAME_MS = 33;

    private final Activity activity;
    private final int maxParticles;
    private final Bitmap bitmap;
    private final long timeToLive;
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<float[]> particles = new ArrayList<>(); // x, y, vx, vy, scale, born
    private float accelerationX, accelerationY;
    private float minScale = 1, maxScale = 1;
    private float minSpeedX, maxSpeedX, minSpeedY, maxSpeedY;
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator;
    private long startTime;
    private boolean emitting;
    private int emitX, emitY;
    private long msPerParticle;
    private long lastEmit;
    private long lastFrame;
    private View view;

    public ParticleSystem(Activity activity, int maxParticles, Bitmap bitmap, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.bitmap = bitmap;
        this.timeToLive = timeToLive;
    }

    /** Acceleration in pixels per ms², towards the angle in degrees (0 = right, 90 = down). */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    /** Speeds in pixels per ms. */
    public ParticleSystem setSpeedByComponentsRange(float minX, float maxX, float minY, float maxY) {
        minSpeedX = minX;
        maxSpeedX = maxX;
        minSpeedY = minY;
        maxSpeedY = maxY;
        return this;
    }

    public ParticleSystem setFadeOut(long millis, Interpolator interpolator) {
        fadeOutMillis = millis;
        fadeOutInterpolator = interpolator;
        return this;
    }

    /** Emission begins this many ms after emit. */
    public ParticleSystem setStartTime(long time) {
        startTime = time;
        return this;
    }

    public void emit(int x, int y, int particlesPerSecond) {
        emitX = x;
        emitY = y;
        msPerParticle = 1000L / Math.max(1, particlesPerSecond);
        emitting = true;
        lastEmit = SystemClock.uptimeMillis() + startTime - msPerParticle;
        view = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                draw(canvas);
            }
        };
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lastFrame = SystemClock.uptimeMillis();
        handler.postDelayed(frame, FRAME_MS);
    }

    public void stopEmitting() {
        emitting = false;
    }

    /** Removes the particles on screen and the view that draws them. */
    public void cancel() {
        emitting = false;
        handler.removeCallbacks(frame);
        particles.clear();
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private float between(float a, float b) {
        return a + random.nextFloat() * (b - a);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long dt = now - lastFrame;
            lastFrame = now;
            for (int i = particles.size() - 1; i >= 0; i--) {
                float[] p = particles.get(i);
                if (now - p[5] > timeToLive) {
                    particles.remove(i);
                    continue;
                }
                p[2] += accelerationX * dt;
                p[3] += accelerationY * dt;
                p[0] += p[2] * dt;
                p[1] += p[3] * dt;
            }
            while (emitting && now - lastEmit >= msPerParticle && particles.size() < maxParticles) {
                lastEmit += msPerParticle;
                particles.add(new float[]{emitX, emitY, between(minSpeedX, maxSpeedX),
                        between(minSpeedY, maxSpeedY), between(minScale, maxScale), now});
            }
            view.invalidate();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    private void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        for (float[] p : particles) {
            long left = timeToLive - (now - (long) p[5]);
            float alpha = 1f;
            if (fadeOutMillis > 0 && left < fadeOutMillis) {
                alpha = 1f - fadeOutInterpolator.getInterpolation(1f - (float) left / fadeOutMillis);
            }
            paint.setAlpha((int) (255 * Math.max(0f, alpha)));
            matrix.setScale(p[4], p[4]);
            matrix.postTranslate(p[0], p[1]);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
}
