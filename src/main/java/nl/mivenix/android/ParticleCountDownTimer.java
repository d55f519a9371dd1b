/*
 * CountDownTimer tied to a particle system: the constructor configures the system and starts
 * emitting right away, and when the countdown ends onFinish stops emission and cancels it. The
 * timer itself must still be started for onFinish to run; onTick does nothing.
 */
package nl.mivenix.android;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AccelerateInterpolator;

import com.plattysoft.leonids.ParticleSystem;

import nl.mivenix.util.CommonUtil;

/**
 * Particle CountDown timer
 */
public class ParticleCountDownTimer extends CountDownTimer {
    private ParticleSystem ps;


    public ParticleCountDownTimer(int secondsFuture, int delta, AppCompatActivity ctx, int numParticles,
                                  Bitmap good_particle_icon_small, int duration, int recX, int recY) {
        // CountDownTimer reads both values as milliseconds.
        super(secondsFuture, delta);

        ps = new ParticleSystem(ctx, numParticles, good_particle_icon_small, duration);
        int start = CommonUtil.randInt(500, 15000);
        ps.setAcceleration((float) -9e-5, 90);
        ps.setScaleRange((float) 0.01, (float) 0.7);
        ps.setSpeedByComponentsRange(0f, 0f, -0.01f, -0.025f);
        ps.setFadeOut(200l, new AccelerateInterpolator());
        ps.setStartTime(start);

        // Emits one particle per second from a point raised by the icon's height above (recX,
        // recY).
        ps.emit(recX, recY - good_particle_icon_small.getHeight(), 1);

    }

    public void stopParticleSystem() {
        ps.stopEmitting();
        ps.cancel();
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        stopParticleSystem();
    }
}
