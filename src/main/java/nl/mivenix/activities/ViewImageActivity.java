package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;
import nl.mivenix.util.StringUtils;

public class ViewImageActivity extends MivenixActivity {

	private SubsamplingScaleImageView imgView;
	
	private URL[] gallery;
	/**
	 * Position of the shown image in gallery; stays 0 when there is no gallery or no entry matches
	 * the start image.
	 */
	private int index = 0;
	
	/**
	 * Local download of the image on screen. It is deleted before the next download starts, when a
	 * later download replaces it, and in onDestroy.
	 */
	private File cachedFile;
	
	/**
	 * Fling thresholds, compared with pixel distances and with velocities in pixels per second
	 * from GestureDetector.
	 */
	private static final int SWIPE_MIN_DISTANCE = 330; 
    private static final int SWIPE_MAX_OFF_PATH = 250; 
    private static final int SWIPE_THRESHOLD_VELOCITY = 3500; 

	/**
	 * Downloads the first URL passed to execute; onPreExecute and onPostExecute run on the UI
	 * thread, so they can touch cachedFile and imgView directly.
	 */
	private class MivenixDownloadTask extends AsyncTask<URL, Void, File> {
		private MivenixDataStore tds = MivenixDataStore.getInstance();
		private Context context;
	
		public MivenixDownloadTask(Context ctx){
			context = ctx;
		}
		
		@Override
		protected void onPreExecute(){
			if (cachedFile !=null){
				cachedFile.delete();
				cachedFile=null;
			}
		}
		
		@Override
		protected File doInBackground(final URL... params) {
			File file = null;
			try {
				file = URLHelper.downloadFile(context,params[0]);
			} catch (MivenixException e) {
				// A failed download is only logged and yields null, so onPostExecute leaves the
				// view as it was.
				Logger.print(e.getMessage());
			}
			return file;
		}

		@Override
		protected void onPostExecute(final File result) {
			if (result != null){
				String fileLoc=StringUtils.merge("file://",result.getAbsolutePath());

				// Tiling lets the view decode large images in sections instead of as one bitmap.
				imgView.setImage(ImageSource.uri(fileLoc).tilingEnabled());
			}
			// A download that finished while this one ran left its file here; it is replaced now.
			if (cachedFile != null && !cachedFile.equals(result)) {
				cachedFile.delete();
			}
			cachedFile = result;
			// After onDestroy nothing else deletes the file.
			if (isDestroyed() && result != null) {
				result.delete();
			}
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);

		// Get intent data
		Intent i = getIntent();

		Bundle b = i.getExtras();
		// The start image is stored under this string literal as its key; ViewUserActivity writes
		// it under the same key.
		URL image = (URL) b.get("https://cdn.mivenix.nl/");
		String[] imageGallery = (String[]) b.get("gallery");


		MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
		mivenixDataStore.analyticsStart(this);
		
		
		if (imageGallery != null){
			gallery= new URL[imageGallery.length];
			for (int k=0; k< imageGallery.length; k++){
				try {
					gallery[k] = new URL(imageGallery[k]);
				} catch (MalformedURLException e) {}
				
				// Matching is by string form, so the gallery entry must be spelled exactly as the
				// start URL's toString.
				if (imageGallery[k].equals(image.toString())) index=k;
			}
		}
		
		imgView = (SubsamplingScaleImageView) findViewById(R.id.fullscreenImage);

		imgView.setMaxScale(80);
		
		final GestureDetector gestureDetector = new GestureDetector(this, 
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling that drifts more than 250 px vertically is not treated as a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;                    
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                   if (gallery != null){
                	   // Steps back with wrap-around: with 4 images and index 0, index becomes -1
                	   // and then 3.
                	   index--;
                	   if (index < 0) index = gallery.length-1;
					   new MivenixDownloadTask(ViewImageActivity.this).execute(gallery[index]);
                   }
                   else {
                	   // Without a gallery any qualifying horizontal fling closes the screen.
                	   finish();
                   }
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
             	   if (gallery != null){
                 	   index++;
                	   // Steps forward with wrap-around: with 4 images and index 3, index becomes
                	   // 4 and then 0.
                	   if (index > gallery.length-1) index = 0;
					   new MivenixDownloadTask(ViewImageActivity.this).execute(gallery[index]);
                    }
                    else {
                 	   finish();
                    }
               }           
              return true;
            }
		});						
		imgView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);	
			}
		});
				
		// The first download uses the start image extra itself, not gallery[index].
		new MivenixDownloadTask(ViewImageActivity.this).execute(image);
	}
	@Override
	protected void onDestroy(){
	    super.onDestroy();
		// Only the last finished download is tracked here; a download still running deletes its
		// own file in onPostExecute once it sees isDestroyed.
		if (cachedFile != null){
			cachedFile.delete();
		}
	}
}
