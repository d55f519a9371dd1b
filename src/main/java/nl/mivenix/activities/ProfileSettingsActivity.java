/*
 * Shows and edits the user's match preferences (gender of interest, age range, maximum distance)
 * and notification switches, and links to support, about, account deletion and logout. onCreate
 * wires up every widget in a disabled state. onResume starts MivenixLoadSettings, which shows a
 * progress dialog and calls doMe in the background; on success, updateSettings enables the
 * controls and positions them from the shared Me object. Spinner and range-bar listeners write
 * their changes straight into that Me, and onStop hands it to MivenixUpdateMeTask. Each
 * notification switch is stored in SharedPreferences and sent right away through
 * MivenixSaveNotifications.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import nl.mivenix.R;
import nl.mivenix.adapters.SpinnerAdapter;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Me;
import nl.mivenix.tasks.MivenixLogoutTask;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixUpdateMeTask;
import nl.mivenix.util.DialogError;

/**
 * Also acts as the item-selected listener for the gender spinner.
 */
public class ProfileSettingsActivity extends MivenixActivity implements AdapterView.OnItemSelectedListener {

	private final MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

	private ProgressDialog dialog;

	private Context context;

	private SwitchCompat toggleNewMatches;
	private SwitchCompat toggleNewNotifications;

	private RangeBar distanceRange;
	private TextView distanceLabel;
	
	private Spinner interestedIn;

	private RangeBar ageRange;
	private TextView ageLabel;

	/**
	 * Distance bar index 0 stands for minDistance, so a pin index plus minDistance gives
	 * kilometres; both fields are set in onCreate before any load finishes.
	 */
	private int minDistance;
	/**
	 * Highest age pin index; at this index the age label gets a trailing "+".
	 */
	private int spread;

