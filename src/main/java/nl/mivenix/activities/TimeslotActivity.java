/*
 * Reservation screen that lists the available timeslots. It reads the establishment, match,
 * product and user ids from the launching intent's extras and hands them to a TimeslotAdapter,
 * which fills the ListView. It sets fonts loaded from assets on the two labels. The back button
 * simply closes the screen.
 */
package nl.mivenix.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.adapters.TimeslotAdapter;
import nl.mivenix.api.MivenixDataStore;

/**
 * Timeslot Activity Class
 **/
public class TimeslotActivity extends MivenixActivity {

	private ListView list;
	private Typeface typeFace;
	private TextView title;
	private TextView chooseTime;

	private final MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * getExtras() is null when the intent has no extras, so this getter and the three below need
	 * the caller to supply the Bundle.
	 */
	private String getEstablishmentId() {
		return getIntent().getExtras().getString("establishment");
	}

	private String getMatchId() {
		return getIntent().getExtras().getString("matchId");
	}

	private String getProductId() {
		return getIntent().getExtras().getString("product");
	}
	
	private String getUserIdExtra() {
		return getIntent().getExtras().getString("userId");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "Montserrat-Light.otf");
		Typeface typeFaceTitle = Typeface.createFromAsset(getApplicationContext().getAssets(), "Montserrat-Regular.otf");

		setContentView(R.layout.activity_choose_timeslot);

		list = (ListView) findViewById(R.id.timeslots);

		// The extras are read here, once, when the adapter is built; a later change to the intent
		// does not reach the list.
		list.setAdapter(new TimeslotAdapter(this, getUserIdExtra(), getMatchId(), getEstablishmentId(), getProductId()));
		// With no choice mode, tapping a row does not leave it marked as checked.
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// init analytics
		mivenixDataStore.analyticsStart(this);

		title = ((TextView) findViewById(R.id.labelReservation));
		chooseTime = ((TextView) findViewById(R.id.chooseDateTime));

		title.setTypeface(typeFace);
		chooseTime.setTypeface(typeFaceTitle);
		
		ImageView backButton = (ImageView)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {				
				TimeslotActivity.this.finish();
			}
		});
	}
}
