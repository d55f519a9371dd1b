/*
 * Shows a user's profile: name and age, an about text, mutual interests as rows of pills, a
 * square, sideways-scrolling strip of photos (led by a video box when the user has a video) and a
 * grid of Instagram photos. onCreate sets fonts, sizes the strip to the screen width and, when the
 * intent carries hasButtons, shows like and dislike buttons that record the choice in the shared
 * data store and close the screen. Each onResume starts a background task that loads the user and
 * their Instagram photos into the store; it hands its result to onPostExecute here, where null
 * means success and the views are filled from the store. Tapping a photo opens ViewImageActivity
 * with that photo and the URLs of all photos.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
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
import nl.mivenix.android.Pablo;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Image;
import nl.mivenix.model.User;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.StringUtils;

public class ViewUserActivity extends MivenixActivity implements View.OnTouchListener, MivenixTaskInterface{
	private String userId;
	private DisplayMetrics metrics;
	private Context context;
	private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
	
	
	/**
	 * Empty text is still set, but the view then switches to the missingData colour.
	 */
	private void updateText(int viewID, String text){
		TextView tv = (TextView) findViewById(viewID);
		tv.setText(text);
		if (StringUtils.isEmpty(text)) tv.setTextColor(ContextCompat.getColor(this, R.color.missingData));
	}
	
	private void hideText(int viewID){
		TextView tv = (TextView) findViewById(viewID);
		tv.setVisibility(View.GONE);
	}
	
	/**
	 * The caption joins the first name and the age string with ", " between them.
	 */
	private void setTitle(User card){
		String title = StringUtils.merge(card.getFirstName(),", ",card.getAgeString());
		updateText(R.id.profile_caption, title);
	}
	
	private void setAboutMe(User card) {
		String aboutMe = card.getAboutMe();
		if (!StringUtils.isEmpty(aboutMe)){
			updateText(R.id.aboutMe, aboutMe);
		}
		else {
			updateText(R.id.aboutMe, getString(R.string.noAboutMsg));
		}
	}
	
	
	private String getUserIdExtra(){
		return getIntent().getExtras().getString("userId");
	}
	/**
	 * Any non-null hasButtons extra enables the buttons; its value is not read.
	 */
	private boolean hasLikeButtons(){
		return getIntent().getExtras().getString("hasButtons") != null;
	}
	
	/**
	 * 1 gives "1 " plus the singular string, 3 gives "3 " plus the plural string; 0 or less hides
	 * the title.
	 */
	private void setNumInstagramFotos(int num){
		if (num > 0) {
			String diag = "";
			if (num == 1) {
				diag = StringUtils.merge("1"," ",getString(R.string.numInstagramPhoto));
			}
			else if (num > 1){
				diag = StringUtils.merge(String.valueOf(num)," ",getString(R.string.numInstagramPhotos));
			}
			updateText(R.id.instagramTitle, diag);
		}
		else {
			hideText(R.id.instagramTitle);
		}
	}
	@Override
    protected void onResume() {
        super.onResume();
        // The id is read again on every resume, so the task and onPostExecute look up the same
        // user.
        userId = getUserIdExtra();
        new MivenixYourProfilePictureTask(this).execute(userId);
    }
	
	/**
	 * Each interest becomes a TextView pill in the given row, with a 16 px right margin since
	 * layout params take pixels.
	 */
	private void addMutualLike(Typeface typeFace, String label, LinearLayout beneathView){
		TextView mutualLike = new TextView(this);  		
		
		LinearLayout.LayoutParams llp = (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		llp.rightMargin=16;
		mutualLike.setLayoutParams(llp);
		mutualLike.setTypeface(typeFace);
		mutualLike.setText(label);
		mutualLike.setTextSize(11);
		mutualLike.setTextColor(ContextCompat.getColor(this, R.color.trusticolor));
		mutualLike.setBackgroundResource(R.drawable.mutuallikepill);
		beneathView.addView(mutualLike);
	}
	
	/**
	 * The new row is appended to the box and returned, so the following pills go into it.
	 */
	private LinearLayout addMutualLikeRow(LinearLayout beneathView){
		LinearLayout mutualLikeRow = new LinearLayout(this);  		
		
		LinearLayout.LayoutParams llp = (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mutualLikeRow.setLayoutParams(llp);
		mutualLikeRow.setOrientation(LinearLayout.HORIZONTAL);
		mutualLikeRow.setPadding(0,8,0,8);
		
		
		beneathView.addView(mutualLikeRow);
		return mutualLikeRow;
	}
	
	private void addMutualLikes(User user){
			
		ArrayList<String> mutualLikes = user.getMutualLikes();

		// Rows are filled by counting characters, not by measuring widths: with labels of 20, 10
		// and 8 letters the sum runs 20, 30, 38, and since 38 exceeds 34 the third label starts a
		// new row whose length restarts at 8.
		final int NO_LETTERS_PER_LINE = 34;
		final int MAX_LINES=3;
		
		int curRowLen=0;
		int curRow=0;

		Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"Montserrat-Regular.otf");
		
		Typeface typeFacePill = Typeface.createFromAsset(context.getAssets(),"Montserrat-Light.otf");
		
		LinearLayout currentRow;
		
		int nMutualLikes = mutualLikes.size();
		int nWritten=0;
		LinearLayout mutualLikesBox = (LinearLayout) findViewById(R.id.mutualLikesBox);
		

		// With no mutual likes the whole box, caption included, is hidden.
		if (nMutualLikes==0) mutualLikesBox.setVisibility(View.GONE);
		else {
			TextView mutualLikesCaption = (TextView) findViewById(R.id.mutualLikesTitle);
			mutualLikesCaption.setTypeface(typeFace);

			currentRow = addMutualLikeRow(mutualLikesBox);
			// Wrap the pills into rows of limited length, up to a maximum number of rows
			for (int k=0; k < nMutualLikes; k++){
				String label = mutualLikes.get(k);
				curRowLen += label.length();
				if (curRowLen > NO_LETTERS_PER_LINE) {
					currentRow = addMutualLikeRow(mutualLikesBox);		
					curRowLen = label.length();
					curRow++;
				}
				addMutualLike(typeFacePill, label, currentRow);
				nWritten++;
				// The check follows the add, so the label that opens the row with curRow 3 is
				// still placed before the loop stops.
				if (curRow >= MAX_LINES) break;
			}
			
			// The number shown is the count of pills placed, while the singular or plural string
			// is picked from the total count.
			mutualLikesCaption.setText(StringUtils.merge(Integer.toString(nWritten)," ",(nMutualLikes==1) ? getString(R.string.interestedInSingluar) :  getString(R.string.interestedIn)));
		
		}
		
	}
	
	/**
	 * Runs on a background thread: if loading the user fails, the exception is wrapped in a
	 * result, which shows the error dialog; a failed Instagram load is ignored and still returns
	 * null, meaning success.
	 */
	private class MivenixYourProfilePictureTask extends AsyncTask<String, Void, MivenixResult> {
		private MivenixDataStore tds = MivenixDataStore.getInstance();
		private MivenixTaskInterface tti;
		public MivenixYourProfilePictureTask(MivenixTaskInterface tti){
			this.tti=tti;
		}
		
		@Override
		protected MivenixResult doInBackground(final String... params) {
			try {
				tds.doUser(params[0]);
			} catch (MivenixException e) {
				return new MivenixResult(e);
			}

			User user = tds.getUser(params[0]);

			try {
				tds.doGetInstagramPhotos(user);
			} catch (MivenixException e) {
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final MivenixResult result) {
			// Hands the result to the activity on the UI thread.
			tti.onPostExecute(result);
		}
	}
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for font assets and for image loading.
		context = getApplicationContext();
		setContentView(R.layout.activity_view_user);

		mivenixDataStore.analyticsStart(this);

		Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"Montserrat-Light.otf");
		Typeface typeFaceAboutMe = Typeface.createFromAsset(context.getAssets(),"Montserrat-Regular.otf");
		TextView aboutMe = (TextView) findViewById(R.id.aboutMe);
		aboutMe.setTypeface(typeFace);
		TextView name;
		name = (TextView) findViewById(R.id.profile_caption);
		name.setTypeface(typeFaceAboutMe);
		TextView title;
		title = (TextView) findViewById(R.id.instagramTitle);
		title.setTypeface(typeFaceAboutMe);
		aboutMe.setMovementMethod(new ScrollingMovementMethod());

		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hsv.getLayoutParams();
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Height is set equal to width, so the photo strip is a square as wide as the screen in
		// pixels.
		lp.width = metrics.widthPixels;
		lp.height = lp.width;
		hsv.setLayoutParams(lp);

		ExpandableHeightGridView gridview = (ExpandableHeightGridView) findViewById(R.id.gridview);
		gridview.setExpanded(true);
		// A third of the screen width per column gives three columns.
		gridview.setColumnWidth(metrics.widthPixels / 3);

		// Only the disliked flag is cleared here, before any button can set it.
		mivenixDataStore.setUserDisliked(false);
		
		if (hasLikeButtons()){
			FloatingActionButton floatingLikeButton = (FloatingActionButton) findViewById(R.id.floatingLikeButton);
			FloatingActionButton floatingDislikeButton = (FloatingActionButton) findViewById(R.id.floatingDislikeButton);
			floatingLikeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mivenixDataStore.setUserLiked(true);
					finish();
				}
			});
			floatingDislikeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mivenixDataStore.setUserDisliked(true);
					finish();
				}
			});
			floatingLikeButton.setVisibility(View.VISIBLE);
			floatingDislikeButton.setVisibility(View.VISIBLE);
		}
		
	
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}

	@Override
	public void onPostExecute(final MivenixResult result) {
		// A null result is success; the user is then read from the store under the same userId the
		// task loaded.
		if (result == null) {
			// Gridview adapter
			ExpandableHeightGridView gridview = (ExpandableHeightGridView) findViewById(R.id.gridview);
			final User user = mivenixDataStore.getUser(userId);
			
			setTitle(user);
			setAboutMe(user);
			addMutualLikes(user);
			
			if (user.getInstagramImages() != null){
				int nInstagramPhotos = user.getInstagramImages().get().size();

				InstagramAdapter adapter = ((InstagramAdapter)gridview.getAdapter());
				
				
				// The adapter is replaced only when there is none yet, or when its count differs
				// from a non-zero photo count: an adapter of 6 with 8 photos is replaced, while 0
				// photos keep the old one.
				if (adapter == null)  gridview.setAdapter(new InstagramAdapter(ViewUserActivity.this, user, metrics));
				else if ((adapter.getCount()!=nInstagramPhotos) && (nInstagramPhotos != 0)) gridview.setAdapter(new InstagramAdapter(ViewUserActivity.this, user, metrics));

				// The count passed is one less than the list size: 4 photos show "3" and 1 photo
				// hides the title.
				setNumInstagramFotos(nInstagramPhotos-1);
			}
						
			final ArrayList<Image> images = user.getImages();
		
			final HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
			final LinearLayout layout = (LinearLayout) findViewById(R.id.xml_full_img_linear_below_view);
			// Clearing first keeps a repeated resume from stacking a second copy of the video and
			// photos.
			layout.removeAllViews();
			
			if (user.getVideo() != null){
				layout.addView(userVideoBox(user,metrics.widthPixels, metrics.widthPixels));
				
			}

			// Computed once and shared by every photo's click listener as the gallery.
			final String[] urlCollection = CommonUtil.getImageURLs(images);

		
			for (final Image img : images) {
				final ImageView imgView = new ImageView(this);
				imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgView.setAdjustViewBounds(true);
				imgView.setPadding(0, 0, 8, 0);

				layout.addView(imgView);

				// Each photo is center-cropped to a square the width of the strip at this moment.
				int w = hsv.getWidth();
				// Load image into ImageView
				Pablo.ruiz().Picasso(context).load(img.getURLStr()).resize(w, w).centerCrop().into(imgView);
												
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Intent to start new activity
						Intent intent = new Intent(imgView.getContext(), ViewImageActivity.class);
						// This flag brings an existing ViewImageActivity to the front instead of
						// starting a second one.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Passing selected image and the gallery
						intent.putExtra("https://cdn.mivenix.nl/", img.getURL());
						if (urlCollection != null)	intent.putExtra("gallery", urlCollection);
						// Eventually start the activity/view the selected image
						imgView.getContext().startActivity(intent);
					}
				});
			}
			
		} else {
			// Any failure result shows a fatal error dialog.
			DialogError.fatal(ViewUserActivity.this, getResources().getString(R.string.error), getString(R.string.errorDetail));
		}
	}

	
	/**
	 * The video is sized to the given width and height (the screen width for both here), with a
	 * play button centred over it that opens PlayMyPromoActivity with the video URI; seekTo(100)
	 * moves the still video to 100 ms.
	 */
	private View userVideoBox(final User user, int width, int height){
		RelativeLayout videoBox = new RelativeLayout(this);
		VideoView videoView = new VideoView(this);
		videoView.setVideoURI(Uri.parse(user.getVideo()));
		videoView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		videoView.seekTo(100);
		
		ImageView playButton = new ImageView(this);
		playButton.setImageResource(R.drawable.playvideo);
		playButton.setScaleType(ImageView.ScaleType.CENTER);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		playButton.setLayoutParams(layoutParams);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewUserActivity.this, PlayMyPromoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("user.video", user.getVideo());
		    	startActivity(intent); 
			}});
		
		videoBox.addView(videoView);
		videoBox.addView(playButton);
		
		return videoBox;
	
	}	



}