	/**
	 * Makes a new dialog only when none is showing, so overlapping loads do not stack dialogs; the
	 * field always holds the most recent one.
	 */
	private void showDialog() {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(this);
			dialog.show();
		}
	}

	private void showWebPage(String uri) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(browserIntent);
	}
	
	private void logout() {
		new MivenixLogoutTask(this).execute();

		LoginManager.getInstance().logOut();
	}

	private void delAccount() {
		Intent intent = new Intent(this, DeleteAccountActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Reads from the private "preferences" file; defaultValue is returned when the key was never
	 * written.
	 */
	private boolean getPreference( String key, boolean defaultValue ) {
		SharedPreferences settings = getSharedPreferences( "preferences", Context.MODE_PRIVATE );
		return settings.getBoolean( key, defaultValue);
	}
	
	private void setPreference( String key, boolean value ) {
		SharedPreferences settings = getSharedPreferences( "preferences", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(key, value);

		// commit writes synchronously on the calling thread, so the value is stored before the
		// save task starts.
		editor.commit();
	}

	private void setFontFace(int resourceId, Typeface typeFace) {
		TextView v = (TextView)findViewById(resourceId);
		v.setTypeface(typeFace);
	}

	private void setFontFaces() {
		Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "Montserrat-Light.otf");
		Typeface regularFont = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");

		setFontFace(R.id.titlebar, lightFont);

		setFontFace(R.id.lookingFor, regularFont);
		setFontFace(R.id.maxdistance, lightFont);
		setFontFace(R.id.distanceValue, lightFont);
		setFontFace(R.id.ageTitle, lightFont);
		setFontFace(R.id.ageValue, lightFont);

		setFontFace(R.id.notifications, regularFont);
		setFontFace(R.id.newMatches, lightFont);
		setFontFace(R.id.newNotifications, lightFont);

		setFontFace(R.id.contactUs, regularFont);
		setFontFace(R.id.helpSupport, lightFont);

		setFontFace(R.id.moreInfo, regularFont);
		setFontFace(R.id.aboutApp, lightFont);

		setFontFace(R.id.logout, lightFont);
		setFontFace(R.id.deleteAccount, lightFont);
	}

	/**
	 * Position 0 is female and 1 is male, matching the switch in onItemSelected; the spinner stays
	 * disabled until settings have loaded.
	 */
	private void createInterestedIn() {
		String[] genders = new String[]{getResources().getString(R.string.female), getResources().getString(R.string.male)};

		interestedIn = (Spinner) findViewById(R.id.interestedInGender);
		interestedIn.setEnabled(false);

		SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner, Arrays.asList(genders));

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		interestedIn.setAdapter(adapter);
		interestedIn.setOnItemSelectedListener(this);
	}

	private void createDeleteAccountLink() {
		TextView deleteAccount = (TextView)findViewById(R.id.deleteAccount);

		deleteAccount.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				delAccount();
			}

		});
	}
	
	private void createSupportLink() {
		TextView helpSupport = (TextView)findViewById(R.id.helpSupport);

		helpSupport.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showWebPage("https://helpdesk.example/support");
			}

		});
	}
	
	private void createAboutMe() {
		TextView about = (TextView)findViewById(R.id.aboutApp);

		about.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(ProfileSettingsActivity.this, AboutActivity.class);
				startActivity(intent);
			}

		});
	}

	private void createLogoutLink() {
		TextView logout = (TextView)findViewById(R.id.logout);

		logout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				logout();

				Intent intent = new Intent(ProfileSettingsActivity.this, LoginActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
	}

	/**
	 * Turns Me's minimum age into a pin index by subtracting the legal age, raising smaller ages
	 * to it first so the index is never negative; with a legal age of 18, a minimum of 25 gives
	 * index 7 and a minimum of 16 gives 0.
	 */
	private int getMinAgeLimit() {
		Me me = mivenixDataStore.getMe();

		int myMinAge = me.getMinAgeInterestedIn();

		if (myMinAge < getResources().getInteger(R.integer.minimumLegalAge)) {
			myMinAge = getResources().getInteger(R.integer.minimumLegalAge);
		}

		return myMinAge - getResources().getInteger(R.integer.minimumLegalAge);
	}

	/**
	 * Caps Me's maximum age at legal age plus spread before subtracting the legal age; with legal
	 * age 18 and spread 32, a maximum of 60 gives index 32. The spread field must already be set
	 * by createAgeRange.
	 */
	private int getMaxAgeLimit() {
		Me me = mivenixDataStore.getMe();

		int myMaxAge = me.getMaxAgeInterestedIn();

		if (myMaxAge > spread + getResources().getInteger(R.integer.minimumLegalAge)) {
			myMaxAge = spread + getResources().getInteger(R.integer.minimumLegalAge);
		}

		return myMaxAge - getResources().getInteger(R.integer.minimumLegalAge);
	}

	private void createDistanceRange() {
		minDistance = getResources().getInteger(R.integer.minDistance);

		distanceLabel = (TextView) findViewById(R.id.distanceValue);
		distanceRange = (RangeBar) findViewById(R.id.distanceIndicator);

		distanceRange.setEnabled(false);
		distanceRange.setDrawTicks(false);
		distanceRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

			// Only the right pin is used; updateSettings always puts the left pin at index 0.
			public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
				Me me = mivenixDataStore.getMe();

				if (me != null) {
					me.setMaxDistanceInterestedIn(minDistance + rightPinIndex);

					String label = (minDistance + rightPinIndex) + "km";

					distanceLabel.setText(label);
				}
			}
		});
	}

	/**
	 * Clamps Me's distance into minDistance to maxDistance, then subtracts minDistance to get the
	 * right pin index; with minDistance 2 and maxDistance 160, a stored 200 gives index 158 and a
	 * stored 1 gives 0.
	 */
	private int getDisplayDistance() {
		Me me = mivenixDataStore.getMe();

		int maxDistance = getResources().getInteger(R.integer.maxDistance);

		int myMaxDistance = me.getMaxDistanceInterestedIn(); 

		if (myMaxDistance >= maxDistance) {
			myMaxDistance = maxDistance;
		} else if (myMaxDistance <= minDistance) {
			myMaxDistance = minDistance;
		}

		return myMaxDistance - minDistance;
	}

	private void createAgeRange() {
		spread = getResources().getInteger(R.integer.ageSpread);
		ageRange = (RangeBar) findViewById(R.id.ageIndicator);
		ageLabel = (TextView) findViewById(R.id.ageValue);
		ageRange.setEnabled(false);
		ageRange.setDrawTicks(false);
		ageRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

			public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
				Me me = mivenixDataStore.getMe();

				// Crossed pins are ignored, so Me never gets a minimum above its maximum.
				if (me != null && leftPinIndex <= rightPinIndex) {
					me.setMinAgeInterestedIn(leftPinIndex + getResources().getInteger(R.integer.minimumLegalAge));
					me.setMaxAgeInterestedIn(rightPinIndex + getResources().getInteger(R.integer.minimumLegalAge));

					String label = me.getMinAgeInterestedIn() + " - " + me.getMaxAgeInterestedIn();

					// The last index also stands for every age above it, hence the "+".
					if (rightPinIndex >= spread) {
						label += "+";
					}

					ageLabel.setText(label);
				}
			}
		});
	}

	/**
	 * Each switch handler sends both current switch states, so the server receives the full pair.
	 * Because setChecked fires these listeners whenever it changes the state, the load in
	 * updateSettings can itself store the preference and start a save.
	 */
	private void createNotificationSettings() {
		toggleNewMatches = (SwitchCompat) findViewById(R.id.toggleNewMatches);
		toggleNewNotifications = (SwitchCompat) findViewById(R.id.toggleNewNotifications);

		toggleNewNotifications.setEnabled(false);
		toggleNewNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
				setPreference("new_notifications", bChecked);
				// The first argument is the messages flag and the second the matches flag,
				// matching the MivenixSaveNotifications constructor.
				new MivenixSaveNotifications(bChecked, toggleNewMatches.isChecked()).execute();
			}
		});

		toggleNewMatches.setEnabled(false);
		toggleNewMatches.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
				setPreference("new_matches", bChecked);
				new MivenixSaveNotifications(toggleNewNotifications.isChecked(), bChecked).execute();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is kept only for loading font assets.
		context = getApplicationContext();

		// The layout must be inflated before any findViewById call below.
		setContentView(R.layout.activity_settings);

		mivenixDataStore.analyticsStart(this);

		setFontFaces();

		createInterestedIn();
		// createAgeRange sets spread and createDistanceRange sets minDistance; updateSettings
		// depends on both later.
		createAgeRange();
		createDistanceRange();
		createNotificationSettings();
		createSupportLink();
		createAboutMe();
		createDeleteAccountLink();
		createLogoutLink();

		ImageView profileIcon = (ImageView) findViewById(R.id.myProfileIcon);

		profileIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Stores "f" or "m" on Me; positions other than 0 and 1 change nothing, as does the case where
	 * Me is not loaded.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		Me me = mivenixDataStore.getMe();

		if (me != null) {
			switch (position) {
			case 0:
				me.setGenderInterestedIn( "f" );
				break;
			case 1:
				me.setGenderInterestedIn( "m" );
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Called only after doMe completed without an exception, and relies on Me being available at
	 * that point. The stored local switch values take precedence, and the server flags serve only
	 * as defaults when no preference has been saved yet.
	 */
	private void updateSettings() {
		Me me = mivenixDataStore.getMe();

		interestedIn.setEnabled(true);
		ageRange.setEnabled(true);
		distanceRange.setEnabled(true);
		toggleNewMatches.setEnabled(true);
		toggleNewNotifications.setEnabled(true);
		ageLabel.setVisibility(TextView.VISIBLE);
		distanceLabel.setVisibility(TextView.VISIBLE);

		// When the stored gender is neither code, the spinner keeps its current selection.
		if ("f".equals( me.getGenderInterestedIn() ))
			interestedIn.setSelection(0);

		else if ("m".equals( me.getGenderInterestedIn() ))
			interestedIn.setSelection(1);

		ageRange.setRangePinsByIndices(getMinAgeLimit(), getMaxAgeLimit());
		distanceRange.setRangePinsByIndices(0, getDisplayDistance());

		toggleNewMatches.setChecked(getPreference("new_matches", me.getAllowMatchNotification()));
		toggleNewNotifications.setChecked(getPreference("new_notifications", me.getAllowMessageNotification()));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so values changed elsewhere are reloaded and reapplied each time
		// the screen returns.
		new MivenixLoadSettings().execute();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Every stop passes along the edits the listeners made to Me, whether or not anything
		// changed.
		new MivenixUpdateMeTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}


	/**
	 * A null result means success; a MivenixException is wrapped in a MivenixResult and reported
	 * on the UI thread.
	 */
	private class MivenixLoadSettings extends AsyncTask<Void, Void, MivenixResult> {

		private final MivenixDataStore tds = MivenixDataStore.getInstance();

		protected void onPreExecute() {
			super.onPreExecute();

			// Skips the dialog when the activity is already closing.
			if (!isFinishing()) {
				showDialog();
			}
		}

		protected MivenixResult doInBackground(Void... params) {
			try {
				tds.doMe();

				return null;
			} catch (MivenixException tex) {
				return new MivenixResult(tex);
			}
		}

		protected void onPostExecute(MivenixResult result) {
			if (result == null) {
				updateSettings();
			} else {
				DialogError.fatal(ProfileSettingsActivity.this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.errorDetail));
			}

			// The dialog is dismissed after either outcome.
			if (dialog != null && dialog.isShowing()) 
				dialog.dismiss();
		}

	}

	/**
	 * Sends the two notification flags in the background and reports a failure with a fatal error
	 * dialog.
	 */
	private class MivenixSaveNotifications extends AsyncTask<Void, Void, MivenixResult> {

		private final MivenixDataStore tds = MivenixDataStore.getInstance();

		private boolean allowMatches;
		private boolean allowMessages;

		/**
		 * The parameter order (messages, matches) is the reverse of the field order, so callers
		 * must pass the messages flag first.
		 */
		public MivenixSaveNotifications(boolean messages, boolean matches) {
			super();

			allowMatches = matches;
			allowMessages = messages;
		}

		protected MivenixResult doInBackground(Void... params) {
			try {
				tds.doPutNotifications(allowMessages, allowMatches);

				return null;
			} catch (MivenixException tex) {
				return new MivenixResult(tex);
			}
		}

		/**
		 * A successful save gives no feedback; only a failure shows the error dialog.
		 */
		protected void onPostExecute(MivenixResult result) {

			if (result != null) {
				DialogError.fatal(ProfileSettingsActivity.this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.errorDetail));
			}
		}

	}

}
