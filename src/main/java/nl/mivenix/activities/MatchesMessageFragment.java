/*
 * Shows the user's recent conversations in a list and keeps it fresh while the fragment is
 * resumed. MivenixMyMessagesTask loads a page in the background and reports back through
 * onPostExecute. That method builds or updates the MessagesAdapter from the messages held in
 * MivenixDataStore and switches between the list, the no-results box and the loading panel. A
 * Timer posts a MivenixMyMessagesUpdateTask to the main thread every 10 seconds, and scrolling to
 * the end requests the next page. attachEvents turns socket online/offline events into
 * MivenixUserStatus tasks that change avatar borders.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.mivenix.R;
import nl.mivenix.adapters.MessagesAdapter;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.log.Logger;
import nl.mivenix.model.OnlineStatus;
import nl.mivenix.model.RecentMessage;
import nl.mivenix.model.RecentMessages;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.JSONUtil;

import org.json.JSONObject;

public class MatchesMessageFragment extends Fragment implements MivenixTaskInterface {
    /**
     * Static, so one Timer reference is shared by every instance of this fragment;
     * initUpdateMessagesTask replaces it and stopUpdateMessagesTask cancels and clears it.
     */
    private static Timer timer;
    /**
     * Bound to the Looper of the thread that creates the fragment; the timer thread posts through
     * it because AsyncTask.execute and the view updates in onPostExecute must happen on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private ListView inbox;
    private RelativeLayout loading;
    private LinearLayout box;
    private ProgressDialog dialog;
    /**
     * List position that last triggered a page load, so stopping at the same last row again does
     * not request the same page twice; starts at 0.
     */
    private int lastVisible;

    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

    private void initUpdateMessagesTask() {
        // A cancelled Timer cannot schedule again, so a fresh one is made on every call.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread; it only posts, leaving the
                // task start to the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new MivenixMyMessagesUpdateTask().execute();
                    }
                });
            }
        };
        // First refresh runs 10000 ms after resume, then every 10000 ms until
        // stopUpdateMessagesTask.
        timer.schedule(timerTask, 10000, 10000);
    }

    private void stopUpdateMessagesTask() {
        if (timer != null) {
            timer.cancel();
            // Clearing the field makes a second stop call harmless.
            timer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from offset 0 and then restarts the periodic refresh.
        new MivenixMyMessagesTask(this).execute(0);
        initUpdateMessagesTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this the timer would keep starting update tasks while the fragment is not in the
        // foreground.
        stopUpdateMessagesTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_message, container, false);

        inbox = (ListView) view.findViewById(R.id.inbox);
        // The list stays hidden, and the loading panel shown, until the first onPostExecute
        // decides which of list or empty box to show.
        inbox.setVisibility(View.GONE);
        inbox.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final int VISIBLE_THRESHOLD = 1;

                int count = inbox.getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    int lv = inbox.getLastVisiblePosition();
                    // Example: with 20 rows and a threshold of 1, an idle scroll ending at
                    // position 19 passes (19 >= 19) and loads from offset 20; stopping on 19 again
                    // is skipped by the lastVisible check.
                    if (lv >= count - VISIBLE_THRESHOLD) {
                        if (lv != lastVisible) {
                            lastVisible = lv;
                            // The current row count is passed as the offset for doGetMessages.
                            new MivenixMyMessagesTask(MatchesMessageFragment.this).execute(count);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        loading = (RelativeLayout) view.findViewById(R.id.searchingMessagesBox);
        loading.setVisibility(View.VISIBLE);

        box = (LinearLayout) view.findViewById(R.id.noResultsBox);

        return view;
    }

    private void attachEvents(final Context context) throws MivenixException {
        // Earlier callbacks are cleared first, and setAllListeners runs only after both new
        // callbacks are registered.
        mivenixDataStore.clearDefaultsCallbacks();

        mivenixDataStore.registerCallback("match_online", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // args[0] must be a JSONObject carrying "userId"; status 1 means online and 0
                // offline, and the border change is left to MivenixUserStatus.onPostExecute on the
                // main thread.
                JSONObject data = (JSONObject) args[0];
                final OnlineStatus status = new OnlineStatus(JSONUtil.getString("userId", data), 1);
                new MivenixUserStatus().execute(status);
            }
        });

        mivenixDataStore.registerCallback("match_offline", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject data = (JSONObject) args[0];
                final OnlineStatus status = new OnlineStatus(JSONUtil.getString("userId", data), 0);
                new MivenixUserStatus().execute(status);
            }
        });

        mivenixDataStore.setAllListeners();
    }

    @Override
    public void onPostExecute(MivenixResult result) {
        // A null result means the load succeeded, since MivenixMyMessagesTask only builds a result
        // from an exception. The messages are read from the data store rather than the result. The
        // first success creates the adapter; later ones notify only when update reports a change.
        if (result == null) {
            RecentMessages messages = mivenixDataStore.getMessages();
            if (messages != null && !messages.get().isEmpty()) {
                MessagesAdapter adapter = (MessagesAdapter) inbox.getAdapter();
                if (adapter == null) {
                    adapter = new MessagesAdapter(getContext(), messages.get());
                    inbox.setAdapter(adapter);
                } else {
                    if (adapter.update(messages.get())) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // With no adapter getCount is 0, so an empty first load shows the no-results box.
            int actualMessageCount = inbox.getCount();
            if (actualMessageCount <= 0) {
                box.setVisibility(View.VISIBLE);
                inbox.setVisibility(View.GONE);
            } else {
                box.setVisibility(View.GONE);
                inbox.setVisibility(View.VISIBLE);
            }

            loading.setVisibility(View.GONE);
        } else if (inbox.getCount() <= 0) {
            // A failed load keeps the messages already shown; only an empty list waits on the
            // spinner.
            loading.setVisibility(View.VISIBLE);
            inbox.setVisibility(View.GONE);
        }

        // Dismissed on both success and failure. The dialog was shown by
        // MivenixMyMessagesTask.onPreExecute.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * doInBackground just passes the status through, so all work happens in onPostExecute on the
     * main thread.
     */
    private class MivenixUserStatus extends AsyncTask<OnlineStatus, Void, OnlineStatus> {
        public MivenixUserStatus() {
        }

        @Override
        protected OnlineStatus doInBackground(OnlineStatus... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(OnlineStatus status) {
            if (status != null) {
                RecentMessage rm;
                // Walks every message and finds the other party in each: the recipient when the
                // signed-in user sent it, otherwise the sender.
                MessagesAdapter adapter = (MessagesAdapter) inbox.getAdapter();

                List<RecentMessage> messages = adapter.get();
                for (int i = 0; i < messages.size(); i++) {
                    rm = messages.get(i);

                    boolean me = mivenixDataStore.getMe().getId().equals(rm.getSentBy());
                    String userId;
                    if (me) {
                        userId = rm.getSentTo();
                    } else {
                        userId = rm.getSentBy();
                    }

                    if (status.getUserId().equals(userId)) {
                        // A row is looked up by a tag equal to its position. If that row is not
                        // found, the loop stops, so later messages with the same user are not
                        // updated.
                        View row = inbox.findViewWithTag(i);
                        if (row == null) {
                            break;
                        }

                        // The position is also used as the view id of the row's group, whose first
                        // child is expected to be the CircleImageView.
                        ViewGroup group = (ViewGroup) row.findViewById(i);

                        CircleImageView civ = (CircleImageView) group.getChildAt(0);
                        // Online gives a green border 5 wide; offline removes the border by
                        // setting its width to 0.
                        if (status.getStatus() == 1) {
                            civ.setBorderColor(ContextCompat.getColor(civ.getContext(), R.color.green));
                            civ.setBorderWidth(5);
                        } else {
                            civ.setBorderWidth(0);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Periodic refresh without a progress dialog or offset. A MivenixException is logged and null
     * is returned, so onPostExecute does nothing. Because it never creates an adapter, it has no
     * visible effect before the first successful page load.
     */
    private class MivenixMyMessagesUpdateTask extends AsyncTask<Integer, Void, RecentMessages> {
        private MivenixDataStore tds = MivenixDataStore.getInstance();

        public MivenixMyMessagesUpdateTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected RecentMessages doInBackground(Integer... params) {
            RecentMessages messages = null;
            try {
                messages = tds.doGetMessages();
            } catch (MivenixException e) {
                Logger.print(e.getMessage());
            }

            return messages;
        }

        @Override
        protected void onPostExecute(RecentMessages messages) {
            if (messages != null) {
                MessagesAdapter adapter = (MessagesAdapter) inbox.getAdapter();
                if (adapter != null && adapter.update(messages.get())) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Page load started from onResume (offset 0) and from scrolling (offset = row count).
     * onPreExecute stores its ProgressDialog in the fragment's dialog field, so the fragment's
     * onPostExecute can dismiss it. Matches are fetched only when the store has none yet.
     */
    private class MivenixMyMessagesTask extends AsyncTask<Integer, Void, MivenixResult> {
        private MivenixDataStore tds = MivenixDataStore.getInstance();
        private MivenixTaskInterface tti;

        public MivenixMyMessagesTask(MivenixTaskInterface tti) {
            this.tti = tti;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.show();
        }

        @Override
        protected MivenixResult doInBackground(Integer... params) {
            MivenixResult result = null;
            try {
                if (tds.getMatches() == null) {
                    tds.doMatches();
                }
                tds.doGetMessages(params[0]);
            } catch (MivenixException e) {
                result = new MivenixResult(e);
            }

            // Null on success, otherwise a MivenixResult wrapping the exception; tti then decides
            // what to show.
            return result;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            tti.onPostExecute(result);
        }
    }
}
