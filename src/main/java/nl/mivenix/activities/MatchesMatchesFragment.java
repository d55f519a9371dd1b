/*
 * Fragment that shows the user's matches in a grid, refreshes them every 30 seconds while resumed,
 * and marks each match online or offline from socket events. onResume registers "match_online" and
 * "match_offline" listeners on the shared MivenixDataStore and starts a Timer; onPause cancels the
 * Timer and unregisters the callbacks. Timer ticks are posted to the main-thread handler, which
 * starts MivenixMyMatchesTask; that task refreshes the list with the same hash comparison as
 * InviteYourMatchActivity. Status events pass through MivenixUserStatus, so views are updated on
 * the UI thread. Tapping a match opens ChatActivity for that user and match.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import nl.mivenix.R;
import nl.mivenix.adapters.MatchesAdapter;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.model.Match;
import nl.mivenix.model.Matches;
import nl.mivenix.model.OnlineStatus;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class MatchesMatchesFragment extends Fragment {

    private GridView grid;
    private LinearLayout box;
    /**
     * Static, so the Timer reference is shared by all instances of this fragment.
     */
    private static Timer timer;
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    /**
     * Created on the thread that builds the fragment, the main thread. Timer ticks are posted here
     * because AsyncTask.execute has to be called on the UI thread.
     */
    private final Handler handler = new Handler();

    private void stopSearchForMatches() {
        // The null check makes stopping safe to repeat. Clearing the reference matters because a
        // cancelled Timer cannot schedule again, so initSearchMatchesTask must make a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void initSearchMatchesTask() {
        timer = new Timer();
        TimerTask searchMatchesTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        new MivenixMyMatchesTask().execute();
                    }
                });
            }
        };
        // A delay of 0 makes the first refresh immediate; later runs follow every 30000 ms,
        // measured from each previous run.
        timer.schedule(searchMatchesTask, 0, 30000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // If attaching fails, the error is only logged and polling still starts.
            attachEvents(getContext());
        } catch(MivenixException e) {
            Logger.print(e.getMessage());
        }
        initSearchMatchesTask();
    }

    private void detachEvents() {
        mivenixDataStore.unregisterCallbacks();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopSearchForMatches();
        detachEvents();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_matches_matches, container, false);
        grid = (GridView) view.findViewById(R.id.matchesview);
        box = (LinearLayout) view.findViewById(R.id.noResultsBox);
        grid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                Matches matches = mivenixDataStore.getMatches();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // position indexes the cached list that the current MatchesAdapter was built from.
                intent.putExtra("id", matches.get().get(position).getUserId());
                intent.putExtra("matchId", matches.get().get(position).getId());
                startActivity(intent);
            }
        });
        return view;
    }

    private void attachEvents(Context context) throws MivenixException {
        // Both listeners are registered between clearDefaultsCallbacks and setAllListeners, and
        // that order is kept.
        mivenixDataStore.clearDefaultsCallbacks();
        mivenixDataStore.registerCallback("match_online", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // args[0] is expected to be a JSONObject holding "userId"; status 1 means online
                // and 0 means offline.
                JSONObject data = (JSONObject) args[0];
                OnlineStatus onlineStatus = new OnlineStatus(JSONUtil.getString ("userId", data), 1);
                // The listener may run off the UI thread. Passing the status through
                // MivenixUserStatus delivers it to onPostExecute, which updates views.
                new MivenixUserStatus().execute(onlineStatus);
            }
        });
        mivenixDataStore.registerCallback("match_offline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject data = (JSONObject) args[0];
                OnlineStatus onlineStatus = new OnlineStatus(JSONUtil.getString ("userId", data), 0);
                new MivenixUserStatus().execute(onlineStatus);
            }
        });
        mivenixDataStore.setAllListeners();
    }

    private class MivenixUserStatus extends AsyncTask<OnlineStatus, Void, OnlineStatus> {

        protected OnlineStatus doInBackground(OnlineStatus...params){
            // Returns the status unchanged; the task exists only to move it to the UI thread for
            // onPostExecute.
            return params[0];
        }

        protected void onPostExecute(final OnlineStatus status) {
            if (status != null) {
                Matches matches = mivenixDataStore.getMatches();
                if (matches != null) {
                    ArrayList<Match> arr = matches.get();
                    for (int k = 0; k < arr.size(); k++) {
                        Match item = arr.get(k);
                        // Every match with this user id gets its model status set to "online" or
                        // "offline".
                        if (status.getUserId().equals(item.getUserId())) {
                            item.setStatus((status.getStatus() == 0) ? "offline" : "online");
                            // Looks up the cell whose tag equals position k. When that cell is not
                            // in the grid, the loop ends, and notifyDataSetChanged below redraws
                            // from the model.
                            View cell = grid.findViewWithTag(k);
                            if (cell == null) {
                                break;
                            }
                            View v = cell.findViewById(k);
                            // The first child of the view with id k is used as the avatar. It gets
                            // a 5-pixel green border when online and no border when offline.
                            CircleImageView img = (CircleImageView) ((ViewGroup) v).getChildAt(0);
                            if (status.getStatus() == 1) {
                                img.setBorderColor(ContextCompat.getColor(img.getContext(), R.color.green));
                                img.setBorderWidth(5);
                            } else {
                                img.setBorderWidth(0);
                            }
                        }
                    }
                }
                MatchesAdapter mAdapter = (MatchesAdapter) grid.getAdapter();
                if (mAdapter != null) {
                    // Redraws all cells from the updated Match models.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class MivenixMyMatchesTask extends AsyncTask<Void, Void, MivenixResult>{

        private MivenixDataStore tds = MivenixDataStore.getInstance();
        /**
         * Stays -1 when there was no cached list before the refresh.
         */
        private int currentHash = -1;

        @Override
        protected void onPreExecute() {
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
            return null;
        }
        @Override
        protected void onPostExecute(final MivenixResult error){
            Matches m = tds.getMatches();
            if(m==null){
                box.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
            }
            else {
                if (error == null) {
                    // Rebuilds the adapter if the hash changed, if there is no adapter, or if the
                    // adapter is empty; when none of these holds, the 30-second poll leaves the
                    // grid untouched.
                    if (m.hashCode() != currentHash || grid.getAdapter() == null || (grid.getAdapter() != null && grid.getAdapter().getCount() == 0)) {
                        grid.setAdapter(new MatchesAdapter(getActivity(), tds.getMatches()));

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
