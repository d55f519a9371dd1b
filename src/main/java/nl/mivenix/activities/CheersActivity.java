/*
 * Shows the cheers grid with navigation buttons to the card deck, the matches and the user's
 * profile. Each onResume starts MivenixCheersListTask. The task reloads the list into the shared
 * MivenixDataStore on a background thread, then on the UI thread rebuilds the grid adapter only
 * when the stored list changed or no adapter is set yet. Tapping a cell opens
 * ViewEstablishmentActivity for the entry at that position and forwards the match context extras
 * when both are present.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.adapters.CheersAdapter;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.CheersList;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.util.DialogError;

public class CheersActivity extends MivenixActivity {
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

    private GridView grid;

    private TextView title;
    
    /**
     * Reads the optional matchId extra; returns null when the intent has no extras or no such key.
     */
    private String getMatchId() {
        Bundle b = getIntent().getExtras();
        return b == null? null: b.getString("matchId");
    }

    /**
     * Same lookup for the id extra, which is only forwarded together with matchId.
     */
    private String getUserIdExtra() {
        Bundle b = getIntent().getExtras();
        return b == null? null: b.getString("id");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_deal);

        final Typeface typeFaceTitle = Typeface.createFromAsset(getApplicationContext().getAssets(), "Montserrat-Regular.otf");

        title = (TextView) findViewById(R.id.title);
        title.setTypeface(typeFaceTitle);
        title.setText(getString(R.string.cheers));

        MivenixDataStore.getInstance().analyticsStart(this);

        final ImageButton swipe = (ImageButton) findViewById(R.id.button_swipe);

        swipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheersActivity.this, CardDeckActivity.class);
                // Both navigation buttons use the same flags: CLEAR_TOP with NEW_TASK drops
                // activities above an existing target, and NO_ANIMATION skips the transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        final ImageButton matches = (ImageButton) findViewById(R.id.button_matches);

        matches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheersActivity.this, MatchesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        final ImageView myprofile = (ImageView) findViewById(R.id.myprofile);

        myprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheersActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });

        grid=(GridView) findViewById(R.id.cheersgrid);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Read at click time, so a tap before any list is stored does nothing.
                CheersList cheersList = mivenixDataStore.getCheersList();
                if (cheersList!=null){
                    Intent intent=new Intent(CheersActivity.this, ViewEstablishmentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // position indexes the stored list directly, so the adapter's items must be in
                    // the same order as the list.
                    intent.putExtra("account", cheersList.get().get(position).getId());
                    // pass on the match context when present
                    String matchId = getMatchId();
                    String userId = getUserIdExtra();
                    // Both extras are forwarded together or not at all; if only one of them is
                    // present, neither is passed on.
                    if (matchId != null && userId != null) {
                        intent.putExtra("matchId", matchId);
                        intent.putExtra("id", userId);
                    }
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Loads the cheers list in the background and refreshes the grid. The list's hash is taken
     * when the task is built, on the UI thread in onResume, and compared with the hash after the
     * load to see whether the list changed.
     */
    private class MivenixCheersListTask extends AsyncTask<Integer, Void, MivenixResult> {
        private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
        /**
         * Stays -1 when no list was stored when the task was built.
         */
        private int hashCode = -1;

        public MivenixCheersListTask()
        {
            if(mivenixDataStore.getCheersList() !=null) hashCode= mivenixDataStore.getCheersList().hashCode();
        }

        @Override
        protected MivenixResult doInBackground(Integer... params) {
            MivenixResult result = null;
            try {
                // params[0] is the value passed to execute, which onResume sets to 0.
                mivenixDataStore.doCheersList(params[0]);
            } catch (MivenixException e) {
                // hand the error over to onPostExecute
                result = new MivenixResult(e);
            }

            // null means success; onPostExecute treats any non-null result as an error.
            return result;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            int hash = -1;
            if(mivenixDataStore.getCheersList()!=null) hash= mivenixDataStore.getCheersList().hashCode();

            // On error the user gets the error dialog and the activity finishes, so the grid is
            // left as it was.
            if(error != null){
                DialogError.message(CheersActivity.this, getString(R.string.error), getString(R.string.errorDetail));
                finish();
                return;
            }else if (hash != hashCode || grid.getAdapter()==null) {
                grid.setAdapter(new CheersAdapter(CheersActivity.this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen always reloads the list.
        new MivenixCheersListTask().execute( 0);
    }
}
