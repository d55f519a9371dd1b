package nl.mivenix.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.AccessToken;

import java.io.File;
import java.nio.file.Files;

import nl.mivenix.R;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixDataStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @BeforeClass
    public static void startServer() {
        Screens.startServer();
    }

    static MivenixDataStore login(String name) throws Exception {
        MivenixDataStore store = MivenixDataStore.getInstance();
        store.wipe();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + name));
        store.doLogin();
        return store;
    }

    @Test
    public void profileShowsPictureNameAboutMeAndOpensEditSettingsAndView() throws Exception {
        MivenixDataStore store = login("emma");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Screens.waitFor("the profile picture", () -> profile.findViewById(R.id.profilePictureRounded).getVisibility() == View.VISIBLE);

        assertEquals("Emma, " + store.getMe().getAgeString(), ((TextView) profile.findViewById(R.id.myName)).getText().toString());
        assertEquals(store.getMe().getAboutMe(), ((TextView) profile.findViewById(R.id.aboutMe)).getText().toString());
        assertEquals(0.17f, profile.findViewById(R.id.backgroundPicture).getAlpha(), 0.001);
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
        File clip = File.createTempFile("promo", ".mp4");
        Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        String upload = store.doUploadPromoVideo(clip.getPath());
        store.doConnectInstagram("insta-code", "https://redirect.example/");
        assertTrue(store.isUploadCompleted(upload));
        store.doMe();

        ProfileViewActivity view = laidOut();
        LinearLayout strip = view.findViewById(R.id.xml_full_img_linear_below_view);
        Screens.waitFor("the strip", () -> strip.getChildCount() == 2);
        GridView grid = view.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount()); // one picture and the account's own tile
        assertEquals("Viewer1, " + store.getMe().getAgeString(), ((TextView) view.findViewById(R.id.profile_caption)).getText().toString());
        assertEquals("f", ((TextView) view.findViewById(R.id.lookingFor)).getText().toString());

        ((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
        Intent play = Screens.nextActivity(view);
        assertEquals(PlayMyPromoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(store.getMe().getVideo(), play.getStringExtra("user.video"));

        // a second picture, then open the first from the strip
        store.doUploadProfilePicture(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        view.finish();
        store.doMe();
        ProfileViewActivity again = laidOut();
        LinearLayout strip2 = again.findViewById(R.id.xml_full_img_linear_below_view);
        Screens.waitFor("the strip", () -> strip2.getChildCount() == 3);
        strip2.getChildAt(1).performClick();
        Intent open = Screens.nextActivity(again);
        String[] gallery = open.getStringArrayExtra("gallery");
        assertEquals(2, gallery.length);

        ViewImageActivity image = Robolectric.buildActivity(ViewImageActivity.class, open).setup().get();
        SubsamplingScaleImageView full = image.findViewById(R.id.fullscreenImage);
        File first = cached(image, gallery[0]), second = cached(image, gallery[1]);
        Screens.waitFor("the first picture", () -> full.hasImage() && first.exists());
        fling(full, 100, 800); // left to right: on to the second
        Screens.waitFor("the second picture", () -> second.exists() && !first.exists());
        fling(full, 800, 100); // right to left: back to the first
        Screens.waitFor("the first picture again", () -> first.exists() && !second.exists());
    }

    /** The screen laid out before it resumes, as a device draws its first frame before the network answers. */
    private static ProfileViewActivity laidOut() {
        return Robolectric.buildActivity(ProfileViewActivity.class).create().start().postCreate(null).visible().resume().get();
    }

    private static File cached(ViewImageActivity a, String url) {
        return new File(a.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
    }

    private static void fling(View v, float fromX, float toX) {
        long t = 0;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 500, 0));
    }
}
