/*
 * Lists the user's matches in a grid so that one can be picked for an invitation. Tapping a match
 * opens TimeslotActivity with the establishment and product ids from the launching intent, plus
 * that match's user id and match id. Each onResume starts MivenixMyMatchesTask, which records a
 * hash of the cached matches on the UI thread and then refreshes them in the background through
 * doMatches. Back on the UI thread, the task rebuilds the adapter only if the hash changed or the
 * grid is empty. When it rebuilds, it shows either the grid or the no-results box and hides the
 * other.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nl.mivenix.R;
import nl.mivenix.adapters.MatchesAdapter;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Match;
import nl.mivenix.model.Matches;
import nl.mivenix.tasks.MivenixResult;

public class InviteYourMatchActivity extends MivenixActivity {

    private LinearLayout box;
    private GridView grid;
    private final MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    /**
     * Read once in onCreate from the "establishment" and "product" extras, then forwarded
     * unchanged with every tap.
     */
    private String establishment_id, product_id;
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the list loads on first show and reloads
        // each time the screen comes back.
        new MivenixMyMatchesTask().execute();
    }

    private String getEstablishmentId(){
        // The launching intent must carry extras, because getExtras() returns null when it has
        // none.
        return getIntent().getExtras().getString("establishment");
    }

    private String getProductId(){
        return getIntent().getExtras().getString("product");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_match);
        establishment_id = getEstablishmentId();
        product_id = getProductId();
        mivenixDataStore.analyticsStart(this);
        box = (LinearLayout) findViewById(R.id.noResultsBox);
        grid = (GridView) findViewById(R.id.matchesgrid);
        grid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(InviteYourMatchActivity.this, TimeslotActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("establishment", establishment_id);
                intent.putExtra("product", product_id);
                // position indexes the cached Matches list, which is the same list the current
                // adapter was built from in onPostExecute.
                intent.putExtra("userId", mivenixDataStore.getMatches().get().get(position).getUserId());
                intent.putExtra("matchId", mivenixDataStore.getMatches().get().get(position).getId());
                // NO_HISTORY keeps TimeslotActivity off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private class MivenixMyMatchesTask extends AsyncTask<Void, Void, MivenixResult>{

        private MivenixDataStore tds = MivenixDataStore.getInstance();
        /**
         * Stays -1 when there was no cached list before the refresh.
         */
        private int currentHash = -1;

        @Override
        protected void onPreExecute() {
            // The hash is taken before doInBackground runs, so onPostExecute can tell whether
            // doMatches changed the cached list.
            Matches m = mivenixDataStore.getMatches();
            if(m != null)
                currentHash = m.hashCode();
        }
        @Override
        protected  MivenixResult doInBackground(Void ...params){
            try{
                tds.doMatches();
            }catch(MivenixException e){
                return new MivenixResult(e);
            }
            // A null result means success. Any MivenixResult makes onPostExecute leave the grid as
            // it is.
            return null;
        }
        @Override
        protected void onPostExecute(final MivenixResult error){
            Matches m = tds.getMatches();
            // With no cached list, the box is shown whether or not the refresh failed.
            if(m==null){
                box.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
            }
            else {
                if (error == null) {
                    // The adapter is rebuilt if the hash changed, if there is no adapter, or if
                    // the adapter is empty. For example, on the first load the adapter is null, so
                    // the grid is filled even when the hash is unchanged.
                    if (m.hashCode() != currentHash || grid.getAdapter() == null || (grid.getAdapter() != null && grid.getAdapter().getCount() == 0)) {
                        grid.setAdapter(new MatchesAdapter(InviteYourMatchActivity.this, tds.getMatches()));

                        if (m.get().size() > 0) {
                            box.setVisibility(View.GONE);
                            grid.setVisibility(View.VISIBLE);
                        } else {
                            box.setVisibility(View.VISIBLE);
                            grid.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
    }

}
