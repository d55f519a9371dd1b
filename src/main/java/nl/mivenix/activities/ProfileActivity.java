/*
 * Shows the signed-in user's profile: name with age, about text, a round avatar and a faded
 * background picture, with links to editing, settings and a full picture view. Each onResume runs
 * MivenixMyProfilePictureTask, which fetches the user record and picture into MivenixDataStore
 * only when they are not cached. The activity's onPostExecute then fills in the views, or shows an
 * error dialog when no picture is stored. The avatar stays invisible until that happens.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import nl.mivenix.R;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.model.Me;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.StringUtils;

public class ProfileActivity extends MivenixActivity implements MivenixTaskInterface {
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

    /**
     * Application context, used to load the font and, from the background task, the profile
     * picture.
     */
    private Context context;

    /**
     * Empty text is shown in the missing-data color, filled-in text in the profile text color.
     */
    private void updateText(int resId, String text) {
        TextView tv = (TextView) findViewById(resId);
        tv.setText(text);
        if (StringUtils.isEmpty(text)) {
            tv.setTextColor(ContextCompat.getColor(this, R.color.missingData));
        } else {
            tv.setTextColor(ContextCompat.getColor(this, R.color.profileText));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        new MivenixMyProfilePictureTask(this).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        setContentView(R.layout.activity_home_laag1);

        mivenixDataStore.analyticsStart(this);

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "Montserrat-Light.otf");

        ImageButton editProfileButton = (ImageButton) findViewById(R.id.editProfileButton);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, ProfileEditActivity.class);
                startActivity(i);
            }
        });

        TextView edit = (TextView) findViewById(R.id.profielBewerken);
        edit.setTypeface(typeFace);
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, ProfileEditActivity.class);
                startActivity(i);
            }
        });

        TextView instellingen = (TextView) findViewById(R.id.instellingen);
        instellingen.setTypeface(typeFace);
        instellingen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, ProfileSettingsActivity.class);
                startActivity(i);
            }
        });

        ImageView profilePhoto = (ImageView) findViewById(R.id.profilePictureRounded);
        // Kept invisible so no empty avatar is shown before onPostExecute sets the picture.
        profilePhoto.setVisibility(View.INVISIBLE);
        profilePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ProfileActivity.this, ProfileViewActivity.class);
                startActivity(i);
            }
        });

        ImageView cancelButton = (ImageView) findViewById(R.id.goBack);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView myName = (TextView) findViewById(R.id.myName);
        myName.setTypeface(typeFace);

        TextView aboutMe = (TextView) findViewById(R.id.aboutMe);
        aboutMe.setTypeface(typeFace);
    }

    /**
     * The header is built with StringUtils.merge from first name, ", " and the age string;
     * updateText shows empty values in the missing-data color.
     */
    private void setTitle() {
        Me me = mivenixDataStore.getMe();
        String header = StringUtils.merge(me.getFirstName(), ", ", me.getAgeString());
        updateText(R.id.myName, header);

        String aboutMe = me.getAboutMe();
        updateText(R.id.aboutMe, aboutMe);
    }

    /**
     * Success is judged by whether the store holds a picture, not by result. A failed task still
     * shows a picture cached earlier, while a run that stored no picture shows the error dialog.
     * The loading panel is hidden in every case.
     */
    @Override
    public void onPostExecute(MivenixResult result) {
        RelativeLayout loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.GONE);

        if (mivenixDataStore.getMyPicture() == null) {
            DialogError.message(this, getResources().getString(R.string.error), getString(R.string.errorDetail));
        } else {
            CircleImageView profilePhoto = (CircleImageView) findViewById(R.id.profilePictureRounded);

            // The avatar gets a thumbnail with a white border 2 wide; the background uses the full
            // stored bitmap at alpha 0.17 over the pink background color.
            Bitmap bm = ImageUtility.createThumbnail(getResources(), mivenixDataStore.getMyPicture());
            profilePhoto.setBorderWidth(2);
            profilePhoto.setBorderColor(ContextCompat.getColor(this, R.color.white));
            profilePhoto.setImageBitmap(bm);

            profilePhoto.setVisibility(View.VISIBLE);

            ImageView backgroundPicture = (ImageView) findViewById(R.id.backgroundPicture);
            backgroundPicture.setAlpha(0.17f);
            backgroundPicture.setBackgroundColor(ContextCompat.getColor(this, R.color.bgpink));
            backgroundPicture.setAdjustViewBounds(true);
            backgroundPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundPicture.setImageBitmap(mivenixDataStore.getMyPicture());

            setTitle();
        }
    }

    private class MivenixMyProfilePictureTask extends AsyncTask<Integer, Void, MivenixResult> {
        private MivenixDataStore tds = MivenixDataStore.getInstance();
        private MivenixTaskInterface tti = null;

        public MivenixMyProfilePictureTask(MivenixTaskInterface tti) {
            this.tti = tti;
        }

        @Override
        protected MivenixResult doInBackground(Integer... params) {
            // The user record is fetched only when not cached, and the picture only when none is
            // stored yet.
            Me me = tds.getMe();
            MivenixResult result = null;
            try {
                if (me == null) {
                    me = tds.doMe();
                }
                if (tds.getMyPicture() == null) {
                    Bitmap bm = URLHelper.loadPictureFromURL(context, me.getProfilePictureURL());
                    // Scaled to the store's required width. If scaling returned a new bitmap the
                    // original is recycled to free its memory; if it returned the same one, that
                    // bitmap is kept because it is the one stored.
                    Bitmap scaled = ImageUtility.scaleAR(bm, tds.getReqWidth());
                    if (bm != scaled) {
                        bm.recycle();
                    }
                    if (scaled != null) {
                        tds.setMyPicture(scaled);
                    }
                }
            } catch (MivenixException e) {
                // Any MivenixException from doMe or loading becomes the result; onPostExecute
                // still relies on the picture check.
                result = new MivenixResult(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            // A screen left while the task ran has no views or window left to show the result in.
            if (!isFinishing() && !isDestroyed()) {
                tti.onPostExecute(result);
            }
        }
    }
}
