/*
 * Runs the chat screen for one match with one partner. On every resume, MivenixUserTask loads the
 * signed-in user, the match and the partner with a thumbnail of their picture. It then registers
 * socket handlers, builds a fresh ChatAdapter and pulls the message history. Incoming socket
 * events are filtered by isAboutThisUser or by the partner's id and passed through small
 * AsyncTasks, which fetch reservation details off the main thread and hand each message to
 * updateOrAddMessage to be merged into the list or appended to it. Typing swaps the video-call and
 * send buttons and emits typing events on state changes and from a repeating 3-second timer, and
 * scrolling near the top asks for more history with the current row count. onPause emits stopped
 * typing, unregisters the handlers, resets setChatWith to null and stops the timer, so onResume
 * must set all of it up again.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.firebase.client.Firebase;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import nl.mivenix.R;
import nl.mivenix.adapters.ChatAdapter;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.MivenixSocket;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;
import nl.mivenix.model.ChatMessage;
import nl.mivenix.model.ChatMessages;
import nl.mivenix.model.Match;
import nl.mivenix.model.Me;
import nl.mivenix.model.ReservationInfo;
import nl.mivenix.model.User;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONObject;

/**
 * Implements OnPreDrawListener so addNewItems can register the activity itself on the list's view
 * tree; onPreDraw and the scroll listener are the two places that remove it again.
 */
public class ChatActivity extends MivenixActivity implements ViewTreeObserver.OnPreDrawListener {

    private final MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    /**
     * Match id from the "matchId" extra; it goes with typing events, history requests, the video
     * call and the delete request.
     */
    private String match_id;
    /**
     * Id of the chat partner from the "id" extra; incoming events are matched against it, and it
     * is the key of the mute flag in SharedPreferences.
     */
    private String user_id;
    private ListView messagesContainer;
    private EditText messageEdit;
    private ChatAdapter adapter;
    private TextView title;
    private Typeface typeFace;
    private Bitmap yourIcon;
    /**
     * Last visible row at the previous history request. After a history load, MivenixChatHistory
     * overwrites it with the row count plus the first visible position, so the scroll listener
     * fires again only for a different row.
     */
    private int lastVisible;
    /**
     * Signed-in user's id, set in MivenixUserTask.onPostExecute just before attachEvents; it is
     * null until then.
     */
    private String my_id;
    /**
     * True when the intent carried an "exitTarget" extra with any value; onBackPressed then opens
     * CardDeckActivity instead of returning to the previous screen.
     */
    private boolean exitToCardDeck;
    private ProgressDialog dialog;
    /**
     * Static, so one timer is shared by every ChatActivity instance. It is created on the first
     * text change that leaves text in the box, and cleared by onPause and by a successful send;
     * while it is non-null no second timer starts.
     */
    private static Timer timer;
    /**
     * Length of the edit box at the previous timer tick; starts at 0 and is not reset when the
     * timer is cancelled.
     */
    private volatile int oldLength = 0;
    /**
     * Last typing state that toggleButton sent, so an event goes out only when the state changes.
     */
    private boolean currentIsTyping = false;


    /**
     * Built while the activity is constructed on the main thread, so it uses that thread's looper;
     * timer ticks post through it to read the edit box on the UI thread.
     */
    private final Handler handler = new Handler();


    /**
     * True while this activity is registered as a pre-draw listener by addNewItems, so onScroll
     * knows there is a listener to remove.
     */
    private boolean have_opdl;
    /**
     * First visible position that onPreDraw waits for before it lets drawing go on.
     */
    private int positionToSave;

    /**
     * At most one progress dialog is shown; MivenixUserTask and MivenixChatHistory both call this.
     */
    private void showDialog() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ProgressDialog(this);
            dialog.show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the progress dialog from outliving the activity's window when a
        // task is still running as the activity goes away.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Firebase's Android client needs the application context set before any Firebase
        // reference is used.
        Firebase.setAndroidContext(getApplicationContext());

        mivenixDataStore.analyticsStart(this);

        typeFace = Typeface.createFromAsset(getAssets(), "Montserrat-UltraLight.otf");

        // Needs an intent with extras: "id" and "matchId" are cast to String, while for
        // "exitTarget" only its presence counts.
        Bundle bundle = getIntent().getExtras();
        user_id = (String) bundle.get("id");
        match_id = (String) bundle.get("matchId");
        exitToCardDeck = !(bundle.get("exitTarget") == null);

        // Tells the data store which partner's chat is open; onPause resets it to null.
        mivenixDataStore.setChatWith(user_id);

