/*
 * Shows the signed-in user's profile: text fields from the shared MivenixDataStore user, a square
 * horizontal strip with an optional video and the profile images, and a grid of Instagram photos.
 * Each onResume fills the text from whatever user the store already holds and starts
 * MyProfilePictureTask. The task loads the user and profile picture if the store lacks them and
 * fetches Instagram photos off the UI thread. It then calls back into this activity's
 * onPostExecute, which builds the grid and the strip from the store.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

import nl.mivenix.R;
import nl.mivenix.adapters.InstagramAdapter;
import nl.mivenix.android.ExpandableHeightGridView;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.android.Pablo;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;
import nl.mivenix.model.Image;
import nl.mivenix.model.Me;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.StringUtils;

public class ProfileViewActivity extends MivenixActivity implements MivenixTaskInterface, OnTouchListener {
	/**
	 * Singleton shared with the background task, which fills it with the user, picture and
	 * Instagram photos that the UI later reads.
	 */
	private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
	/**
	 * Screen size, filled in onCreate and used to size the grid columns, the square strip and the
	 * video box.
	 */
	private DisplayMetrics metrics;
	/**
	 * Application context, used for font assets, the picture download and image loading.
	 */
	private Context context;

	private void setupToolbar() {
		final ImageView backButton = (ImageView)this.findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileViewActivity.this.finish();
			}
		});

		// REORDER_TO_FRONT brings an edit screen that is already in the task to the front instead
		// of stacking a second one.
		final ImageView editProfileButton = (ImageView)this.findViewById(R.id.editProfileButton);
		editProfileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(ProfileViewActivity.this, ProfileEditActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				ProfileViewActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		setContentView(R.layout.activity_home_laag2);

		this.metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);

		// Grid columns are a third of the screen width; on a 1080 px wide screen each column is
		// 360 px.
		final ExpandableHeightGridView gridView = (ExpandableHeightGridView)findViewById(R.id.gridview);
		gridView.setExpanded(true);
		gridView.setColumnWidth(this.metrics.widthPixels/3);

		final HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
		params.width = this.metrics.widthPixels;
		// Height equals width, so the strip is a square as wide as the screen.
		params.height = params.width;
		scrollView.setLayoutParams(params);

		Typeface typeFace = Typeface.createFromAsset(this.context.getAssets(), "Montserrat-Light.otf");
		TextView aboutMeHeader = (TextView)findViewById(R.id.aboutMe);
		aboutMeHeader.setTypeface(typeFace);

		TextView profileHeader = (TextView)findViewById(R.id.profile_caption);
		profileHeader.setTypeface(typeFace);
		setupToolbar();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The task is started on every resume, so data changed while the screen was hidden is
		// picked up when it returns.
		new MyProfilePictureTask(this).execute();
		// Uses the user already in the store. setMyInfo does nothing while that is null, and the
		// task does not call it.
		setMyInfo();
	}

	/**
	 * Null or empty text is shown in the missing-data colour, other text in the profile text colour.
	 */
	private void updateText(final int resId, final String text) {
		final TextView tv = (TextView) findViewById(resId);
		tv.setText(text);
		if(StringUtils.isEmpty(text)) {
			tv.setTextColor(ContextCompat.getColor(this, R.color.missingData));
		}
		else {
			tv.setTextColor(ContextCompat.getColor(this, R.color.profileText));
		}
	}

	private void setTitle(final Me me) {
		final String name = me.getFirstName();
		final String age = me.getAgeString();
		final String title = StringUtils.merge(name, ", ", age);
		updateText(R.id.profile_caption, title);
	}

	private void setLookingFor(final Me me) {
		final String interestedIn = me.getGenderInterestedIn();

		// Null is passed on as "", which updateText shows in the missing-data colour.
		if(interestedIn != null)
			updateText(R.id.lookingFor, interestedIn);
		else
			updateText(R.id.lookingFor, "");
	}

	private void setInterestedIn(final Me me) {
		final String interestedIn = me.getRelationshipInterestedIn();

		if(interestedIn != null) {
			updateText(R.id.interestedIn, interestedIn);
		}
		else {
			updateText(R.id.interestedIn, "");
		}
	}

	private void setAboutMe(final Me me) {
		final String aboutMe = me.getAboutMe();

		if(aboutMe != null)
			updateText(R.id.aboutMe, aboutMe);
		else
			updateText(R.id.aboutMe, "");
	}

	private void setMyInfo() {
		Me me = this.mivenixDataStore.getMe();
		if(me != null) {
			setLookingFor(me);
			setInterestedIn(me);
			setAboutMe(me);
			setTitle(me);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onPostExecute(MivenixResult mivenixResult) {
		// A null result means the task succeeded; a non-null one carries the exception that
		// stopped it.
		if (mivenixResult == null) {
			Me me = this.mivenixDataStore.getMe();

			if(me.getInstagramImages() != null) {
				final int nInstagramPhotos = me.getInstagramImages().get().size();

				final ExpandableHeightGridView gridView = (ExpandableHeightGridView)findViewById(R.id.gridview);
				InstagramAdapter adapter = (InstagramAdapter)gridView.getAdapter();
				// The adapter is only replaced when the photo count changed and the new count is
				// not zero. For example, an adapter showing 6 is rebuilt when the store now has 9,
				// but kept when the store has 0.
				if(adapter == null) {
					gridView.setAdapter(new InstagramAdapter(this,me,metrics));
				}
				else {
					int n = adapter.getCount();
					if(n != nInstagramPhotos  && nInstagramPhotos != 0) {
						gridView.setAdapter(new InstagramAdapter(this,me,metrics));
					}
				}
			}

			ArrayList<Image> images = me.getImages();
			final HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);

			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.xml_full_img_linear_below_view);
			// Cleared first because this runs after every resume; otherwise the video and images
			// would be added again each time.
			linearLayout.removeAllViews();

			if(me.getVideo() != null) {
				// When present, the video box comes first in the strip and is a square the width
				// of the screen.
				linearLayout.addView(userVideoBox(me, this.metrics.widthPixels,this.metrics.widthPixels));
			}

			// All image URLs are collected once and passed to every tap, so the viewer gets the
			// whole set along with the tapped image.
			String urlCollection[] = CommonUtil.getImageURLs(images);

			for (Image img: images) {
				final ImageView imgView = new ImageView(this);
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgView.setAdjustViewBounds(true);
				imgView.setPadding(0, 0, 8, 0);
				linearLayout.addView(imgView);
				// Each image is loaded through Picasso as a square, resized to the strip's width
				// and center-cropped.
				int w = scrollView.getWidth();

				String url = img.getURLStr();

				Pablo.ruiz().Picasso(this.context)
						.load(url)
						.resize(w, w)
						.centerCrop()
						.into(imgView);

				imgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(imgView.getContext(), ViewImageActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("https://cdn.mivenix.nl/", img.getURL());
						if (urlCollection != null) {
							intent.putExtra("gallery", urlCollection);
						}
						imgView.getContext().startActivity(intent);
					}
				});
			}
		} else {
			DialogError.fatal(this, getResources().getString(R.string.error), getString(R.string.errorDetail));
		}
	}

	private View userVideoBox(final Me me, final int width, final int height) {
		RelativeLayout rl = new RelativeLayout(this);

		VideoView videoView = new VideoView(this);

		videoView.setVideoURI(me.getVideoUri());
		videoView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		// Seeking to 100 ms gives the VideoView a frame to show behind the play icon before
		// anything is played.
		videoView.seekTo(100);

		ImageView playImage = new ImageView(this);
		playImage.setImageResource(R.drawable.playvideo);
		playImage.setScaleType(ImageView.ScaleType.CENTER);

		// The play icon wraps its drawable and is centred over the video by the RelativeLayout
		// rule.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		playImage.setLayoutParams(params);

		playImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ProfileViewActivity.this, PlayMyPromoActivity.class);
				// setFlags replaces any earlier flags with NO_ANIMATION only.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("user.video", me.getVideo());
				ProfileViewActivity.this.startActivity(intent);
			}});

		rl.addView(videoView);
		rl.addView(playImage);

		return rl;
	}

	private class MyProfilePictureTask extends AsyncTask<Void, Void, MivenixResult> {
		private final MivenixDataStore dataStore = MivenixDataStore.getInstance();
		/**
		 * The activity itself, called on the UI thread once the work ends.
		 */
		private MivenixTaskInterface taskInterface = null;

		public MyProfilePictureTask(MivenixTaskInterface taskInterface) {
			this.taskInterface = taskInterface;
		}

		@Override
		protected MivenixResult doInBackground(Void... params) {
			Me me = dataStore.getMe();
			MivenixResult result = null;
			try {
				if(me == null) {
					me = dataStore.doMe();
				}
				if(dataStore.getMyPicture() == null) {
					final Bitmap profilePicture = URLHelper.loadPictureFromURL(ProfileViewActivity.this.context, me.getProfilePictureURL());
					// The picture is scaled to the store's required width, keeping its aspect
					// ratio.
					final Bitmap scaledProfilePicture = ImageUtility.scaleAR(profilePicture, dataStore.getReqWidth());

					// The original is recycled only when scaling produced a new bitmap; recycling
					// the same bitmap would break the one just stored.
					if (scaledProfilePicture != profilePicture)
						profilePicture.recycle();

					dataStore.setMyPicture(scaledProfilePicture);
				}
			} catch (MivenixException e) {
				result = new MivenixResult(e);
				return result;
			}

			try {
				this.dataStore.doGetInstagramPhotos(me);
			} catch (MivenixException e) {
				Logger.print(e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(MivenixResult result) {
			// Runs on the UI thread, so the callback may touch views, unless the screen was left
			// while the task ran.
			if (!isFinishing() && !isDestroyed()) {
				this.taskInterface.onPostExecute(result);
			}
		}
	}
}
