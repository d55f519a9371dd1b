package nl.mivenix.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.Screens;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Image;
import nl.mivenix.util.CommonUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileEditActivityTest.JpegCamera.class)
public class ProfileEditActivityTest {

    @BeforeClass
    public static void startServer() {
        Screens.startServer();
    }

    /** The device's camera: Robolectric's, taking a real JPEG picture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static ProfileEditActivity edit() {
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        Screens.waitFor("the photos", () -> edit.findViewById(R.id.deletephoto0).getVisibility() == View.VISIBLE);
        return edit;
    }

    private static List<String> hashes(MivenixDataStore store) throws Exception {
        List<String> l = new ArrayList<>();
        for (Image i : store.doMe().getImages()) l.add(i.getHash());
        return l;
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = Screens.nextActivity(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void choose(int item) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, item, item);
    }

    @Test
    public void aboutMeIsCountedAndSaved() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("editabout");
        ProfileEditActivity edit = edit();
        EditText text = edit.findViewById(R.id.aboutme_edit);
        text.setText("Wandelen en koken");
        assertEquals("123", ((TextView) edit.findViewById(R.id.aboutme_sizeleft)).getText().toString());
        edit.findViewById(R.id.aboutme_accept).performClick();
        Screens.waitFor("about-me saved", () -> {
            try { return "Wandelen en koken".equals(store.doMe().getAboutMe()); } catch (Exception e) { return false; }
        });
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedAndUploaded() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("editcamera");
        ProfileEditActivity edit = edit();
        edit.findViewById(R.id.addPhotoButton).performClick();
        choose(0);
        TakePhotoActivity camera = open(edit, TakePhotoActivity.class);
        camera.findViewById(R.id.accept).performClick();
        CropImageActivity crop = open(camera, CropImageActivity.class);
        crop.findViewById(R.id.accept).performClick();
        Screens.waitFor("the upload", crop::isFinishing);
        assertEquals(2, store.getMe().getImages().size());
    }

    @Test
    public void aPhotoFromTheGalleryGoesToTheCrop() throws Exception {
        ProfileActivityTest.login("editgallery");
        ActivityController<ProfileEditActivity> c = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        Screens.waitFor("the photos", () -> c.get().findViewById(R.id.deletephoto0).getVisibility() == View.VISIBLE);
        c.get().findViewById(R.id.addPhotoButton).performClick();
        choose(1);
        Intent chooser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.fromFile(new File(c.get().getCacheDir(), "picked.jpg"));
        shadowOf(c.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = Screens.nextActivity(c.get());
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getParcelableExtra("uri"));
    }

    @Test
    public void aPhotoIsMadeMainAndDeleted() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("editphotos");
        store.doUploadProfilePicture(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        List<String> before = hashes(store);
        ProfileEditActivity edit = edit();
        edit.findViewById(R.id.profilephoto1).performClick();
        Screens.waitFor("the new main photo", () -> edit.getString(R.string.profilePhotoChanged).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(before.get(1), before.get(0)), hashes(store));
        edit.findViewById(R.id.deletephoto1).performClick();
        Screens.waitFor("the photo deleted", () -> edit.getString(R.string.profilePhotoDeleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(before.get(1)), hashes(store));
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.deletephoto1).getVisibility());
    }

    @Test
    public void aPromoOfAtMostTenSecondsIsRecordedAndUploaded() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("editrecord");
        ActivityController<ProfileEditActivity> c = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        c.get().findViewById(R.id.addPromoButton).performClick();
        PromoRecordActivity record = open(c.get(), PromoRecordActivity.class);
        c.pause();
        record.findViewById(R.id.record).performClick();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, record.findViewById(R.id.accept).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the countdown stops the recording at 10 s
        assertEquals(View.VISIBLE, record.findViewById(R.id.accept).getVisibility());
        TextureView review = record.findViewById(R.id.videoView);
        review.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(record, "mediaPlayer").isPlaying()); // the take plays back
        record.findViewById(R.id.accept).performClick();
        assertTrue(store.isPromoUploading());
        c.resume();
        Screens.waitFor("the uploaded promo", () -> c.get().findViewById(R.id.myPromoVideo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, c.get().findViewById(R.id.box1).getVisibility());
        assertTrue(store.getMe().getVideo() != null);
    }

    @Test
    public void thePromoPlaysMutesAndIsDeleted() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("editpromo");
        File clip = File.createTempFile("promo", ".mp4");
        store.doUploadPromoVideo(clip.getPath());
        String video = store.doMe().getVideo();
        ProfileEditActivity edit = edit();
        SurfaceView surface = edit.findViewById(R.id.myPromoVideo);
        assertEquals(View.VISIBLE, surface.getVisibility());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // the device's surface, with its frame
        SurfaceHolder framed = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                (p, m, a) -> m.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 320, 320) : m.invoke(holder, a));
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(framed);
        MediaPlayer player = ReflectionHelpers.getStaticField(ProfileEditActivity.class, "player");
        Screens.waitFor("the promo playing", player::isPlaying);

        edit.findViewById(R.id.audiotoggle).performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(edit.getString(R.string.audioMuted), ShadowToast.getTextOfLatestToast());

        surface.performClick();
        PlayMyPromoActivity play = open(edit, PlayMyPromoActivity.class);
        VideoView full = play.findViewById(R.id.promoVideo);
        assertEquals(video, shadowOf(full).getVideoURIString());
        shadowOf(full).getOnCompletionListener().onCompletion(null);
        assertTrue(play.isFinishing());

        File background = CommonUtil.getPromoBG(edit);
        assertTrue(background.createNewFile());
        edit.findViewById(R.id.trash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor("the promo deleted", () -> edit.getString(R.string.profileVideoDeleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, store.doMe().getVideo());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.box1).getVisibility());
        assertFalse(background.exists());
    }

    @Test
    public void instagramConnectsAndDisconnects() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("editinsta");
        ActivityController<ProfileEditActivity> c = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        TextView button = c.get().findViewById(R.id.Instragrambutton);
        Screens.waitFor("the connect button", () -> c.get().getString(R.string.connectInstagram).equals(button.getText().toString()));
        button.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(3, signIn.requestCode);
        InstagramActivity insta = Robolectric.buildActivity(InstagramActivity.class, signIn.intent).setup().get();
        WebView web = insta.findViewById(R.id.instagramWeb);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("response_type=code"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Mivenix.MIVENIX_URL + "instagram?code=abc");
        Screens.waitFor("the sign-in done", insta::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(insta).getResultCode());
        assertEquals("abc", store.doMe().getInstagramUsername());

        c.pause().resume();
        Screens.waitFor("the disconnect button", () -> c.get().getString(R.string.disconnectInstagram).equals(button.getText().toString()));
        button.performClick();
        Screens.waitFor("the connect button", () -> c.get().getString(R.string.connectInstagram).equals(button.getText().toString()));
        assertEquals("", store.doMe().getInstagramUsername());
    }

    @Test
    public void photoRulesSixSlotsAndTheCropRatioLimits() throws Exception {
        MivenixDataStore store = ProfileActivityTest.login("editsix");
        for (int i = 0; i < 5; i++) store.doUploadProfilePicture(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        store.doMe();
        ProfileEditActivity edit = edit();
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.addPhotoButton).performClick();
        assertEquals(edit.getString(R.string.allSlotsTaken), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // width / height must lie between 1/4 and 4
        int[][] sizes = { { 400, 100 }, { 404, 100 }, { 100, 400 }, { 100, 404 } };
        boolean[] accepted = { true, false, true, false };
        for (int i = 0; i < sizes.length; i++) {
            File f = new File(edit.getCacheDir(), "crop" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Intent intent = new Intent(edit, CropImageActivity.class).putExtra("uri", Uri.fromFile(f));
            CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sizes[i][0] + "x" + sizes[i][1], !accepted[i], crop.isFinishing());
            assertEquals(accepted[i], crop.findViewById(R.id.accept).hasOnClickListeners());
        }
    }
}