        title = (TextView) findViewById(R.id.title);
        title.setTypeface(typeFace);

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        messagesContainer.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = messagesContainer.getCount();
                // History is requested only when scrolling comes to rest with the last visible row
                // at index 8 or lower, which is near the top, and that row differs from the one at
                // the previous request. The offset passed is the current row count: with 30 rows
                // and the last visible row at 6, loadHistory(30) runs and lastVisible becomes 6.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int lastPos = messagesContainer.getLastVisiblePosition();
                    if (lastPos <= 8 && lastPos != lastVisible) {
                        loadHistory(count);
                        lastVisible = lastPos;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll callback while the pre-draw listener from addNewItems is still
                // attached removes it, so drawing stops waiting for positionToSave.
                if (have_opdl) {
                    messagesContainer.getViewTreeObserver().removeOnPreDrawListener(ChatActivity.this);
                    have_opdl = false;
                }
            }
        });

        messageEdit = (EditText) findViewById(R.id.editText);
        messageEdit.setTypeface(typeFace);
        messageEdit.setHorizontallyScrolling(false);
        messageEdit.setLines(2);
        messageEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int msgLen = s.length();
                // Every change recomputes typing from the length alone. Clearing the box, as
                // sendMessage does, therefore swaps the buttons back and, through toggleButton,
                // emits stopped typing if typing had been sent.
                boolean typing = (msgLen > 0);
                toggleButton(typing);

                // Only one repeating timer runs; it starts when there is text and no timer exists
                // yet.
                if (typing && timer == null) {
                    timer = new Timer();

                    TimerTask userStoppedTypingTask = new TimerTask() {

                        @Override
                        public void run() {
                            // post back to the UI thread
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int newLength = messageEdit.length();
                                        // A change in length since the previous tick counts as
                                        // still typing, and an unchanged length sends stopped
                                        // typing. With oldLength 0 and lengths 1, 9, 9 at
                                        // successive ticks, the three ticks send typing, typing,
                                        // stopped typing.
                                        boolean typing = !(oldLength == newLength);
                                        sendTypingEvent(typing);

                                        oldLength = newLength;
                                    } catch (MivenixException ex) {

                                    }
                                }
                            });
                        }
                    };

                    // The first run is immediate, and then the task repeats every 3000 ms until
                    // the timer is cancelled.
                    timer.schedule(userStoppedTypingTask, 0, 3000);
                }
            }
        });

        messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, or gaining it with an empty box, counts as not typing and brings
                // the video-call button back.
                boolean typing = false;
                if (hasFocus && messageEdit.getText().length() > 0) {
                    typing = true;
                }

                toggleButton(typing);
            }
        });

        Button sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setTypeface(typeFace);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sendMessage clears the box and starts the send task; a MivenixException thrown
                // here shows the generic error dialog.
                try {
                    sendMessage();
                } catch (MivenixException ex) {
                    DialogError.message(ChatActivity.this, getString(R.string.error), getString(R.string.errorDetail));
                }
            }
        });

        ImageView camera = (ImageView) findViewById(R.id.videochatButton);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog ad = new AlertDialog.Builder(ChatActivity.this)
                        .setTitle(getString(R.string.videoCall))
                        .setMessage(getString(R.string.makeVideoCall, mivenixDataStore.getUser(user_id).getFirstName()))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The call request and the call screen start together; the screen
                                // does not wait for MivenixVideoCall, whose failure only shows a
                                // dialog.
                                new MivenixVideoCall().execute(match_id);
                                Intent intent = new Intent(ChatActivity.this, VideoCallInOutActivity.class);
                                intent.putExtra("matchId", match_id);
                                intent.putExtra("id", user_id);
                                // The extra is the string "true", not a boolean.
                                intent.putExtra("vidcallout", "true");
                                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                DialogError.styleDialog(ChatActivity.this, ad, typeFace);
            }
        });
    }

    /**
     * The camera and send buttons are never shown together: typing hides the camera and shows
     * send, and not typing does the reverse. The typing event is sent only when the state differs
     * from currentIsTyping.
     */
    private void toggleButton(boolean typing) {
        ImageView camera = (ImageView) findViewById(R.id.videochatButton);
        int vis = (typing ? View.GONE : View.VISIBLE);
        camera.setVisibility(vis);

        Button send = (Button) findViewById(R.id.sendButton);
        vis = (!typing ? View.GONE : View.VISIBLE);
        send.setVisibility(vis);

        if (currentIsTyping != typing) {
            currentIsTyping = typing;
            try {
                sendTypingEvent(typing);
            } catch (MivenixException ex) {
                Logger.print(ex.getMessage());
                DialogError.message(ChatActivity.this, getString(R.string.error), getString(R.string.errorDetail));
            }
        }

    }

    /**
     * Status 1 shows the online indicator; any other value makes it invisible, which still keeps
     * its space in the layout.
     */
    private void setOnlineStatus(int onlineStatus) {
        ImageView imgStatus = (ImageView) findViewById(R.id.status);
        if (onlineStatus == 1) {
            imgStatus.setVisibility(View.VISIBLE);
        } else {
            imgStatus.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // NEW_TASK together with CLEAR_TOP brings up the card deck on top, and finishAffinity
        // closes this activity and the ones below it in the task that share its affinity.
        if (exitToCardDeck) {
            Intent intent = new Intent(this, CardDeckActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finishAffinity();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume because onPause unregisters the socket handlers. The task reloads
        // the data, attaches the handlers again, builds a new adapter and reloads history from
        // offset 0.
        new MivenixUserTask(this).execute(user_id, match_id);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stopped typing is sent before the handlers are removed. A MivenixException from
            // either step is only logged, so the rest of onPause still runs.
            sendTypingEvent(false);
            detachEvents();
        } catch (MivenixException e) {
            Logger.print(e.getMessage());
        }

        mivenixDataStore.setChatWith(null);

        // Stopping the timer here keeps its ticks from emitting typing events while the screen is
        // hidden.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * True if userId or sentBy names the chat partner, or names the current user in an event of
     * this match (the current user takes part in every match, so matchId must be this chat's);
     * false otherwise. my_id must already be set, which onPostExecute does before attachEvents.
     */
    private boolean isAboutThisUser(JSONObject src) {
        boolean about_this_user = true;

        // For example, an event whose userId is the partner passes at once, while one with sentBy
        // equal to my_id and another match's matchId fails.
        String user = JSONUtil.getString("userId", src);
        if (!user_id.equals(user)) {
            String sentBy = JSONUtil.getString("sentBy", src);
            if (!user_id.equals(sentBy)) {
                if ((!my_id.equals(user) && !my_id.equals(sentBy)) || !match_id.equals(JSONUtil.getString("matchId", src))) {
                    about_this_user = false;
                }
            }
        }

        return about_this_user;
    }

    private void detachEvents() throws MivenixException {
        mivenixDataStore.unregisterCallbacks();
    }

    private void attachEvents() throws MivenixException {
        // Handlers are registered between clearDefaultsCallbacks and setAllListeners. onPause
        // undoes this with unregisterCallbacks, and onResume attaches them again through
        // MivenixUserTask.
        mivenixDataStore.clearDefaultsCallbacks();

        // Online and offline events count only when isAboutThisUser holds. The status goes through
        // MivenixUserStatus, so the indicator view changes in onPostExecute.
        mivenixDataStore.registerCallback("match_online", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                JSONObject message = (JSONObject) args[0];

                if (isAboutThisUser(message)) {
                    new MivenixUserStatus().execute(1);
                }
            }
        });


        mivenixDataStore.registerCallback("match_offline", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                JSONObject message = (JSONObject) args[0];

                if (isAboutThisUser(message)) {
                    new MivenixUserStatus().execute(0);
                }
            }
        });

        mivenixDataStore.registerCallback("match_typing", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                JSONObject message = (JSONObject) args[0];

                // Typing events skip isAboutThisUser: only the partner's userId is checked, and
                // matchId is ignored.
                boolean isYou = user_id.equals(JSONUtil.getString("userId", message));

                if (isYou) {
                    // The placeholder has typing set and no text, so a later message with the same
                    // id fills this row in updateOrAddMessage instead of adding a new one.
                    ChatMessage msg = new ChatMessage();
                    msg.setTyping(true);
                    msg.setId(user_id);

                    new MivenixIncomingChatMessage().execute(msg);
                }
            }
        });

        mivenixDataStore.registerCallback("match_stopped_typing", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                JSONObject message = (JSONObject) args[0];


                boolean isYou = user_id.equals(JSONUtil.getString("userId", message));

                if (isYou) {
                    ChatMessage msg = new ChatMessage();
                    // Fields are taken from the event, then the id is set to the partner, so the
                    // row merges with that partner's typing placeholder.
                    msg.update(message);
                    msg.setId(user_id);
                    new MivenixIncomingChatMessage().execute(msg);
                }
            }
        });

        mivenixDataStore.registerCallback("cheersreservation_status_update", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                JSONObject message = (JSONObject) args[0];
                // -- update current message
                String reservationId = JSONUtil.getString("id", message);
                if (isAboutThisUser(message))
                    new MivenixIncomingUpdateMessage(reservationId).execute();
            }
        });

        mivenixDataStore.registerCallback("match_message", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                JSONObject message = (JSONObject) args[0];

                if (isAboutThisUser(message)) {
                    ChatMessage msg = new ChatMessage();
                    // Fields come from ChatMessage.update. For a reservation message,
                    // MivenixIncomingChatMessage fetches its reservation details before the
                    // message is shown.
                    msg.update(message);

                    new MivenixIncomingChatMessage().execute(msg);
                }
            }
        });


        mivenixDataStore.setAllListeners();
    }

    /**
     * Emits match_typing or match_stopped_typing with userId and matchId; acks are ignored. A
     * MivenixException from the socket is shown as a dialog here rather than rethrown.
     */
    private void sendTypingEvent(boolean typing) throws MivenixException {
        MivenixSocket socket = MivenixDataStore.getInstance().getSocket();
        try {
            if (typing) {
                // The payload carries user_id, the partner's id from the intent, together with
                // match_id.
                socket.get().emit("match_typing", JSONUtil.createObject("userId", user_id, "matchId", match_id), new Ack() {
                    @Override
                    public void call(Object... args) {
                    }
                });
            } else {
                socket.get().emit("match_stopped_typing", JSONUtil.createObject("userId", user_id, "matchId", match_id), new Ack() {
                    @Override
                    public void call(Object... args) {
                    }
                });
            }
        } catch (MivenixException ex) {
            Logger.print(ex.getMessage());
            DialogError.message(ChatActivity.this, getString(R.string.error), getString(R.string.errorDetail));
        }
    }


    /**
     * Loads what the screen needs and then wires it up. The progress dialog shown in onPreExecute
     * is not dismissed here: on the success path, the history task started by loadHistory(0) finds
     * it showing through showDialog and dismisses it when it ends.
     */
    private class MivenixUserTask extends AsyncTask<String, Void, MivenixResult> {
        private MivenixDataStore tds = MivenixDataStore.getInstance();
        private Context context;

        protected MivenixUserTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // No dialog is opened once the activity is finishing.
            if (!isFinishing()) {
                showDialog();
            }
        }

        @Override
        protected MivenixResult doInBackground(String... params) {
            // These locals shadow the outer fields: params[0] is the partner's id and params[1]
            // the match id.
            String user_id = params[0];
            String match_id = params[1];

            try {
                // -- load me
                if (tds.getMe() == null) {
                    tds.doMe();
                }

                // -- force loading remote match
                tds.doGetMatch(match_id);

                // -- force loading remote user
                tds.doUser(user_id);

                // -- get user
                User user = tds.getUser(user_id);
                // A missing user makes the task a failure, which onPostExecute shows as a fatal
                // error.
                if (user == null) {
                    throw new MivenixException("No such user " + user_id);
                }

                // --- fetch remote picture
                Bitmap tmpIcon = tds.getPicture(user_id);
                // The picture is downloaded only when the store has no bitmap for this user, so
                // later resumes reuse the stored thumbnail.
                if (tmpIcon == null) {
                    int hei = (int) CommonUtil.convertDpToPixel(getResources(), 250);
                    URL url = user.getProfilePictureURL(1);
                    Bitmap pictureBMI = URLHelper.loadPictureFromURL(context, url);
                    Bitmap iconBMI = ImageUtility.createThumbnail(pictureBMI, hei);
                    // createThumbnail may return the same bitmap it was given. The full picture is
                    // recycled only when a separate thumbnail was made, so the bitmap handed to
                    // setPicture is never one that was recycled.
                    if (pictureBMI != iconBMI) {
                        pictureBMI.recycle();
                    }
                    tds.setPicture(user_id, iconBMI);
                }
            } catch (MivenixException ex) {
                return new MivenixResult(ex);
            }

            // null means success; any MivenixException comes back wrapped in a MivenixResult
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (error != null) {
                DialogError.fatal(ChatActivity.this, getString(R.string.error), getString(R.string.errorDetail));
            } else {

                // Must come before attachEvents, because the socket handlers call isAboutThisUser,
                // which reads my_id.
                my_id = MivenixDataStore.getInstance().getMe().getId();

                try {
                    // A failure here shows a fatal dialog, yet the method still goes on to build
                    // the screen.
                    attachEvents();
                } catch (MivenixException ex) {
                    DialogError.fatal(ChatActivity.this, getString(R.string.error), getString(R.string.errorDetail));
                }

                // The match and user are read from the store that the background step has just
                // filled.
                final Match match = mivenixDataStore.getMatch(match_id);

                if (match == null) {
                    DialogError.fatal(ChatActivity.this, getString(R.string.error), getString(R.string.matchgone));
                } else {
                    final User you = mivenixDataStore.getUser(user_id);

                    if (you == null) {
                        DialogError.fatal(ChatActivity.this, getString(R.string.error), getString(R.string.userNotFound));
                    } else {

                        yourIcon = mivenixDataStore.getPicture(you.getId());

                        title.setText(you.getFirstName());
                        title.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Intent intent = new Intent(ChatActivity.this, ViewUserActivity.class);
                                intent.putExtra("userId", user_id);
                                startActivity(intent);
                            }
                        });
                        // Each resume replaces the previous adapter with a new empty one, and
                        // loadHistory(0) below fills it again.
                        adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>(), yourIcon, typeFace);
                        messagesContainer.setAdapter(adapter);

                        // Only a match status equal to "online" shows the indicator; any other
                        // status, null included, leaves it invisible.
                        final int onlineStatus = "online".equals(match.getStatus()) ? 1 : 0;
                        setOnlineStatus(onlineStatus);
                        loadHistory(0);

                        // -- more options menu
                        final ImageButton moreOptionsButton = (ImageButton) findViewById(R.id.moreOptionsButton);
                        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The mute state lives in the "preferences" file under the
                                // partner's id and defaults to not muted. It is read on every menu
                                // open, so a change made from the previous menu shows at once.
                                final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
                                boolean chatIsMuted = settings.getBoolean(user_id, false);

                                PopupMenu popup = new PopupMenu(ChatActivity.this, moreOptionsButton);
                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.menu_chat, popup.getMenu());

                                // The stored flag switches the menu's first two items: when muted,
                                // item 0 is hidden and disabled and item 1 is shown; otherwise it
                                // is the other way round.
                                if (chatIsMuted) {
                                    popup.getMenu().getItem(0).setEnabled(false);
                                    popup.getMenu().getItem(0).setVisible(false);
                                    popup.getMenu().getItem(1).setVisible(true);
                                } else {
                                    popup.getMenu().getItem(1).setEnabled(false);
                                    popup.getMenu().getItem(1).setVisible(false);
                                    popup.getMenu().getItem(0).setVisible(true);
                                }

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {

                                        AlertDialog ad;
                                        switch (menuItem.getItemId()) {
                                            case R.id.profile:
                                                Intent intent = new Intent(ChatActivity.this, ViewUserActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                intent.putExtra("userId", user_id);
                                                startActivity(intent);
                                                break;
                                            case R.id.mute: {
                                                String msg = ChatActivity.this.getString(R.string.muteUser, you.getFirstName());
                                                ad = new AlertDialog.Builder(ChatActivity.this)
                                                        .setTitle(context.getResources().getString(R.string.mute))
                                                        .setMessage(msg)
                                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // Confirming only stores the flag locally; no server
                                                                // call is made here.
                                                                settings.edit().putBoolean(user_id, true).apply();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // do nothing
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .show();
                                                DialogError.styleDialog(ChatActivity.this, ad, typeFace);
                                                break;
                                            }
                                            case R.id.unmute: {
                                                String msg = ChatActivity.this.getString(R.string.unmuteUser, you.getFirstName());
                                                ad = new AlertDialog.Builder(ChatActivity.this)
                                                        .setTitle(context.getResources().getString(R.string.unmute))
                                                        .setMessage(msg)
                                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                settings.edit().putBoolean(user_id, false).apply();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // do nothing
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .show();
                                                DialogError.styleDialog(ChatActivity.this, ad, typeFace);
                                                break;
                                            }
                                            case R.id.delete: {
                                                String msg = ChatActivity.this.getString(R.string.deleteUserConfirmationMsg, you.getFirstName());
                                                ad = new AlertDialog.Builder(ChatActivity.this)
                                                        .setTitle(context.getResources().getString(R.string.deleteUser))
                                                        .setMessage(msg)
                                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // MivenixDeleteMatch finishes the activity when the
                                                                // delete succeeds.
                                                                new MivenixDeleteMatch().execute(match_id);
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // do nothing
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .show();
                                                DialogError.styleDialog(ChatActivity.this, ad, typeFace);
                                                break;
                                            }
                                            case R.id.report: {
                                                String msg = ChatActivity.this.getString(R.string.reportUserConfirmationMsg, you.getFirstName());
                                                ad = new AlertDialog.Builder(ChatActivity.this)
                                                        .setTitle(context.getResources().getString(R.string.reportUser))
                                                        .setMessage(msg)
                                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // Reports use the fixed strings "message" and
                                                                // "inappropriate content" as the last two arguments,
                                                                // and the task ignores its result.
                                                                new MivenixReportUser().execute(user_id, "message", "inappropriate content");
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // do nothing
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .show();
                                                DialogError.styleDialog(ChatActivity.this, ad, typeFace);
                                                break;
                                            }
                                        }
                                        return true;
                                    }
                                });

                                popup.show();
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Does no real background work: doInBackground returns its argument, so that onPostExecute
     * applies it on the main thread when called from a socket handler.
     */
    private class MivenixUserStatus extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... onlineStatus) {
            return onlineStatus[0];
        }

        @Override
        protected void onPostExecute(Integer onlineStatus) {
            if (onlineStatus != null) {
                setOnlineStatus(onlineStatus);
            }
        }
    }

    /**
     * Failures are wrapped, but onPostExecute ignores them, so the user sees nothing either way.
     */
    private class MivenixReportUser extends AsyncTask<String, Void, MivenixResult> {
        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        @Override
        protected MivenixResult doInBackground(String... params) {
            try {
                tds.doReportUser(params[0], params[1], params[2]);
            } catch (MivenixException ex) {
                return new MivenixResult(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            // -- don't care
        }
    }

    /**
     * Fetches history at the offset given in params[0], then loads the reservation details that
     * its messages need.
     */
    private class MivenixChatHistory extends AsyncTask<Integer, Void, MivenixResult> {

        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        protected MivenixChatHistory() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                showDialog();
            }
        }

        @Override
        protected MivenixResult doInBackground(Integer... params) {
            try {
                // -- load matches if not loaded yet
                if (tds.getMatches() == null) {
                    tds.doMatches();
                }

                // -- get user
                User user = tds.getUser(user_id);
                if (user == null) {
                    // -- force loading remote user
                    tds.doUser(user_id);
                }


                // The offset is 0 on the first load; later calls pass the list's row count from
                // the scroll listener.
                tds.doMatchesChatHistory(match_id, params[0]);
            } catch (MivenixException ex) {
                return new MivenixResult(ex);
            }

            // -- fetch details from reservations
            ChatMessages arr = tds.getChatHistory(match_id);
            for (ChatMessage item : arr.get()) {
                if (item.isCheersReservation() || item.isCheersReservationUpdate()) {
                    try {
                        String reservationId = item.getPayload().getId();
                        tds.doReservationInfo(reservationId);
                    } catch (MivenixException ex) {
                        Logger.print(ex.getMessage());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            // The activity may be gone when the load returns; then views are left alone, and
            // onDestroy has already dismissed the dialog.
            if (isDestroyed()) {
                return;
            }

            if (error == null) {
                ChatMessages arr = tds.getChatHistory(match_id);
                if (arr != null && !arr.get().isEmpty()) {
                    // The new selection is the history size plus the current first visible row: 20
                    // messages with row 3 at the top gives 23. The same value goes into
                    // lastVisible for the scroll listener.
                    lastVisible = arr.get().size();
                    lastVisible += messagesContainer.getFirstVisiblePosition();
                    // -- first lock scrolling
                    messagesContainer.setEnabled(false);
                    addNewItems(arr.get(), lastVisible);
                }

                // This runs before that posted runnable adds the rows, so it measures the list as
                // it is laid out now.
                scrollBottom();
            }


            // The dialog is dismissed whatever the outcome; a failed load shows no error of its
            // own.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private class MivenixDeleteMatch extends AsyncTask<String, Void, MivenixResult> {
        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        @Override
        protected MivenixResult doInBackground(String... params) {
            try {
                tds.doDeleteMatch(params[0]);
            } catch (MivenixException ex) {
                return new MivenixResult(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult result) {
            // Finishes once the match is deleted; a failed delete shows an error and keeps the chat.
            if (result != null) {
                DialogError.message(ChatActivity.this, getString(R.string.error), getString(R.string.errorDetail));
            } else {
                finish();
            }
        }
    }

    private class MivenixVideoCall extends AsyncTask<String, Void, MivenixResult> {
        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        @Override
        protected MivenixResult doInBackground(String... params) {
            try {
                tds.doVideoChat(params[0]);
            } catch (MivenixException ex) {
                return new MivenixResult(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (error != null) {
                // The dialog shows the exception's own message rather than the generic error text.
                DialogError.message(ChatActivity.this, getString(R.string.error), error.getError().getMessage());
            }
        }
    }


    private class MivenixSendMessage extends AsyncTask<String, Void, MivenixResult> {
        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        @Override
        protected MivenixResult doInBackground(String... params) {
            try {
                // params[0] is the partner's id and params[1] the trimmed text. This task adds no
                // row; in this class the list changes only through incoming events and history
                // loads.
                tds.doSendMessage(params[0], params[1]);
            } catch (MivenixException ex) {
                return new MivenixResult(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            // Nothing is shown or changed once the activity is finishing.
            if (isFinishing()) return;


            if (error != null) {
                DialogError.message(ChatActivity.this, getString(R.string.error), getString(R.string.errorDetail));
            } else {
                // -- cancel timer
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }

        }
    }

    private class MivenixIncomingChatMessage extends AsyncTask<ChatMessage, Void, ChatMessage> {
        @Override
        protected ChatMessage doInBackground(ChatMessage... msgs) {

            try {
                // Reservation messages need their ReservationInfo loaded before they are shown. If
                // that fetch fails, the task returns null and the message is dropped.
                if (msgs[0].isCheersReservation() || msgs[0].isCheersReservationUpdate()) {
                    String reservationId = msgs[0].getPayload().getId();
                    mivenixDataStore.doReservationInfo(reservationId);
                }
            } catch (MivenixException ex) {
                return null;
            }

            return msgs[0];
        }

        @Override
        protected void onPostExecute(ChatMessage msg) {
            if (msg != null)
                updateOrAddMessage(msg);
        }
    }

    private class MivenixIncomingUpdateMessage extends AsyncTask<Void, Void, MivenixResult> {
        private String reservationId;
        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        protected MivenixIncomingUpdateMessage(String id) {
            this.reservationId = id;
        }

        @Override
        protected MivenixResult doInBackground(Void... params) {

            try {
                tds.doReservationInfo(reservationId);
            } catch (MivenixException ex) {
                return new MivenixResult(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            // The reservation message's payload is reused for the new row, so an update whose
            // reservation message is not in the adapter (not loaded yet) adds no row; the history
            // brings it. The row is typed as an update, and its id and isMe come from the
            // reservation target.
            if (error == null) {
                Me me = mivenixDataStore.getMe();

                // -- find message
                ChatMessage target = adapter.findCheersReservation(reservationId);
                if (target == null) {
                    return;
                }
                ReservationInfo ri = tds.getReservationInfo(reservationId);

                // -- create copy
                ChatMessage msg = new ChatMessage();
                msg.setPayload(target.getPayload());

                // -- set proper info
                msg.setMessageType("cheersReservationUpdate");

                msg.setId(ri.getTarget());
                msg.setMe(me.getId().equals(ri.getTarget()));
                msg.setMessage("test");
                msg.updateHash();

                // -- update UI
                updateOrAddMessage(msg);
            }
        }
    }


    private void setTimestamp(ChatMessage currentMsg) {
        // Compares against the adapter's last row. With an empty adapter, or a last row without a
        // timestamp, the date is left as it is.
        int previousPos = adapter.getCount() - 1;
        if (previousPos >= 0) {
            ChatMessage lastMsg = adapter.getItem(previousPos);

            if (lastMsg.getTimestamp() != null) {
                // When isMinutesAgo(3, ...) holds against the previous row's timestamp, the new
                // message's date string is cleared.
                if (currentMsg.isMinutesAgo(3, lastMsg.getTimestamp())) {
                    currentMsg.setDate("");
                }
            }
        }
    }

    /**
     * Copies every field of incoming onto the existing last row, turning an empty row such as a
     * typing placeholder into the incoming message in place.
     */
    private void updateCurrentMessage(ChatMessage currentMsg, ChatMessage incomingMsg) {

        // Checked before copying, so it reflects the incoming text.
        boolean notext = StringUtils.isEmpty(incomingMsg.getMessage());

        currentMsg.setMessage(incomingMsg.getMessage());
        currentMsg.setMe(incomingMsg.getIsMe());
        currentMsg.setId(incomingMsg.getId());
        currentMsg.setDate(incomingMsg.getDate());
        currentMsg.setTimestamp(incomingMsg.getTimestamp());
        currentMsg.setTyping(incomingMsg.getTyping());
        currentMsg.setMessageType(incomingMsg.getMessageType());
        currentMsg.setPayload(incomingMsg.getPayload());

        // A row with text is no longer a typing indicator. setTimestamp then compares against the
        // adapter's last item, which here is currentMsg itself, now carrying the copied timestamp.
        if (!notext) {
            // -- reset
            currentMsg.setTyping(false);
            setTimestamp(currentMsg);
        }
    }


    /**
     * Scrolls to the end when the list showed its last row. The visible positions are still those
     * of the last layout, so that row is length - 2 after an append (length - 1 after an update in
     * place). With no adapter, length is 0.
     */
    private void scrollBottom() {
        int first = messagesContainer.getFirstVisiblePosition();
        int lastPos = messagesContainer.getLastVisiblePosition();
        int size = lastPos - first;
        int length = (adapter == null ? 0 : adapter.getCount());

        // For example, with rows 10 to 19 visible and 21 rows after an append, 10 + 9 = 19 is at
        // least 19, so the list scrolls; with rows 5 to 14 visible it does not.
        if (first + size >= length - 2) {
            scroll();
        }
    }


    private void updateOrAddMessage(ChatMessage message) {
        // The adapter is null until MivenixUserTask succeeds; a message that arrives earlier ends
        // the activity.
        if (adapter == null) {
            // close, we're dead already
            finish();
        } else {
            // pos is the index of the last row, or -1 when the adapter is empty.
            int pos = adapter.getCount() - 1;

            // Reservation messages, and an empty list, are always appended.
            // Otherwise the last row decides between merging and appending.
            if (pos >= 0 && !message.isCheersReservation() && !message.isCheersReservationUpdate()) {

                ChatMessage currentMsg = adapter.getItem(pos);

                // The message has the same id as the last row. One flagged as mine is always
                // appended. One from the partner is appended after a row that has text but merged
                // into an empty row: an empty typing row with id user_id is updated in place by a
                // following match_stopped_typing.
                if (currentMsg.getId().equals(message.getId())) {
                    if (message.getIsMe()) {
                        setTimestamp(message);
                        adapter.add(message);
                    } else {
                        if (!StringUtils.isEmpty(currentMsg.getMessage())) {
                            // -- set timestamp
                            setTimestamp(message);
                            adapter.add(message);
                        } else {
                            // -- update it
                            updateCurrentMessage(currentMsg, message);
                        }
                    }
                } else {
                    // -- current message not me
                    if (!currentMsg.getIsMe() && currentMsg.getTyping() && message.getIsMe()) {
                        // -- clear the other user's typing indicator
                        currentMsg.setTyping(false);
                    }

                    // -- different user id, add message and done
                    setTimestamp(message);
                    adapter.add(message);
                }
            } else {
                // -- set timestamp
                setTimestamp(message);
                adapter.add(message);
            }

            // The adapter is notified once whatever branch ran, and the list then scrolls only if
            // the user was already at the bottom.
            adapter.notifyDataSetChanged();

            scrollBottom();
        }

    }

    private void scroll() {
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    private void scroll(int pos) {
        messagesContainer.setSelection(pos);
    }

    private void sendMessage() throws MivenixException {
        // The text is trimmed and the box cleared before sending. Clearing fires the TextWatcher,
        // which hides the send button and emits stopped typing if typing had been sent.
        String term = messageEdit.getText().toString().trim();

        messageEdit.setText("");

        // Longer text is cut to its first 1024 characters. Text that is empty after trimming is
        // not sent: "   " sends nothing, and " hi " sends "hi".
        if (term.length() > 1024) {
            term = term.substring(0, 1024);
        }

        if (!TextUtils.isEmpty(term)) {
            new MivenixSendMessage().execute(user_id, term);
        }
    }

    private void loadHistory(int size) {
        // Starts a MivenixChatHistory with size as the offset; each load shows the progress
        // dialog, or reuses it if it is already showing.
        new MivenixChatHistory().execute(size);
    }

    @Override
    public boolean onPreDraw() {
        // Returning false cancels the current drawing pass, so frames are skipped until the list's
        // first visible row reaches positionToSave. The listener then removes itself and drawing
        // resumes.
        if (messagesContainer.getFirstVisiblePosition() == positionToSave) {
            messagesContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
        return false;
    }

    /**
     * The rows are added in a runnable posted to the list, while the pre-draw listener is
     * registered at once. Frames drawn before the list reaches pos are therefore held back, and
     * pos serves both as the selection and as the first visible row to wait for.
     */
    public void addNewItems(final ArrayList<ChatMessage> list, final int pos) {
        positionToSave = pos;
        messagesContainer.post(new Runnable() {
            @Override
            public void run() {
                adapter.add(list);
                adapter.notifyDataSetChanged();
                // The selection is set only after the rows are added, and enabling the list ends
                // the lock set by MivenixChatHistory.
                messagesContainer.setSelection(pos);
                messagesContainer.setEnabled(true);
            }
        });
        have_opdl = true;
        messagesContainer.getViewTreeObserver().addOnPreDrawListener(this);
    }
}
