/*
 * Builds and runs the profile editing screen: a promo video played in a circular surface with a
 * mute toggle and a delete action, up to six profile photos that can be deleted or moved to the
 * first slot, a three-line "about me" text, and an Instagram connect or disconnect button. All
 * profile data is read from and written to the MivenixDataStore singleton, while the nested
 * AsyncTasks do the data store calls off the main thread and update views in their onPostExecute.
 * onCreate wires the views and shows a progress dialog, and onResume picks which promo box to show
 * and may start a one-second upload watcher. onResume also starts MivenixMyImagesTask, whose
 * result comes back through onPostExecute(MivenixResult) to fill in the label, the Instagram
 * button, the text and the photo slots. The static MediaPlayer is created in surfaceCreated and
 * released in onPause, surfaceDestroyed or onDestroy, whichever comes first.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import nl.mivenix.R;
import nl.mivenix.android.CircleSurface;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.android.Pablo;
import nl.mivenix.android.PermissionCheck;
import nl.mivenix.android.PermissionHelper;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.model.Image;
import nl.mivenix.model.Me;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.tasks.MivenixUpdateMeTask;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.StringUtils;

/**
 * Acts as the MivenixTaskInterface callback for MivenixMyImagesTask and as the SurfaceHolder
 * callback, so the player's life follows the video surface. The MediaPlayer listener interfaces
 * are registered on the player in startPlayingVideo.
 */
