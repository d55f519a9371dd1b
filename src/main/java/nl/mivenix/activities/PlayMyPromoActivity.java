/*
 * Plays one promo video in a VideoView. The URL comes from the "user.video" extra or, failing
 * that, from the signed-in user's own video, and passes through the data store's getMaybeProxy
 * before playback. With no URL at all, a toast is shown and the screen closes before any view is
 * wired up.
 */
package nl.mivenix.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Me;
import nl.mivenix.util.StringUtils;

/**
 * Plays a promo video full screen once: the "user.video" URL it is given, or else Me's own video.
 * A tap, the end of the video or a playback error closes it.
 */
public class PlayMyPromoActivity extends MivenixActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_promo);

        MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
        String url = getIntent().getStringExtra("user.video");
        Me me = mivenixDataStore.getMe();
        // The extra takes precedence; Me may be null when no user is loaded, and then only the
        // extra counts.
        if (url == null && me != null) {
            url = me.getVideo();
        }
        // finish() does not stop onCreate, so the return keeps the null URL away from the
        // VideoView.
        if (url == null) {
            Toast.makeText(this, getString(R.string.noVideo), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        VideoView videoView = findViewById(R.id.promoVideo);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release closes the screen. Returning true consumes every event,
                // including the down that must be accepted for the up to arrive.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(mivenixDataStore.getMaybeProxy(url)));
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // For what = 1 and extra = -1004 the format string receives "1 -1004".
        String errorMsg = getString(R.string.errorPlayingVideo, StringUtils.merge(String.valueOf(what), " ", String.valueOf(extra)));
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        finish();
        // Returning true marks the error as handled, so VideoView neither shows its own error
        // dialog nor calls onCompletion as well.
        return true;
    }
}
