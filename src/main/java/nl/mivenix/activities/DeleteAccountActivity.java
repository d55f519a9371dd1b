/*
 * Screen for deleting the account after a yes/no confirmation, decorated with the photo of one
 * randomly chosen match. The accept button's dialog starts a background task that calls doDeleteMe
 * and, on success, clears the task and opens LoginActivity. Each onResume runs
 * MivenixMyMatchesTask, which loads matches only if none are stored. The task then calls back into
 * this activity's onPostExecute through MivenixTaskInterface, which picks the face to show.
 */
package nl.mivenix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Random;

import nl.mivenix.R;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.model.Match;
import nl.mivenix.model.Matches;
import nl.mivenix.tasks.MivenixMatchImageTask;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;

public class DeleteAccountActivity extends MivenixActivity implements MivenixTaskInterface {
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
	private CircleImageView randomMatch;

	/**
	 * Wires the cancel button to close the screen and the accept button to the confirmation
	 * dialog.
	 */
	private void setupToolbar() {
		final ImageView back = (ImageView) findViewById(R.id.cancelButton);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		final ImageView accept = (ImageView) findViewById(R.id.acceptButton);


		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(DeleteAccountActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.deleteAccount))
						.setMessage(getString(R.string.confirmDeleteAccount))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// delete the account, then go back to the login screen

								new AsyncTask<Void, Void, Void>() {
									private MivenixDataStore tds = MivenixDataStore.getInstance();
									private MivenixException error;

									@Override
									protected void onPreExecute() {
									}

									@Override
									protected Void doInBackground(Void... params) {
										try {
											// The deleted event is logged only after doDeleteMe
											// returns without an exception.
											tds.doDeleteMe();
											tds.analyticsLogEvent("account_deleting", "deleted", "yes");
										} catch (MivenixException te) {
											Logger.print(te.getMessage());
											// Kept for onPostExecute, which runs on the UI thread
											// and chooses between the error dialog and the login
											// screen.
											error = te;
										}
										return null;
									}

									@Override
									protected void onPostExecute(Void param) {
										// A failed deletion keeps the user on this screen, to try again.
										if (error != null) {
											DialogError.message(DeleteAccountActivity.this, getString(R.string.error), getString(R.string.errorDetail));
											return;
										}
										Intent intent = new Intent(DeleteAccountActivity.this, LoginActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										// CLEAR_TASK together with NEW_TASK removes every activity
										// in the task, so back cannot return to screens of the
										// deleted account.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								}.execute();
							}
						})
						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Choosing no only logs the event; the dialog closes and the
								// screen stays open.
								MivenixDataStore.getInstance().analyticsLogEvent("account_deleting", "deleted", "no");
							}
						})
						.show();
			}
		});


	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

	    randomMatch = (CircleImageView) findViewById(R.id.justAFace);

        MivenixDataStore.getInstance().analyticsStart(this);
        MivenixDataStore.getInstance().analyticsLogEvent("account_deleting");
	    setupToolbar();
    }

	@Override
	protected void onResume() {
		super.onResume();
		new MivenixMyMatchesTask(this).execute();
	}

	/**
	 * Called by MivenixMyMatchesTask on the UI thread; on a load error the current image is left
	 * in place.
	 */
	@Override
	public void onPostExecute(MivenixResult result) {
		if (result == null) {
			Random rand = new Random();

			int min = 0;
			int max = mivenixDataStore
								.getMatches()
								.get()
								.size();

			// nextInt(max + 1) yields 0 to max inclusive, and max itself means the placeholder.
			// Example: with 3 matches, 0 to 2 pick a match and 3 shows the placeholder; with no
			// matches only 0 is possible, so the placeholder always shows.
			int randIndex = rand.nextInt(max - min +1) + min;
			Match randMatch;
			if(randIndex<max) {
				 randMatch = mivenixDataStore
							.getMatches()
							.get()
						    .get(randIndex);

				// Loads the chosen match's image into the circle view, sized as 75dp converted to
				// pixels.
				new MivenixMatchImageTask(this, randomMatch, null, null, ((int) CommonUtil.convertDpToPixel(getResources(), 75)))
						.execute(randMatch);
			} else {
				randomMatch.setImageResource(R.drawable.rondprofielfoto);
			}
		}
	}

		/**
		 * Fetches matches only when none are stored or the stored list is empty, so a later resume
		 * reuses matches that are already loaded.
		 */
		private class MivenixMyMatchesTask extends AsyncTask<Void, Void, MivenixResult> {
			private MivenixDataStore tds = MivenixDataStore.getInstance();
			private MivenixTaskInterface tti;

			public MivenixMyMatchesTask(MivenixTaskInterface tti) {
				this.tti = tti;
			}

			@Override
			protected MivenixResult doInBackground(Void... params) {
				MivenixResult result = null;

				try {
					Matches matches = tds.getMatches();

					// if there are no matches, or they are not loaded yet
					if (matches == null || matches.get().isEmpty()) {
						tds.doMatches();
					}
				} catch (MivenixException te) {
					result = new MivenixResult(te);
				}

				return result;
			}

			@Override
			protected void onPostExecute(MivenixResult result) {
				// Hands the result to the activity, which reads the matches back from the data
				// store.
				tti.onPostExecute(result);
			}

		}
	}