public class ProfileEditActivity extends MivenixActivity implements MivenixTaskInterface, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Static, so one player is shared by every instance of this screen; it exists only between
     * surfaceCreated and releasePlayer, which is why setAudioMuteState and the delete dialog check
     * it for null.
     */
    private static MediaPlayer player;
    /**
     * The circular video view, and below it the holder that receives this activity's surface
     * callbacks; both are set in onCreate.
     */
    private CircleSurface surface;
    private SurfaceHolder holder;
    /**
     * This is static like `player`. uploadWatchTimer cancels any earlier instance before it
     * creates a new one, and onDestroy cancels it.
     */
    private static Timer timer;
    private ProgressDialog dialog;
    /**
     * Application context, used for the font assets, a dialog title string and the video delete
     * task.
     */
    private Context context;
    private Typeface typeFace;
    private Typeface titleFace;
    private ImageView audiotoggleButton;
    private TextView instagramButton;
    /**
     * Kept as a field so onPostExecute can detach it while loading the saved text and attach it
     * again afterwards.
     */
    private TextWatcher editTextChangedListener;
    private ImageView myPromoBG;

    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

    /**
     * Shows how many of the 140 characters are left for the about-me text.
     */
    private TextView sizeLeft = null;
    /**
     * Created with the activity, so it posts to the main thread; the upload watcher's timer thread
     * uses it to touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the "audio_mute" preference: read in onCreate and flipped by the audio toggle.
     */
    private boolean isMuted = false;
    /**
     * Promo box height in dp, converted to pixels at each use; the video circle's radius is
     * derived from it as 230 / 2 * 0.8 = 92 dp.
     */
    private final float PROMO_HEI = 230;
    private PermissionHelper permHelper;
    /**
     * Set when the photo in slot 0 is deleted; MivenixArrangeMyImageTask reads it to move the
     * delete button, and it is cleared in onResume and after each successful arrange.
     */
    private boolean profilePhotoDeleted = false;

    /**
     * View ids of the six photo slots and their delete buttons, filled in onCreate; the array
     * index is the slot position used as a view tag in refreshImages.
     */
    private int[] myPhotoIDs = new int[6];
    private int[] myDeleteButtons = new int[6];

    private static final String[] profilePhoto = {
            "profilephoto0",
            "profilephoto1",
            "profilephoto2",
            "profilephoto3",
            "profilephoto4",
            "profilephoto5",
    };

    private static final String[] deletePhoto = {
            "deletephoto0",
            "deletephoto1",
            "deletephoto2",
            "deletephoto3",
            "deletephoto4",
            "deletephoto5",
    };

    /**
     * Loads the saved promo background from its file; when no bitmap comes back, the image view
     * keeps whatever it already showed.
     */
    private void showMyPromoBG() {
        Bitmap bmp = ImageUtility.loadFromFile(CommonUtil.getPromoBGLocation(this));
        if (bmp != null) {
            myPromoBG.setImageBitmap(bmp);
        }
    }

    /**
     * Shows the promo area at full height without placing the video circle; onResume uses this
     * while an upload is still running.
     */
    private void showMyPromoVideoBox() {
        int height = (int) CommonUtil.convertDpToPixel(getResources(), PROMO_HEI);
        LinearLayout box1 = (LinearLayout) findViewById(R.id.box1);
        FrameLayout box2 = (FrameLayout) findViewById(R.id.box2);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        box2.setLayoutParams(boxParams);
        box2.setVisibility(View.VISIBLE); // Show video box
        box1.setVisibility(View.GONE); // Remove not uploaded box

        CircleSurface cs = (CircleSurface) findViewById(R.id.myPromoVideo);
        // Passing 0, 0 gives UNSPECIFIED measure specs, so the view measures itself at its
        // preferred size.
        cs.measure(0, 0);

        showMyPromoBG();
    }

    /**
     * Shows the promo area and, when the profile has a video, places the circle in it. For
     * example, on a screen with density 2 the box is 230 dp = 460 px high, the radius is 92 dp =
     * 184 px, and with a requested width of 1080 the centre lands at x = 540, y = 230.
     */
    private void showMyPromoVideo() {

        int height = (int) CommonUtil.convertDpToPixel(getResources(), PROMO_HEI);
        int radius = (int) CommonUtil.convertDpToPixel(getResources(), PROMO_HEI / 2 * 0.8f);
        // Zero padding, so x below is just half of the requested width.
        int pad = (int) CommonUtil.convertDpToPixel(getResources(), 0);
        LinearLayout box1 = (LinearLayout) findViewById(R.id.box1);
        FrameLayout box2 = (FrameLayout) findViewById(R.id.box2);
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);

        box2.setLayoutParams(boxParams);
        box2.setVisibility(View.VISIBLE);       // Show video box

        showMyPromoBG();

        Me me = mivenixDataStore.getMe();
        Uri uri = me.getVideoUri();
        // Without a video URI the surface keeps its previous visibility; only the box and its
        // background are shown.
        if (null != uri) {
            // Center the video circle inside the box
            int x = ((mivenixDataStore.getReqWidth() - pad - pad) / 2);
            int y = boxParams.height / 2;

            surface.setCircle(x, y, radius);
            surface.setLayoutParams(surfaceParams);
            surface.setVisibility(View.VISIBLE);
        }

        box1.setVisibility(View.GONE); // Remove not uploaded box
    }

    /**
     * Swaps back to the "not uploaded" box, used when there is no video or right after the video
     * is deleted.
     */
    private void showMyPromoBox() {
        LinearLayout box1 = (LinearLayout) findViewById(R.id.box1);
        FrameLayout box2 = (FrameLayout) findViewById(R.id.box2);
        box1.setVisibility(View.VISIBLE); // Show not uploaded box
        box2.setVisibility(View.GONE); // Remove video box
    }

    /**
     * Stops only a playing player, then releases it and clears the static field. Because onPause,
     * surfaceDestroyed and onDestroy can each call this in turn, the null check makes the later
     * calls do nothing.
     */
    private void releasePlayer() {
        if (null != player) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A new player is created in surfaceCreated when the surface comes back, so releasing here
        // frees the decoder while the screen is hidden.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // The upload watcher's thread ends with the screen, which its ticks hold.
        if (null != timer)
            timer.cancel();
        // Dismissing here keeps the progress dialog's window from outliving the activity.
        if (null != dialog && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Relies on the dialog created in onCreate; calling show only when it is hidden keeps the
     * watcher's one-second ticks from stacking calls.
     */
    private void showWheeler(String message) {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Dismisses the spinner; used by MivenixRefreshMeTask whether or not the refresh succeeded.
     */
    private void hideWheeler() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Picks the promo box each time the screen returns, for example after PromoRecordActivity.
     * While an upload is running it shows the empty video box with a spinner and starts the
     * watcher. Otherwise it shows the video when a new thumbnail or a stored video exists, and the
     * empty box if not. It then refreshes the Instagram data and the photos.
     */
    @Override
    protected void onResume() {
        super.onResume();

        this.setLocationIfPermitted();

        // reset the photo deletion state
        profilePhotoDeleted = false;

        boolean isUploading = mivenixDataStore.isPromoUploading();
        if (isUploading) {
            showMyPromoVideoBox();
            showWheeler(getString(R.string.uploadVideo));
            uploadWatchTimer(getString(R.string.uploadVideo));
        }

        // Does the user have a thumbnail from a just completed custom record?
        if (null != mivenixDataStore.getPromoThumbnail()) {
            // During an upload the box is already shown. Showing the video waits until
            // MivenixRefreshMeTask runs after the upload ends.
            if (!isUploading) {
                showMyPromoVideo();
            }
        } else {
            Me me = mivenixDataStore.getMe();
            // A missing profile or a profile without a video both lead to the empty upload box.
            if (me == null || (me.getVideoUri() == null)) {
                showMyPromoBox();
            } else{
                showMyPromoVideo();
            }
        }

        // Reloads the profile and its Instagram photos in the background; its result is ignored.
        new MivenixMyInstagramTask(this).execute();

        // Refresh the images
        new MivenixMyImagesTask(this).execute();
    }

    /**
     * The accept icon is shown only while the about-me field holds at least one character.
     */
    private void toggleButton(boolean show) {
        ImageView acceptAboutMe = (ImageView) findViewById(R.id.aboutme_accept);
        acceptAboutMe.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean getPreference(String key, boolean defaultValue) {
        // Both preference helpers use the private "preferences" file.
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * apply() stores the change in memory at once and writes it to disk in the background.
     */
    private void setPreference(String key, boolean value) {
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value).apply();
    }

    /**
     * Volume 1,1 is full and 0,0 is silent, on both channels. The icon is updated even when no
     * player exists yet, and onPrepared calls this again so a new player picks up the saved state.
     */
    private void setAudioMuteState(boolean isMuted) {
        if (!isMuted) {
            if (null != player)
                player.setVolume(1,1);
            audiotoggleButton.setImageResource(R.drawable.audio);
        } else {
            if (null != player)
                player.setVolume(0,0);
            audiotoggleButton.setImageResource(R.drawable.mute);
        }
    }

    private void showAudioFeedback(boolean isMuted) {
        if (!isMuted) {
            Toast.makeText(this, getString(R.string.audioUnmuted), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.audioMuted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The id must belong to a TextView or one of its subclasses, or the cast fails.
     */
    private void setFontFace(int resourceId, Typeface typeFace) {
        TextView v = (TextView) findViewById(resourceId);
        v.setTypeface(typeFace);
    }

    private void setFontFaces() {
        setFontFace(R.id.titlebar, typeFace);
        setFontFace(R.id.mijnpromo_label, titleFace);
        setFontFace(R.id.promointrotext, typeFace);
        setFontFace(R.id.mijnfotos_label, titleFace);
        setFontFace(R.id.aboutme_label, titleFace);
        setFontFace(R.id.aboutme_sizeleft, typeFace);
        setFontFace(R.id.instagram_label, titleFace);
        setFontFace(R.id.Instragrambutton, typeFace);
    }

    /**
     * Order matters here: the layout must be set before any findViewById, and the holder callback
     * must be added before the surface is created, or surfaceCreated never reaches this activity
     * and no player is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used below to tint the about-me field's underline.
        int pink = ContextCompat.getColor(this, R.color.trusticolor);

        context = getApplicationContext();
        setContentView(R.layout.activity_my_profile);

        typeFace = Typeface.createFromAsset(context.getAssets(), "Montserrat-Light.otf");
        titleFace = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");
        Typeface editFace = Typeface.createFromAsset(context.getAssets(), "Montserrat-UltraLight.otf");

        mivenixDataStore.analyticsStart(this);

        // Set some initial permissions
        permHelper = new PermissionHelper(this, true, true, true, true, true);
        // Asks for the permissions flagged above; the outcome arrives in
        // onRequestPermissionsResult.
        permHelper.applyPermissions();

        surface = (CircleSurface) findViewById(R.id.myPromoVideo);
        holder = surface.getHolder();
        holder.addCallback(this);

        myPhotoIDs[0] = R.id.profilephoto0;
        myPhotoIDs[1] = R.id.profilephoto1;
        myPhotoIDs[2] = R.id.profilephoto2;
        myPhotoIDs[3] = R.id.profilephoto3;
        myPhotoIDs[4] = R.id.profilephoto4;
        myPhotoIDs[5] = R.id.profilephoto5;

        myDeleteButtons[0] = R.id.deletephoto0;
        myDeleteButtons[1] = R.id.deletephoto1;
        myDeleteButtons[2] = R.id.deletephoto2;
        myDeleteButtons[3] = R.id.deletephoto3;
        myDeleteButtons[4] = R.id.deletephoto4;
        myDeleteButtons[5] = R.id.deletephoto5;

        sizeLeft = findViewById(R.id.aboutme_sizeleft);

        myPromoBG = findViewById(R.id.myPromoBG);

        // More than five images means all six slots are full, so a toast is shown instead of the
        // picker. With no profile loaded the picker still opens, but the camera and gallery
        // actions then do nothing, since both require a profile with fewer than six images.
        ImageView addPhotoButton = findViewById(R.id.addPhotoButton);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Me me = mivenixDataStore.getMe();
                if (me != null && me.getImages().size() > 5) {
                    Toast.makeText(ProfileEditActivity.this, getString(R.string.allSlotsTaken), Toast.LENGTH_SHORT).show();
                } else {
                    selectImage();
                }
            }
        });

        ImageView profileIcon = findViewById(R.id.myProfileIcon);
        profileIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reassuringly the same as tapping the back button
                finish();
            }
        });


        // Opens the promo recorder after a permission check.
        ImageView addVideoButton = findViewById(R.id.addPromoButton);
        addVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startCustomRecorder();
            }
        });

        instagramButton = findViewById(R.id.Instragrambutton);

        final EditText editText = findViewById(R.id.aboutme_edit);
        // Together with the watcher below, this limits the field to three visible lines that wrap
        // instead of scrolling sideways.
        editText.setHorizontallyScrolling(false);
        editText.setLines(3);
        editText.setTypeface(editFace);

        // Caps the text at three lines: after each edit, text that wraps to a fourth line is
        // replaced by the text and cursor saved before that edit. For example, pressing Enter on
        // the third line restores the text as it was before the keypress.
        editTextChangedListener = new TextWatcher() {
            private String savedText;
            private int selectionStart;

            @Override
            public void afterTextChanged(Editable s) {
                // Detaching the watcher while setText runs keeps this method from being called
                // again by its own change.
                editText.removeTextChangedListener(this);
                if (editText.getLineCount() > 3) {
                    editText.setText(savedText);
                    editText.setSelection(selectionStart);
                } else
                    savedText = editText.getText().toString();
                editText.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text and the cursor position are saved before every change so that a
                // rolled-back edit can put both back as the user had them, also for the text that
                // onPostExecute loads with the watcher removed.
                savedText = s.toString();
                selectionStart = editText.getSelectionStart();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, 25 characters show 115 left.
                sizeLeft.setText(String.valueOf(140 - s.length()));
                boolean hasText = s.length() > 0;
                toggleButton(hasText);
            }
        };

        editText.addTextChangedListener(editTextChangedListener);
        // SRC_IN recolours the field's background drawable, its underline, in the app colour.
        editText.getBackground().setColorFilter(pink, PorterDuff.Mode.SRC_IN);

        final ImageView acceptAboutMe = findViewById(R.id.aboutme_accept);
        // Stores the new text on the cached profile and starts MivenixUpdateMeTask; the
        // confirmation toast appears right away, before that task finishes. The keyboard and the
        // accept icon are hidden even when no profile was loaded.
        acceptAboutMe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Me me = mivenixDataStore.getMe();

                if (me != null) {
                    me.setAboutMe(editText.getText().toString());
                    new MivenixUpdateMeTask().execute();
                    Toast.makeText(ProfileEditActivity.this, getString(R.string.profileIntroTextChanged), Toast.LENGTH_SHORT).show();
                }

                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                acceptAboutMe.setVisibility(View.GONE);
            }
        });

        ImageView myProfileIcon = (ImageView) findViewById(R.id.myProfileIcon);
        myProfileIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reassuringly the same as tapping the back button
                finish();
            }
        });

        ImageView trashButton = (ImageView) findViewById(R.id.trash);
        // Asks for confirmation only when a video exists. On "yes" it stops playback, starts the
        // delete task and swaps to the empty box at once, without waiting for the server's answer.
        trashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Me me = mivenixDataStore.getMe();
                if (me != null && me.getVideoUri() != null) {
                    AlertDialog dialog = new AlertDialog.Builder(ProfileEditActivity.this)
                            .setTitle(context.getResources().getString(R.string.confirmDeletePromoTitle))
                            .setMessage(getString(R.string.confirmDeletePromo))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (null != player) {
                                        if (player.isPlaying()) {
                                            player.stop();
                                        }
                                    }
                                    new MivenixDeleteMyVideoTask(context).execute();
                                    showMyPromoBox();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    // Styling comes after show(), because an AlertDialog's button and text views
                    // exist only once it is shown.
                    DialogError.styleDialog(ProfileEditActivity.this, dialog, typeFace);
                }
            }
        });


        audiotoggleButton = findViewById(R.id.audiotoggle);
        // Restores the saved mute state before any player exists; onPrepared applies it again to
        // the player.
        isMuted = getPreference("audio_mute", false);
        setAudioMuteState(isMuted);
        audiotoggleButton.setOnClickListener(new View.OnClickListener() {
            // Flips the flag, saves it, applies it to the player and icon, then confirms with a
            // toast.
            public void onClick(View v) {
                isMuted = !isMuted;
                setPreference("audio_mute", isMuted);
                setAudioMuteState(isMuted);
                showAudioFeedback(isMuted);
            }
        });


        // NO_HISTORY removes the full-screen player from the back stack as soon as the user leaves
        // it.
        surface.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ProfileEditActivity.this, PlayMyPromoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                ProfileEditActivity.this.startActivity(intent);
            }
        });
        // The dialog must exist before onResume, because showWheeler calls it without a null
        // check. It stays up until onPostExecute runs after MivenixMyImagesTask.
        dialog = new ProgressDialog(ProfileEditActivity.this);
        dialog.show();

        setFontFaces();
    }

    /**
     * When the helper reports that permissions were refused, the screen shows a toast and closes.
     * If the helper throws MivenixException instead, the result goes to the superclass handler.
     */
    public void onRequestPermissionsResult(int permsRequestCode, String[] perms, int[] grantResults) {
        try {
            if(!permHelper.onRequestPermissionsResult(permsRequestCode, perms, grantResults)) {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (MivenixException e) {
            super.onRequestPermissionsResult(permsRequestCode, perms, grantResults);
        }
    }

    /**
     * The item index picks the action: 0 opens the camera screen, 1 the gallery, and 2 (cancel)
     * just closes the list.
     */
    private void selectImage() {
        final CharSequence[] items = {
                getResources().getString(R.string.takePhoto),
                getResources().getString(R.string.choosePhoto),
                getResources().getString(R.string.cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
        builder.setTitle(getResources().getString(R.string.takePhotoTitle));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        try {
                            cameraIntent();
                        } catch (MivenixException e) {
                            Toast.makeText(ProfileEditActivity.this, getString(R.string.fileCreateError), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        galleryIntent();
                        break;
                    default:
                        dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Runs only when a profile is loaded with fewer than six images. It opens a system chooser for
     * any image type under request code 1, which onActivityResult sends to the crop screen.
     */
    private void galleryIntent() {

        final Me me = mivenixDataStore.getMe();
        if (me != null && me.getImages().size() < 6) {
            PermissionCheck permCheck = new PermissionCheck(this);
            if (permCheck.checkPermissions(false, false, true, false, false)) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.selectFile)), 1);
            } else {
                Toast.makeText(this, getString(R.string.noPermissionGiven), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts TakePhotoActivity directly rather than for a result, and only for a profile with
     * fewer than six images. The declared MivenixException is caught by selectImage and shown as a
     * toast.
     */
    private void cameraIntent() throws MivenixException {
        final Me me = mivenixDataStore.getMe();
        if (me != null && me.getImages().size() < 6) {

            PermissionCheck permCheck = new PermissionCheck(this);
            if (permCheck.checkPermissions(true, false, true, true, false)) {
                Intent intent = new Intent(this, TakePhotoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.noPermissionGiven), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Only RESULT_OK is handled: code 1 goes to the gallery handler and code 0 to the capture
     * handler. Any other code, such as 3 from instagramIntent, is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    onSelectFromGalleryResult(data);
                    break;

                case 0:
                    onCaptureImageResult(data);
                    break;
            }
        }
    }

    /**
     * The chosen image's content URI is passed to CropImageActivity under the "uri" extra; a null
     * intent is ignored.
     */
    private void onSelectFromGalleryResult(Intent data) {

        if (data != null) {

            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("uri", data.getData());
            startActivity(intent);
        }
    }

    /**
     * The photo location comes from CommonUtil rather than from the result intent, so the intent's
     * data is not used here.
     */
    private void onCaptureImageResult(Intent data) {

        try {
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("uri", CommonUtil.getCurrentPhotoPath());
            startActivity(intent);
        } catch (MivenixException e) {
            Toast.makeText(this, getString(R.string.fileCreateError), Toast.LENGTH_SHORT).show();
        }
    }
    private void startCustomRecorder() {
        PermissionCheck permCheck = new PermissionCheck(this);
        if(permCheck.checkPermissions(true, true, true, true, false)) {
            Intent intent = new Intent(this, PromoRecordActivity.class);
            // REORDER_TO_FRONT brings an existing recorder instance to the top instead of creating
            // another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.noPermissionGiven), Toast.LENGTH_SHORT).show();
        }
    }

    private void instagramIntent() {
        // Clears any earlier Instagram code before starting the login screen under request code 3.
        mivenixDataStore.setInstagramCode(null);
        Intent intent = new Intent(this, InstagramActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Fills the first n slots (at most six) from the profile's images and resets the rest. For
     * example, with four images slots 0 to 3 load their photo and show a delete button, while
     * slots 4 and 5 get the placeholder and a hidden button. Each slot's index is stored as a tag
     * that the click listeners read back.
     */
    private void refreshImages(final Me me) {
        final ArrayList<Image> images = me.getImages();
        int n_images = images.size();
        if(n_images > 6) {
            n_images = 6;
        }
        for(int i=0; i<n_images; i++) {
            final Image img = images.get(i);
            final CircleImageView imageView = findViewById(myPhotoIDs[i]);
            final ImageView delButton = findViewById(myDeleteButtons[i]);
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            lp.width = (int) CommonUtil.convertDpToPixel(getResources(), 80);
            lp.height = (int) CommonUtil.convertDpToPixel(getResources(), 80);
            // This top padding is in raw pixels, while the size above is 80 dp.
            imageView.setPadding(0, 12, 0, 0);
            imageView.setLayoutParams(lp);

            imageView.setTag(i);
            new MivenixShowImageTask(this, imageView).execute(img);
            delButton.setVisibility(View.VISIBLE);
            delButton.setTag(i);
            RelativeLayout.LayoutParams dp = (RelativeLayout.LayoutParams) delButton.getLayoutParams();
            // An anchor of 0 removes the left-align rule so that the right-align rule alone places
            // the button.
            dp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            dp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            delButton.setLayoutParams(dp);

            // clicking the delete button
            delButton.setOnClickListener(new View.OnClickListener() {
                // Finds the image through the tag in the list captured at refresh time and starts
                // its deletion by hash. The placeholder and hidden button show at once, and the
                // task's onPostExecute calls refreshImages again. Deleting slot 0 marks the
                // profile photo as deleted.
                public void onClick(View v) {

                    final int id = (Integer) v.getTag();
                    final Image img = images.get(id);
                    new MivenixDeleteMyImageTask(ProfileEditActivity.this).execute(img.getHash());
                    imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dummyphoto));
                    delButton.setVisibility(View.INVISIBLE);
                    if(id==0) {
                        profilePhotoDeleted = true;
                    }
                }
            });

            // clicking the 'take me to top' photo
            imageView.setOnClickListener(new View.OnClickListener() {
                // Moves the tapped image to the front in the cached profile first; the arrange
                // task then sends the new order and swaps the two bitmaps on screen.
                public void onClick(View v) {

                    final int curPos = (int) v.getTag();
                    Me me = mivenixDataStore.getMe();
                    final CircleImageView firstImg = findViewById(myPhotoIDs[0]);
                    me.arrangeImages(curPos);
                    new MivenixArrangeMyImageTask(ProfileEditActivity.this, (CircleImageView)v, firstImg, curPos).execute();
                }
            });
        }
        for(int i=n_images; i<6; i++) {
            final CircleImageView imageView = findViewById(myPhotoIDs[i]);
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dummyphoto));
            final ImageView delButton = findViewById(myDeleteButtons[i]);
            delButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Callback from MivenixMyImagesTask, where a null result means success. It dismisses the
     * spinner from onCreate, then sets the label to the "about" string plus the upper-cased first
     * name, or the "me" string without a profile. It also picks the Instagram action and loads the
     * saved text and photos. Any non-null result shows the network error dialog.
     */
    public void onPostExecute(MivenixResult result) {

        if (!isFinishing()) {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (null == result) {
                TextView tv = findViewById(R.id.aboutme_label);
                Me me = mivenixDataStore.getMe();
                String label = StringUtils.merge(getResources().getString(R.string.about), " ", (me == null ? getResources().getString(R.string.me) : (me.getFirstName().toUpperCase())));
                tv.setText(label);

                // An empty Instagram user name means no account is linked, so the button offers to
                // connect; otherwise it offers to disconnect.
                if (StringUtils.isEmpty(me.getInstagramUsername())) {
                    instagramButton.setText(getString(R.string.connectInstagram));
                    instagramButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            instagramIntent();
                        }
                    });
                } else {
                    instagramButton.setText(getString(R.string.disconnectInstagram));
                    instagramButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new MivenixDisconnectInstagramTask().execute();
                        }
                    });
                }
                EditText editText = findViewById(R.id.aboutme_edit);
                if (null != me) {
                    // With the watcher detached, loading the saved text neither shows the accept
                    // icon nor runs the line check. The counter is therefore set by hand: for
                    // example, 40 saved characters show 100.
                    editText.removeTextChangedListener(editTextChangedListener);
                    editText.setText(me.getAboutMe());
                    sizeLeft.setText(String.valueOf(140 - me.getAboutMe().length()));

                    editText.addTextChangedListener(editTextChangedListener);
                }
                refreshImages(me);
            } else {
                DialogError.fatal(this, getResources().getString(R.string.netprob), getString(R.string.errorDetail));
            }
        }
    }


    /**
     * Reads the preference again because this player is new, applies the volume, and then starts
     * the looping playback.
     */
    public void onPrepared(MediaPlayer mp) {
        boolean isMuted = getPreference("audio_mute", false);
        setAudioMuteState(isMuted);
        player.start();
    }

    /**
     * Sizes the surface buffer to the video's own size, but only while it is playing.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (player.isPlaying()) {
            holder.setFixedSize(width, height);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return true;
    }

    /**
     * Shows the "what" and "extra" codes in a toast. Returning true marks the error as handled, so
     * MediaPlayer does not go on to call a completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String errorMsg = getString(R.string.errorPlayingVideo, StringUtils.merge(String.valueOf(what), " ", String.valueOf(extra)));
        Toast.makeText(ProfileEditActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        new MivenixResult(new MivenixException(errorMsg));
        return true;
    }

    /**
     * With no video URL it shows the empty box, and a toast when asked, which MivenixRefreshMeTask
     * does after an upload but surfaceCreated does not. Otherwise it resets the player, points it
     * at the address from getMaybeProxy, registers this activity's listeners and prepares in the
     * background; onPrepared then starts playback.
     */
    private void startPlayingVideo(boolean showNoVideoMsg) {

        String proxyUrl = "";
        try {
            String videoUrl = mivenixDataStore.getMe().getVideo();
            if (videoUrl == null) {

                if (showNoVideoMsg) {
                    Toast.makeText(this, getString(R.string.noVideo), Toast.LENGTH_SHORT).show();
                }
                showMyPromoBox();

            } else {
                proxyUrl = mivenixDataStore.getMaybeProxy(videoUrl);
                // reset() returns the player to its idle state, which setDataSource requires when
                // the player has been used before.
                player.reset();
                player.setDataSource(proxyUrl);
                player.setOnPreparedListener(this);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);
                player.setOnVideoSizeChangedListener(this);
                player.setLooping(true);
                player.prepareAsync();
            }
        } catch (IOException e) {
            Toast.makeText(ProfileEditActivity.this, getString(R.string.errorDetail), Toast.LENGTH_SHORT).show();
            Logger.error("Unable to play video '" + proxyUrl);
            new MivenixResult(new MivenixException(e));
        }
    }

    /**
     * Runs each time the surface appears, including after onPause released the player. It fixes
     * the buffer to the frame size, makes a fresh player bound to this surface and starts playback
     * without the "no video" toast.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        holder.setFixedSize(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());

        player = new MediaPlayer();
        player.setDisplay(holder);
        startPlayingVideo(false);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The player cannot draw once its surface is gone, so it is released here.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        releasePlayer();
    }

    /**
     * Stops the periodic checks and reloads the profile, so the uploaded video can be shown and
     * played.
     */
    private void stopUploadWatcher() {
        timer.cancel();
        new MivenixRefreshMeTask().execute();
    }

    /**
     * Checks the upload state every 1000 ms, starting at once, and cancels any earlier timer first
     * so only one watcher runs. Each tick runs on the timer thread and posts its work to the
     * main-thread handler, because it touches views.
     */
    public void uploadWatchTimer(final String title) {
        if (null != timer) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask progressIndicatorTask = new TimerTask() {
            private final MivenixDataStore tds = MivenixDataStore.getInstance();

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the activity is finishing or destroyed, its views and dialog must
                        // not be touched, so the tick does nothing.
                        if (!isFinishing() && !isDestroyed()) {
                            if (tds.isPromoUploading()) {
                                // Keeps the spinner up while the upload runs, even if something
                                // dismissed it.
                                showWheeler(title);
                            } else if (cancel()) {
                                // Only the first tick that finds the upload done cancels this
                                // task; ticks already posted before the timer stopped do nothing.
                                stopUploadWatcher();
                                Toast.makeText(ProfileEditActivity.this, getString(R.string.profilePromoUploaded), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        };
        timer.schedule(progressIndicatorTask, 0, 1000);
    }

    /**
     * Reloads the profile after an upload ends. On success it hides the spinner, shows the video
     * box and starts playback if the surface has already made a player. On failure it shows an
     * error dialog.
     */
    private class MivenixRefreshMeTask extends AsyncTask<Void, Void, MivenixResult> {
        private MivenixDataStore tds = MivenixDataStore.getInstance();

        @Override
        protected MivenixResult doInBackground(Void... params) {

            try {
                tds.doMe();
            } catch (MivenixException e) {
                return new MivenixResult(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (error == null) {
                hideWheeler();
                showMyPromoVideo();
                if (null != player) {
                    startPlayingVideo(true);
                }
            } else {
                // The spinner can't be cancelled, so it goes here too, or it would hold the screen.
                hideWheeler();
                DialogError.message(ProfileEditActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorDetail));
            }
        }
    }

    /**
     * Unlinks Instagram and then reloads the profile. On success the button switches back to
     * "connect"; on failure the button is left as it was.
     */
    private class MivenixDisconnectInstagramTask extends AsyncTask<Void, Void, MivenixResult> {

        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        @Override
        protected MivenixResult doInBackground(Void... params) {
            try {
                tds.doDisconnectInstagram();
                tds.doMe();
            } catch (MivenixException e) {
                return new MivenixResult(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (null == error) {
                instagramButton.setText(getString(R.string.connectInstagram));
                instagramButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        instagramIntent();
                    }
                });
            }
        }

    }

    /**
     * The background step just hands the image back, so the load runs in onPostExecute on the main
     * thread, after the slot's view has been laid out. The current view width is used for both
     * sides of a centre-cropped square.
     */
    private class MivenixShowImageTask extends AsyncTask<Image, Void, Image> {

        private final CircleImageView imageView;
        private final Context context;

        public MivenixShowImageTask(Context ctx, CircleImageView circleImageView) {
            imageView = circleImageView;
            context = ctx;
        }

        @Override
        protected Image doInBackground(Image... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(Image img) {
            int w = imageView.getWidth();
            Pablo.ruiz().Picasso(context).load(img.getURLStr()).resize(w, w).centerCrop().into(imageView);
        }
    }


    /**
     * Fetches the profile only when none is cached; a cached profile leads straight to a null
     * (success) result. The result is handed to the activity's onPostExecute.
     */
    private class MivenixMyImagesTask extends AsyncTask<Void, Void, MivenixResult> {

        private final MivenixDataStore tds = MivenixDataStore.getInstance();
        private MivenixTaskInterface tti = null;

        public MivenixMyImagesTask(MivenixTaskInterface taskInterface) {
            tti = taskInterface;
        }

        @Override
        protected MivenixResult doInBackground(Void... param) {

            Me me = tds.getMe();
            if (null == me) {
                try {
                    tds.doMe();
                } catch (MivenixException e) {
                    return new MivenixResult(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            tti.onPostExecute(result);
        }
    }


    /**
     * Sends the new image order, which onClick already applied to the cached profile, after
     * clearing the stored picture. The views are held through weak references, so the task does
     * not keep them alive after the screen goes away.
     */
    private class MivenixArrangeMyImageTask extends AsyncTask<String, Void, MivenixResult> {

        private final MivenixDataStore tds = MivenixDataStore.getInstance();
        private final AppCompatActivity context;
        private final WeakReference<CircleImageView> imageViewReference;
        private final WeakReference<CircleImageView> pos0Reference;
        private final int currentPosition;

        public MivenixArrangeMyImageTask(AppCompatActivity ctx, CircleImageView imgView, CircleImageView pos0, int pos) {

            context = ctx;
            imageViewReference = new WeakReference<CircleImageView>(imgView);
            pos0Reference = new WeakReference<CircleImageView>(pos0);
            currentPosition = pos;
        }

        @Override
        protected MivenixResult doInBackground(String... param) {
            MivenixResult result = null;
            try {
                tds.setMyPicture(null);
                tds.doArrangeImages();
            } catch (MivenixException e) {
                result = new MivenixResult(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            if (null != result) {
                // On failure the on-screen slots are left as they were.
                DialogError.message(ProfileEditActivity.this, context.getResources().getString(R.string.error), getString(R.string.errorDetail));
            } else {
                // Swap the tapped image with the first one
                CircleImageView imageView = imageViewReference.get();
                CircleImageView pos0 = pos0Reference.get();
                if(null != imageView) {
                    if(null != imageView.getDrawable() && null != pos0 && null != pos0.getDrawable()) {
                        // Assumes both drawables are bitmap drawables, as set by the image loader
                        // or the placeholder.
                        Bitmap bpos0 = ((BitmapDrawable)pos0.getDrawable()).getBitmap();
                        Bitmap bcur = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                        pos0.setImageBitmap(bcur);
                        imageView.setImageBitmap(bpos0);
                        // If slot 0's photo was deleted, its delete button was hidden; after the
                        // move, the tapped slot gets the hidden button and slot 0 shows its own.
                        // For example, deleting slot 0 and then tapping slot 2 hides slot 2's
                        // button and shows slot 0's.
                        if (profilePhotoDeleted) {
                            if(currentPosition > 0) {
                                ImageView delButton = findViewById(myDeleteButtons[currentPosition]);
                                delButton.setVisibility(View.INVISIBLE);
                                ImageView delButton0 = findViewById(myDeleteButtons[0]);
                                delButton0.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                Toast.makeText(ProfileEditActivity.this, getString(R.string.profilePhotoChanged), Toast.LENGTH_SHORT).show();
                profilePhotoDeleted = false;
            }
        }
    }

    /**
     * Deletes one image by its hash, clears the stored picture if that image is still first in the
     * cached list, and then reloads the profile. Slots are rebuilt from the profile in both
     * outcomes, and a failure also shows a fatal error dialog.
     */
    private class MivenixDeleteMyImageTask extends AsyncTask<String, Void, MivenixResult> {

        private final MivenixDataStore tds = MivenixDataStore.getInstance();
        private final Context context;

        public MivenixDeleteMyImageTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected MivenixResult doInBackground(String... params) {
            try {
                tds.doDeleteImage(params[0]);
                final ArrayList<Image> images = tds.getMe().getImages();
                if(!images.isEmpty()) {
                    if(images.get(0).getHash().equals(params[0])) {
                        tds.setMyPicture(null);
                    }
                }
                tds.doMe();
            } catch (MivenixException e) {
                return new MivenixResult(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            if (null != result) {
                DialogError.fatal(ProfileEditActivity.this, context.getResources().getString(R.string.error), getString(R.string.errorDetail));
            } else {
                Toast.makeText(ProfileEditActivity.this, getString(R.string.profilePhotoDeleted), Toast.LENGTH_SHORT).show();
            }
            // refresh the images
            refreshImages(mivenixDataStore.getMe());
        }
    }

    /**
     * Deletes the promo video and reloads the profile. Whether that succeeds or fails, the saved
     * promo background file is removed afterwards.
     */
    private class MivenixDeleteMyVideoTask extends AsyncTask<String, Void, MivenixResult> {

        private final MivenixDataStore tds = MivenixDataStore.getInstance();
        private final Context context;

        public MivenixDeleteMyVideoTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected MivenixResult doInBackground(String... params) {
            try {
                tds.doDeleteVideo();
                tds.doMe();
            } catch (MivenixException e) {
                return new MivenixResult(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            if (null != result) {
                DialogError.fatal(ProfileEditActivity.this, context.getResources().getString(R.string.error), getString(R.string.errorDetail));
            } else {
                Toast.makeText(ProfileEditActivity.this, getString(R.string.profileVideoDeleted), Toast.LENGTH_SHORT).show();
            }

            // Remove the stored promo background image
            CommonUtil.getPromoBG(ProfileEditActivity.this).delete();
        }
    }


    /**
     * Reloads the profile and then its Instagram photos. Any MivenixException is dropped, the
     * result is always null and onPostExecute does nothing, so the screen is never told the
     * outcome.
     */
    private class MivenixMyInstagramTask extends AsyncTask<Void, Void, MivenixResult> {

        private final MivenixDataStore tds = MivenixDataStore.getInstance();
        private final Context context;

        public MivenixMyInstagramTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected MivenixResult doInBackground(Void... params) {
            try {
                Me me = tds.doMe();
                mivenixDataStore.doGetInstagramPhotos(me);
            } catch (MivenixException e) {
                // Swallow
            }
            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
        }
    }
}
