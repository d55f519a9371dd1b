/*
 * Drives the profile-editing screens end to end under Robolectric against the test server: the
 * about-me text, photos taken with the camera, picked from the gallery, cropped, reordered and
 * deleted, the recorded promo video with its playback and upload watcher, and the Instagram link.
 * Each test logs in a fresh user through ProfileActivityTest.login, opens the edit screen through
 * edit(), and then follows each started intent by hand with open() or a shadow. The JpegCamera
 * shadow and the device() setup give every test a back camera, a recording profile, playable media
 * and granted permissions.
 */
package nl.mivenix.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.media.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.URLHelper;
import nl.mivenix.model.Image;
import nl.mivenix.util.CommonUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static nl.mivenix.activities.ProfileActivityTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileEditActivityTest.JpegCamera.class)
public class ProfileEditActivityTest extends ScreenTest {

    /** The device's camera takes a real JPEG picture, and its preview stops for it. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The camera object this shadow stands behind, handed back to the picture callback.
         */
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback post, Camera.PictureCallback jpeg) {
            // Taking a picture stops the preview as on a device, so a screen that keeps shooting
            // must restart it itself; the no-crop test checks for that.
            stopPreview();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The picture is a blank 120x160 bitmap compressed as JPEG at quality 90, so the
            // screens get real JPEG bytes to decode and crop.
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Before
    public void device() {
        // Registers camera id 0 so the photo and record screens find a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
        // Gives camera 0 a high-quality profile (MPEG-4, H.264 at 640x480, AAC audio), which the
        // promo recorder needs before it can set up its recording.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Every media source reports a duration of 10000 ms, so players prepare and play instead
        // of failing on unknown media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Granting these up front keeps the screens from stopping at a permission request; the
        // interrupted-request test takes them away again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static ActivityController<ProfileEditActivity> edit() {
        ActivityController<ProfileEditActivity> c = Robolectric.buildActivity(ProfileEditActivity.class).setup();
        // The delete button of the first photo only shows once the screen has loaded the user's
        // photos from the server, so tests start from a loaded screen.
        Screens.waitFor("the photos", () -> c.get().findViewById(R.id.deletephoto0).getVisibility() == View.VISIBLE);
        return c;
    }

    private static List<String> hashes(MivenixDataStore store) throws Exception {
        // doMe fetches the user again, so the hashes are the server's photo order, with the main
        // photo first.
        return store.doMe().getImages().stream().map(Image::getHash).collect(Collectors.toList());
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = Screens.nextActivity(from);
        // Fails the test at once if the screen started anything other than the expected one.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The new screen is built from the intent that was actually started, so its extras, such
        // as the picture's uri, reach it as in the app.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Clicks an entry of the latest list dialog; in these tests entry 0 of the add-photo dialog
     * goes to the camera and entry 1 to the gallery chooser.
     */
    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private static void toast(Activity a, int text) {
        // Toasts come after background work, so this polls until the latest toast shows the given
        // string.
        Screens.waitFor(a.getString(text), () -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void text(TextView v, Activity a, int text) {
        // Polls until the view shows the given string, for texts that are set after a server call.
        Screens.waitFor(a.getString(text), () -> a.getString(text).equals(v.getText().toString()));
    }

    @Test
    public void aboutMeIsCountedAndSaved() throws Exception {
        login("editabout");
        ProfileEditActivity edit = edit().get();
        ((EditText) edit.findViewById(R.id.aboutme_edit)).setText("Wandelen en koken");
        // After the 17 typed characters the counter is expected to read 123 left.
        assertEquals("123", ProfileActivityTest.text(edit, R.id.aboutme_sizeleft));
        edit.findViewById(R.id.aboutme_accept).performClick();
        // The save runs in the background, so the test polls the server until it holds the new
        // text.
        ProfileSettingsActivityTest.server("editabout", me -> "Wandelen en koken".equals(me.getAboutMe()));
    }

    @Test
    public void aFourthLineOfTheLoadedAboutMeIsUndone() throws Exception {
        MivenixDataStore store = login("editwrap");
        store.getMe().setAboutMe("Wandelen");
        // The text is stored on the server first, so the edit screen loads it rather than starting
        // empty.
        store.doUpdateMe(store.getMe());
        EditText about = edit().get().findViewById(R.id.aboutme_edit);
        about.setSelection(8);
        // Three line breaks after the eight loaded characters would make four lines, and the
        // screen is expected to drop the whole insert.
        about.getText().insert(8, "\n\n\nkoken");
        assertEquals("Wandelen", about.getText().toString());
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedAndUploaded() throws Exception {
        MivenixDataStore store = login("editcamera");
        ProfileEditActivity edit = edit().get();
        edit.findViewById(R.id.addPhotoButton).performClick();
        choose(0);
        // The camera screen is expected to be started straight from the dialog choice.
        TakePhotoActivity camera = open(edit, TakePhotoActivity.class);
        // Accepting takes the picture through the JpegCamera shadow and passes the JPEG on to the
        // crop screen.
        camera.findViewById(R.id.accept).performClick();
        CropImageActivity crop = open(camera, CropImageActivity.class);
        crop.findViewById(R.id.accept).performClick();
        toast(crop, R.string.profilePhotoUploaded);
        // Two photos: the one edit() waited for plus the uploaded crop.
        assertEquals(2, store.getMe().getImages().size());
    }

    @Test
    public void withoutTheCropTheCameraPreviewsForTheNextPicture() throws Exception {
        // With the noCrop extra the camera screen does not hand the picture to the crop screen.
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, new Intent().putExtra("noCrop", "")).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.CameraView)).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so the test tells every listener it
        // exists; that is when the camera preview starts.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        camera.findViewById(R.id.accept).performClick();
        assertFalse(camera.isFinishing());
        // The shadow stopped the preview for the picture, so a running preview here means the
        // screen restarted it and stayed open for the next shot.
        assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(camera, "camera")).isPreviewing());
    }

    @Test
    public void aPhotoFromTheGalleryGoesToTheCrop() throws Exception {
        login("editgallery");
        ProfileEditActivity edit = edit().get();
        edit.findViewById(R.id.addPhotoButton).performClick();
        choose(1);
        // The gallery is opened for a result, and this is that intent, needed to send the result
        // back.
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri picked = Uri.fromFile(new File(edit.getCacheDir(), "picked.jpg"));
        // Returns a picked file uri as the gallery would; only the uri is passed on, so the file
        // is not created.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = Screens.nextActivity(edit);
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is expected to get the picked uri unchanged under the "uri" extra.
        assertEquals(picked, crop.getParcelableExtra("uri"));
    }

    @Test
    public void theCameraClosesWhenItsPermissionRequestIsInterrupted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        // Confirms the dialog shown while the permissions are missing, which leads to the
        // permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the request is actually made before it is answered.
        shadowOf(Looper.getMainLooper()).idle();
        // Empty permission and result arrays are what the system gives when the request is
        // interrupted; the screen is expected to close on them.
        camera.onRequestPermissionsResult(shadowOf(camera).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aPickedPhotoIsReadWithoutKeepingItsFileOpenAndAPortraitScalesInShape() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Counts the process's open file descriptors on Linux before the loads.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) assertNotNull(URLHelper.loadBitmap(RuntimeEnvironment.getApplication(), Uri.fromFile(f)));
        // Twenty loads staying under twenty new descriptors means a load does not keep one open
        // per call.
        assertTrue(new File("/proc/self/fd").list().length < open + 20);

        // A 1000x2000 portrait fit into 500x1000 keeps its 1:2 shape exactly, so no side is
        // stretched.
        Bitmap scaled = ImageUtility.scaleImage(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888), 500, 1000);
        assertEquals("500x1000", scaled.getWidth() + "x" + scaled.getHeight());
    }

    @Test
    public void aPhotoIsMadeMainAndDeleted() throws Exception {
        MivenixDataStore store = login("editphotos");
        // A second photo is uploaded, so the user has two and before holds both hashes, main
        // first.
        store.doUploadProfilePicture(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        List<String> before = hashes(store);
        ProfileEditActivity edit = edit().get();
        // Clicking the second photo makes it main, which swaps the two in the server's order.
        edit.findViewById(R.id.profilephoto1).performClick();
        toast(edit, R.string.profilePhotoChanged);
        assertEquals(List.of(before.get(1), before.get(0)), hashes(store));
        // Slot 1 now holds the old main photo, so deleting it leaves only the photo that was
        // second at the start.
        edit.findViewById(R.id.deletephoto1).performClick();
        toast(edit, R.string.profilePhotoDeleted);
        assertEquals(List.of(before.get(1)), hashes(store));
    }

    @Test
    public void aPromoOfAtMostTenSecondsIsRecordedAndUploaded() throws Exception {
        MivenixDataStore store = login("editrecord");
        ActivityController<ProfileEditActivity> c = edit();
        c.get().findViewById(R.id.addPromoButton).performClick();
        PromoRecordActivity record = open(c.get(), PromoRecordActivity.class);
        // The edit screen is paused as it would be with the record screen on top, and resumed only
        // after the upload starts.
        c.pause();
        record.findViewById(R.id.record).performClick();
        // Nine seconds into the recording the take is not yet done, so it cannot be accepted.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, record.findViewById(R.id.accept).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the countdown stops the recording at 10 s
        assertEquals(View.VISIBLE, record.findViewById(R.id.accept).getVisibility());
        ((TextureView) record.findViewById(R.id.videoView)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(record, "mediaPlayer").isPlaying()); // the take plays back
        record.findViewById(R.id.accept).performClick();
        // Accepting starts the upload in the background and marks it in the store.
        assertTrue(store.isPromoUploading());
        c.resume();
        // After resuming, the edit screen is expected to show the promo once the upload finishes.
        Screens.waitFor("the uploaded promo", () -> c.get().findViewById(R.id.myPromoVideo).getVisibility() == View.VISIBLE);
        assertNotNull(store.getMe().getVideo());
    }

    @Test
    public void theUploadWatcherEndsOnceAndWithTheScreen() throws Exception {
        MivenixDataStore store = login("editwatch");
        // The upload flag is already set when the screen opens, so the screen starts a watcher
        // that polls it.
        store.setIsPromoUploading(true);
        ActivityController<ProfileEditActivity> c = edit();
        store.setIsPromoUploading(false);
        // The sleep lets the watcher notice the cleared flag on its own thread and post its result
        // to the main thread, which the test is holding.
        Thread.sleep(2500); // the main thread is busy while the watcher ticks
        int toasts = ShadowToast.shownToastCount();
        Screens.awaitTasks();
        // Exactly one new toast after running the queued work shows the watcher reported the
        // finished upload a single time.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        store.setIsPromoUploading(true);
        c.pause().resume(); // a new watcher, which the screen's end cancels
        // The watcher runs on this static timer, read here before the screen ends.
        Timer timer = ReflectionHelpers.getStaticField(ProfileEditActivity.class, "timer");
        c.pause().stop().destroy();
        store.setIsPromoUploading(false);
        // java.util.Timer throws IllegalStateException on schedule once cancelled, so this proves
        // destroying the screen cancelled the watcher's timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 0));
    }

    @Test
    public void thePromoPlaysMutesAndIsDeleted() throws Exception {
        MivenixDataStore store = login("editpromo");
        // Uploads an empty temporary file as the user's promo, whose URL is then read back for
        // comparison.
        store.doUploadPromoVideo(File.createTempFile("promo", ".mp4").getPath());
        String video = store.doMe().getVideo();
        ProfileEditActivity edit = edit().get();
        SurfaceView surface = edit.findViewById(R.id.myPromoVideo);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // the device's surface, with its frame
        SurfaceHolder framed = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                (p, m, a) -> m.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 320, 320) : m.invoke(holder, a));
        // Creating the surface is what starts the preview player on the edit screen.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(framed);
        // The player is a static field of the screen, read by reflection to check playback and
        // volume.
        MediaPlayer player = ReflectionHelpers.getStaticField(ProfileEditActivity.class, "player");
        Screens.waitFor("the promo playing", player::isPlaying);

        edit.findViewById(R.id.audiotoggle).performClick();
        // Muting sets the player's volume to 0.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        toast(edit, R.string.audioMuted);

        surface.performClick();
        PlayMyPromoActivity play = open(edit, PlayMyPromoActivity.class);
        VideoView full = play.findViewById(R.id.promoVideo);
        // The full-screen player is expected to play the same URL the server holds.
        assertEquals(video, shadowOf(full).getVideoURIString());
        shadowOf(full).getOnCompletionListener().onCompletion(null);
        // The full-screen screen closes by itself when its video completes.
        assertTrue(play.isFinishing());

        File background = CommonUtil.getPromoBG(edit);
        // A local promo background file is made so the test can check that deleting the promo
        // removes it.
        assertTrue(background.createNewFile());
        edit.findViewById(R.id.trash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(edit, R.string.profileVideoDeleted);
        assertNull(store.doMe().getVideo());
        // box1 is expected to be visible again once no promo is shown.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.box1).getVisibility());
        assertFalse(background.exists());
    }

    @Test
    public void instagramConnectsAndDisconnects() throws Exception {
        MivenixDataStore store = login("editinsta");
        ActivityController<ProfileEditActivity> c = edit();
        TextView button = c.get().findViewById(R.id.Instragrambutton);
        text(button, c.get(), R.string.connectInstagram);
        button.performClick();
        InstagramActivity insta = Robolectric.buildActivity(InstagramActivity.class, shadowOf(c.get()).getNextStartedActivityForResult().intent).setup().get();
        WebView web = insta.findViewById(R.id.instagramWeb);
        // Signing in ends with a redirect to the app's own URL carrying a code; the web client is
        // handed that URL as if the page loaded it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Mivenix.MIVENIX_URL + "instagram?code=abc");
        Screens.waitFor("the sign-in done", insta::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(insta).getResultCode());
        // The test server is expected to report the sent code as the Instagram username.
        assertEquals("abc", store.doMe().getInstagramUsername());

        // The button text is set again on resume, which now reads the linked account.
        c.pause().resume();
        text(button, c.get(), R.string.disconnectInstagram);
        button.performClick();
        text(button, c.get(), R.string.connectInstagram);
        // After disconnecting, the server holds an empty username rather than none.
        assertEquals("", store.doMe().getInstagramUsername());
    }

    @Test
    public void photoRulesSixSlotsAndTheCropRatioLimits() throws Exception {
        MivenixDataStore store = login("editsix");
        // Five uploads on top of the user's existing photo fill all six slots.
        for (int i = 0; i < 5; i++) store.doUploadProfilePicture(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        // Refreshes the stored user so the edit screen sees all six photos.
        store.doMe();
        ProfileEditActivity edit = edit().get();
        // The latest dialog before the click, kept to check that the full gallery opens no new
        // one.
        Object before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.addPhotoButton).performClick();
        assertEquals(edit.getString(R.string.allSlotsTaken), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // width / height must lie between 1/4 and 4
        int[][] sizes = { { 400, 100 }, { 404, 100 }, { 100, 400 }, { 100, 404 } };
        for (int i = 0; i < sizes.length; i++) {
            File f = new File(edit.getCacheDir(), "crop" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                    new Intent(edit, CropImageActivity.class).putExtra("uri", Uri.fromFile(f))).setup().get();
            // Runs the posted loading work so the crop screen has decided on the picture before
            // the checks.
            shadowOf(Looper.getMainLooper()).idle();
            // Even indexes are the sizes with a ratio of exactly 4 or 1/4, which are accepted;
            // 404x100 and 100x404 exceed the limit by 1 percent.
            boolean accepted = i % 2 == 0;
            // A rejected picture closes the crop screen; the size in the message names the failing
            // case.
            assertEquals(sizes[i][0] + "x" + sizes[i][1], !accepted, crop.isFinishing());
            // Only an accepted picture gets a working accept button.
            assertEquals(accepted, crop.findViewById(R.id.accept).hasOnClickListeners());
        }
    }
}
