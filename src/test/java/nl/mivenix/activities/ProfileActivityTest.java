/*
 * Robolectric tests of the own profile, the profile view with its strip and gallery, the
 * full-screen image viewer and the promo recorder. Each test signs in through login, which wipes
 * the singleton store first. The failing helper replaces a host's handler in the stub ApiServer's
 * HOSTS map with one that waits on a latch and then answers 500, so a test can destroy screens
 * before their requests fail. The image helpers find a gallery picture's cached file by the last
 * part of its URL and simulate a horizontal fling with three touch events.
 */
package nl.mivenix.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.*;
import android.view.*;
import android.widget.*;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.AccessToken;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.*;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixDataStore;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ScreenTest {

    static MivenixDataStore login(String name) throws Exception {
        MivenixDataStore store = MivenixDataStore.getInstance();
        // Wipes the store before signing in, so nothing from an earlier test stays cached.
        store.wipe();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + name));
        store.doLogin();
        return store;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Has the stub server answer every request to the host with a server error, once the gate opens, until closed. */
    static AutoCloseable failing(String host, CountDownLatch gate) {
        // The put replaces any handler for the host until the returned closeable removes it.
        ApiServer.HOSTS.put(host, request -> {
            try {
                // Holds each request until the latch opens, so the caller decides when the
                // failures arrive.
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    Unpooled.wrappedBuffer("{\"statusCode\":500}".getBytes()));
            // Content length is taken from the body's readable bytes, since the response is built
            // by hand.
            r.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, r.content().readableBytes());
            return r;
        });
        // Closing takes the host out of the map again.
        return () -> ApiServer.HOSTS.remove(host);
    }

    /** A screen that goes (turned, say) while its load fails shows no error on its dead window. */
    @Test
    public void aProfileLeftWhileItsLoadFailsShowsNoError() throws Exception {
        login("profileleft").wipe(); // nothing cached, so the screens load me anew
        CountDownLatch gone = new CountDownLatch(1);
        // Requests to the API host are held at the latch while both screens are created and
        // destroyed.
        try (AutoCloseable down = failing(Mivenix.MIVENIX_HOST, gone)) {
            Robolectric.buildActivity(ProfileActivity.class).setup().pause().stop().destroy();
            Robolectric.buildActivity(ProfileViewActivity.class).setup().pause().stop().destroy();
            // Opened only after both screens are destroyed, so their loads fail afterwards;
            // awaitTasks lets those failures finish before the check.
            gone.countDown();
            Screens.awaitTasks();
        }
        // No dialog was shown at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void thePromoRecorderShowsItsPreviewAgainAfterAPause() throws Exception {
        login("promopause");
        // One camera and a QUALITY_HIGH camcorder profile, both for id 0, give the recorder a
        // camera and a profile to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs the full pause, stop, restart, start and resume cycle before the check.
        PromoRecordActivity record = Robolectric.buildActivity(PromoRecordActivity.class).setup().pause().stop().restart().start().resume().get();
        // back on screen, the device makes the camera view's surface anew
        SurfaceView view = record.findViewById(R.id.CameraView);
        // Calls each callback registered on the fake holder with the view's holder.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(view.getHolder());
        // The private camera field must be previewing again.
        assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(record, "camera")).isPreviewing());
    }

    @Test
    public void profileShowsPictureNameAboutMeAndOpensEditSettingsAndView() throws Exception {
        MivenixDataStore store = login("emma");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Screens.waitFor("the profile picture", () -> profile.findViewById(R.id.profilePictureRounded).getVisibility() == View.VISIBLE);
        // The name line is the first name, a comma and the age string.
        assertEquals("Emma, " + store.getMe().getAgeString(), text(profile, R.id.myName));
        assertEquals(store.getMe().getAboutMe(), text(profile, R.id.aboutMe));
        // The background picture is dimmed to alpha 0.17, checked within 0.001.
        assertEquals(0.17f, profile.findViewById(R.id.backgroundPicture).getAlpha(), 0.001);
        // Parallel arrays: clicking ids[i] must start next[i].
        int[] ids = { R.id.profielBewerken, R.id.instellingen, R.id.profilePictureRounded };
        Class<?>[] next = { ProfileEditActivity.class, ProfileSettingsActivity.class, ProfileViewActivity.class };
        for (int i = 0; i < ids.length; i++) {
            profile.findViewById(ids[i]).performClick();
            assertEquals(next[i].getName(), Screens.nextActivity(profile).getComponent().getClassName());
        }
    }

    @Test
    public void profileViewShowsPromoPhotosInstagramAndFlingsThroughTheGallery() throws Exception {
        MivenixDataStore store = login("viewer1");
        // Uploads a promo video and a profile picture and links an Instagram account, then reloads
        // me, so the view has all three.
        store.doUploadPromoVideo(File.createTempFile("promo", ".mp4").getPath());
        store.doUploadProfilePicture(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        store.doConnectInstagram("insta", "https://redirect.example/");
        store.doMe();
        // laid out before it resumes, as a device draws its first frame before the network answers
        ProfileViewActivity view = Robolectric.buildActivity(ProfileViewActivity.class).create().start().postCreate(null).visible().resume().get();
        LinearLayout strip = view.findViewById(R.id.xml_full_img_linear_below_view);
        // The strip is filled after the screen resumes; the clicks below use child 0 for the promo
        // and child 1 for the gallery.
        Screens.waitFor("the strip", () -> strip.getChildCount() == 3);
        assertEquals(3, ((GridView) view.findViewById(R.id.gridview)).getAdapter().getCount()); // two pictures and the account
        assertEquals("Viewer1, " + store.getMe().getAgeString(), text(view, R.id.profile_caption));
        assertEquals("f", text(view, R.id.lookingFor));

        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        Intent play = Screens.nextActivity(view);
        assertEquals(PlayMyPromoActivity.class.getName(), play.getComponent().getClassName());
        // The promo child's second view starts playback with my video as the user.video extra.
        assertEquals(store.getMe().getVideo(), play.getStringExtra("user.video"));

        strip.getChildAt(1).performClick();
        Intent open = Screens.nextActivity(view);
        String[] gallery = open.getStringArrayExtra("gallery");
        // Two gallery URLs, matching the two pictures counted in the grid.
        assertEquals(2, gallery.length);
        ViewImageActivity image = Robolectric.buildActivity(ViewImageActivity.class, open).setup().get();
        SubsamplingScaleImageView full = image.findViewById(R.id.fullscreenImage);
        // The files the viewer is expected to cache, named after each URL's last path part.
        File first = cached(image, gallery[0]), second = cached(image, gallery[1]);
        Screens.waitFor("the first picture", () -> full.hasImage() && shown(image, first));
        fling(full, 100, 800); // left to right: on to the second
        // Moving on to the second picture deletes the first one's cached file.
        Screens.waitFor("the second picture", () -> shown(image, second) && !first.exists());
        fling(full, 800, 100); // right to left: back to the first
        // Going back deletes the second file in turn.
        Screens.waitFor("the first picture again", () -> shown(image, first) && !second.exists());
    }

    private static File cached(ViewImageActivity a, String url) {
        // Named by the part after the last slash; a URL without a slash keeps its whole text,
        // since lastIndexOf gives -1 and substring(0) is used.
        return new File(a.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
    }

    private static boolean shown(ViewImageActivity a, File f) {
        // Shown means the viewer's private cachedFile is this file and it still exists on disk.
        return f.equals(ReflectionHelpers.getField(a, "cachedFile")) && f.exists();
    }

    private static void fling(View v, float fromX, float toX) {
        // Down, a move halfway and up, 10 ms apart and all at y 500; for 100 to 800 the move lands
        // at x 450.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 500, 0));
    }
}
