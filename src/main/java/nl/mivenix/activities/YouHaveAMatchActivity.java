/*
 * Shown after a match: displays both users' pictures and a message naming the other user, with one
 * action to open a chat and one to go back to swiping. onCreate reads the other user's id and the
 * match id, marks that id as recently swiped in the shared data store and wires both buttons.
 * onPause clears that mark again. Each onResume starts two background tasks, one for the own
 * picture and one for the user, both reporting to onPostExecute here, where a non-null result
 * shows a fatal error and otherwise the views are filled from the store.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.User;
import nl.mivenix.renderscript.BlurBuilder;
import nl.mivenix.tasks.MivenixMyProfilePictureTask;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.tasks.MivenixUserTask;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;

public class YouHaveAMatchActivity extends MivenixActivity implements MivenixTaskInterface {

	private final MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
	private String m_user_id;
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // Loads the own picture into the store for getMyPicture to read.
        new MivenixMyProfilePictureTask(this).execute();
        
        // 250 dp converted to pixels for the user task.
        int landingPageSize = (int) CommonUtil.convertDpToPixel(getResources(), 250.0F);
        
        new MivenixUserTask(this, landingPageSize, this).execute(m_user_id);
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// Cleared on every pause, while the mark is set only once, in onCreate.
    	mivenixDataStore.clearRecentlySwiped();
	}
    
	private void setFontFace(int viewId, Typeface typeFace) {
		TextView v = (TextView)findViewById(viewId);
		v.setTypeface(typeFace);
	}
	
	private void setFontFaces() {
		Typeface typeFace = Typeface.createFromAsset(getAssets(),"Montserrat-Light.otf");
		setFontFace(R.id.title,typeFace);
		setFontFace(R.id.YouHaveAMatch,typeFace);
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_you_have_amatch);
		
		mivenixDataStore.analyticsStart(this);

		// Get intent data
		Intent i = getIntent();

		Bundle b = i.getExtras();
		String user_id = (String) b.get("id");
		String match_id = (String) b.get("matchId");
		
		// Kept in a field because onResume and onPostExecute also need it.
		m_user_id = user_id;
		
		mivenixDataStore.setRecentlySwiped(m_user_id);
		
		ImageView sendMessage = (ImageView) findViewById(R.id.sendMessage);
		sendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The chat gets the same user id and match id, and finish means going back from
				// the chat skips this screen.
				Intent intent = new Intent(YouHaveAMatchActivity.this,ChatActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("id", user_id);
				intent.putExtra("matchId", match_id);
		    	startActivity(intent); 
		    	finish();
			}});
		
		ImageView continueSwipe = (ImageView) findViewById(R.id.continueSwiping);
		continueSwipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
		    	finish();
			}});		
		
		setFontFaces();
	}
	
	private void setPicture(CircleImageView img, Bitmap pic){	
		// Pictures are scaled with filtering to a 115 dp square, then shown with a white border of
		// width 3.
		int picSize = (int) CommonUtil.convertDpToPixel(getResources(), 115);
		Bitmap scaledPic = Bitmap.createScaledBitmap(pic, picSize, picSize, true);
		img.setImageBitmap(scaledPic);
		img.setVisibility(View.VISIBLE);
		img.setBorderColor(ContextCompat.getColor(this, R.color.white));
		img.setBorderWidth(3);
	}
	
	@Override
	public void onPostExecute(MivenixResult result) {
		if (result != null) {
			DialogError.fatal(this, getResources().getString(R.string.error), getString(R.string.errorDetail));
		} else {
			
			User other = mivenixDataStore.getUser(m_user_id);
			if (other != null) {
				final TextView youHaveAMatchText = (TextView) findViewById(R.id.YouHaveAMatch);
				
				// The other user's first name is formatted into the matchChooseAction string.
				String youHaveAMatch = getString(R.string.matchChooseAction,other.getFirstName());
				
				youHaveAMatchText.setText(youHaveAMatch);
				youHaveAMatchText.setVisibility(View.VISIBLE);
				
				CircleImageView myPicture = (CircleImageView) findViewById(R.id.pictureOfMe);
				CircleImageView yourPicture = (CircleImageView) findViewById(R.id.pictureOfYou);
				ImageView otherPicture = (ImageView) findViewById(R.id.otherPerson);
				
				// Each picture is shown only if the store holds its bitmap; setPicture is what
				// makes the circle view visible.
				Bitmap myPic = mivenixDataStore.getMyPicture();
				if (myPic != null) {
					setPicture(myPicture, myPic);
				}
				
				Bitmap otherPic = mivenixDataStore.getPicture(other.getId());
				if (otherPic != null) {
					// The other user's picture is used twice: blurred, center-cropped and at a
					// third of full opacity as the backdrop, and unblurred in its circle.
					Bitmap blurredBmp = BlurBuilder.blur(getApplicationContext(), otherPic);
					otherPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
					otherPicture.setImageBitmap(blurredBmp);
					otherPicture.setAlpha(.33f);
					
					setPicture(yourPicture, otherPic);
				}
			
			} else {
				// If the store has no such user, a short notice is shown and the screen closes.
				Toast.makeText(this, getString(R.string.userNotFound), Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}
	}
}
