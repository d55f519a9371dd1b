/*
 * Shows a swipeable stack of profile cards built from the shared data store's shuffled list, and
 * sends a like or dislike for the top card to the server. On each resume the list is reloaded
 * through MivenixLoadCardDeckTask if it is missing or empty, and loadCards then either fills the
 * stack or starts a 10-second timer that keeps reloading while a searching animation shows. Button
 * taps and swipes start MivenixLikeUser or MivenixDislikeUser, whose completion checks for a
 * match, drops the top card from the stack and pops index 0 of the list, so the list's first entry
 * stays the visible top card. The likePressed, dislikePressed and buttonsEnabled flags block new
 * judgments while a request or a reload is pending. Launch extras from a notification are routed
 * to the match, chat or video screens, the last two through background tasks that first load the
 * user and the match.
 */
package nl.mivenix.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wenchao.cardstack.CardStack;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import nl.mivenix.R;
import nl.mivenix.adapters.CardsDataAdapter;
import nl.mivenix.android.AnimatedGifImageView;
import nl.mivenix.android.ImageUtility;
import nl.mivenix.android.PermissionCheck;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.api.URLHelper;
import nl.mivenix.log.Logger;
import nl.mivenix.model.CardModel;
import nl.mivenix.model.ChatMessage;
import nl.mivenix.model.LikeResponse;
import nl.mivenix.model.Match;
import nl.mivenix.model.Me;
import nl.mivenix.model.Shuffle;
import nl.mivenix.model.Shuffled;
import nl.mivenix.model.User;
import nl.mivenix.model.VideoMatch;
import nl.mivenix.tasks.NotificationResult;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONObject;

/**
 * The card view showing profiles
 */
public class CardDeckActivity extends MivenixActivity implements CardStack.CardEventListener {

    /**
     * The stack view whose adapter addCardsToDeck replaces with a newly built one each time,
     * rather than adding to the old one.
     */
    private CardStack mCardStack;
    private ImageButton like, dislike, back;
    /**
     * Application context taken in onCreate; it backs the first adapter and is what the
     * notification tasks build their intents with.
     */
    private Context context;
    private AnimatedGifImageView agiv;
    /**
     * Each is true from the moment a like or dislike task is constructed until its onPostExecute
     * runs, whether the request succeeded or failed.
     */
    private boolean likePressed, dislikePressed;
    /**
     * Static, so every instance of this activity shares one timer, and stopping it from any
     * instance stops the reload loop for all of them.
     */
    private static Timer timer;
    /**
     * Static flag set by topCardTapped and cleared in onResume, so the resume after the profile
     * screen replays the judgment instead of reloading the deck.
     */
    private static boolean userReturnsFromActivity = false;
    private Dialog dialog;
    // store the app-wide instance of datastore in a local instance variable
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    /**
     * Created with the activity on the main thread, so the runnables that the timer posts to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One timestamp per button, indexed by the constants below, so a like tap does not throttle a
     * dislike tap that comes within the same second. All slots start at zero.
     */
    private long[] mLastClickTimeButton = new long[4];
    private int BACK = 0, LIKE = 1, DISLIKE = 2, SWIPE = 3;
    private int MIN_CLICK_DELAY = 1000; // one second
    /**
     * Kept beside the real button state because swipes do not pass through the buttons; swipeEnd
     * reads this flag to ignore swipes while the deck is being rebuilt.
     */
    private boolean buttonsEnabled = true;

    /**
     * Set buttons to be or not be clickable
     *
     * @param state the setting for the Buttons
     */
    private void setButtonsEnabled(boolean state) {
        like.setEnabled(state);
        dislike.setEnabled(state);
        back.setEnabled(state);

        // Set together with the buttons so that both kinds of input are blocked and unblocked at
        // the same moment.
        buttonsEnabled = state;
    }

    /**
     * Initialise a timer to check if new profiles are available for the user
     */
    public void initSearchProfileTask() {
        // The null check keeps repeated calls from stacking timers; startCardTask calls this each
        // time a load comes back empty.
        if (timer == null) {
            timer = new Timer();
            TimerTask searchProfilesTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, but views and AsyncTask.execute
                    // must be used from the main thread, so the work is posted to the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A tick that lands after finish() has been called would otherwise
                            // start a load for a closing screen.
                            if (!isFinishing()) {
                                showWheeler();
                                // Each tick runs a fresh load. Its onPostExecute ends in
                                // startCardTask, which stops this timer once cards arrive and
                                // keeps it running otherwise.
                                MivenixLoadCardDeckTask t = new MivenixLoadCardDeckTask();
                                t.execute();
                            }
                        }
                    });
                }
            };
            // A delay of 0 fires the first tick at once, then one every 10 000 ms.
            timer.schedule(searchProfilesTask, 0, 10 * 1000); //10 seconds
        }
    }

    /**
     * Stop the task that searches for new profiles
     */
    private void stopSearchForProfiles() {
        // cancel stops future ticks and purge drops the cancelled task from the queue.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // A cancelled java.util.Timer cannot take new tasks, so the field is cleared and the next
        // initSearchProfileTask creates a fresh one.
        timer = null;
    }

    /**
     * Setup the buttons that a user can press to like, dislike or undo a profile
     */
    private void setupButtons() {

        like = (ImageButton) findViewById(R.id.cardLikeButton);
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // likePressed is set when a MivenixLikeUser is created and cleared in its
                // onPostExecute, so taps are ignored while a like is pending.
                if (!likePressed) {
                    // Before the first load the list is null and the tap does nothing.
                    if (mivenixDataStore.getShuffledCards() != null) {
                        // Preventing multiple clicks, using threshold of 1 second
                        if (SystemClock.elapsedRealtime() - mLastClickTimeButton[LIKE] < MIN_CLICK_DELAY) {
                            return;
                        }
                        // The time is recorded before the request starts, so the next tap within
                        // 1000 ms returns early, for example a tap at 1500 ms after one at 1000
                        // ms.
                        mLastClickTimeButton[LIKE] = SystemClock.elapsedRealtime();
                        String id = null;
                        // Index 0 of the list is the card on top of the stack, because each judged
                        // card is popped from index 0 in discardCard.
                        Shuffle card = mivenixDataStore.getShuffledCards().get(0);
                        if (card != null) {
                            id = card.getId();
                            // true makes discardCard animate the top card off the stack, since a
                            // button press, unlike a swipe, has not moved it.
                            MivenixLikeUser t = new MivenixLikeUser(true, id);
                            t.execute();
                        }
                    }

                }
            }
        });
        dislike = (ImageButton) findViewById(R.id.cardDislikeButton);
        dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!dislikePressed) {
                    if (mivenixDataStore.getShuffledCards() != null) {

                        // Preventing multiple clicks, using threshold of 1 second
                        if (SystemClock.elapsedRealtime() - mLastClickTimeButton[DISLIKE] < MIN_CLICK_DELAY) {
                            return;
                        }
                        mLastClickTimeButton[DISLIKE] = SystemClock.elapsedRealtime();


                        String id = null;
                        Shuffle card = mivenixDataStore.getShuffledCards().get(0);
                        if (card != null) {
                            id = card.getId();
                            // As for a like, true lets the successful response remove the top card
                            // from the stack as well as from the list.
                            MivenixDislikeUser t = new MivenixDislikeUser(true, id);
                            t.execute();
                        }
                    }
                }
            }
        });
        back = (ImageButton) findViewById(R.id.cardBackButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CardsDataAdapter adapter = (CardsDataAdapter) mCardStack.getAdapter();
                // getCurrIndex is 0 when no card has left the current stack yet, and undo is then
                // ignored.
                if (adapter != null && mCardStack.getCurrIndex() != 0) {
                    if (mivenixDataStore.getShuffledCards() != null) {
                        // Preventing multiple clicks, using threshold of 1 second
                        if (SystemClock.elapsedRealtime() - mLastClickTimeButton[BACK] < MIN_CLICK_DELAY) {
                            return;
                        }
                        mLastClickTimeButton[BACK] = SystemClock.elapsedRealtime();
                        // The data list is changed first and addCardsToDeck then builds a new
                        // adapter from it, so the stack shows whatever the list holds after this
                        // call.
                        mivenixDataStore.getShuffledCards().push();
                        addCardsToDeck();
                        mivenixDataStore.analyticsLogEvent("swipe", "type", "undo");

                    }
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Handle forwarding to activities (notifications)
     *
     * @param bundle the bundle with activity parameters
     */
    private void forwardToIntent(Bundle bundle) {
        // All three extras are read up front; the timestamp is used only for video notifications.
        String data = bundle.getString("data");
        String type = bundle.getString("type");
        String timestamp = bundle.getString("vidcallexpired");
        final JSONObject o = JSONUtil.createFromString(data);
        try {
            // The first switch only filters: any other type returns before the timer is stopped or
            // a screen is opened.
            switch (type) {
                case "newMatch":
                case "newMessage":
                case "matchMessage":
                case "newVideo":
                case "matchVideo":
                    break;
                default:
                    return;
            }
            switch (type) {
                case "newMatch":
                    // The match is rebuilt from the notification JSON, and only its user id and
                    // match id go on to the match screen, as in compareMatch.
                    Match newMatch = new Match(o, null);
                    Intent intent = new Intent(this, YouHaveAMatchActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("id", newMatch.getUserId());
                    intent.putExtra("matchId", newMatch.getId());
                    // The reload timer is stopped before each of these screens opens, so the deck
                    // does not keep loading behind it.
                    stopSearchForProfiles();
                    startActivity(intent);
                    break;
                case "newMessage":
                case "matchMessage":
                    ChatMessage matchMessage = new ChatMessage();
                    matchMessage.update(o, null);
                    stopSearchForProfiles();
                    // The task uses the application context only to build its intent; it opens the
                    // screen through this activity's startActivity.
                    MivenixStartChatTask t = new MivenixStartChatTask(context);
                    // The argument order must match params[0..3] in MivenixStartChatTask: match id,
                    // user id, title, content. The content is passed empty.
                    t.execute(JSONUtil.getString("matchId", o), JSONUtil.getString("userId", o), JSONUtil.getString("tile", o), "");
                    break;
                case "newVideo":
                case "matchVideo":
                    // timestamp comes from the vidcallexpired extra, the same key
                    // MivenixStartVideoTask puts on the call intent.
                    VideoMatch vidMatch = new VideoMatch(o, Long.valueOf(timestamp));
                    stopSearchForProfiles();
                    MivenixStartVideoTask v = new MivenixStartVideoTask(context, vidMatch);
                    v.execute();
                    break;
            }
        } catch (MivenixException e) {
            Logger.print(e.getMessage());
        }
    }

    /**
     * User has passed the newbie-flow for user
     */
    private void unflagNewbieStatus() {
        // Same file and key that showWelcomeScreen reads; apply writes in the background, but
        // later reads through this SharedPreferences object already see false.
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        settings.edit().putBoolean("first_time", false).apply();
    }

    /**
     * Shown when user arrives for the first time in the app
     */
    private void showWelcomeDialog() {
        // Kept in a field so onPause can dismiss it.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.welcome);

        ImageView w = (ImageView) dialog.findViewById(R.id.WelcomeOKButton);

        w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GPS is requested only once the OK button is pressed, since showWelcomeScreen
                // skips requestGPSLocation on a first run.
                unflagNewbieStatus();
                dialog.dismiss();
                requestGPSLocation();
            }
        });

        ImageView promo = (ImageView) dialog.findViewById(R.id.WelcomePromoButton);

        promo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unflagNewbieStatus();
                dialog.dismiss();
                // The recording screen opens only if the permission check returns true; otherwise
                // a short toast is shown and the dialog stays closed.
                PermissionCheck permCheck = new PermissionCheck(CardDeckActivity.this);
                if (permCheck.checkPermissions(true, true, true, true, false)) {
                    Intent i = new Intent(CardDeckActivity.this, PromoRecordActivity.class);
                    startActivity(i);
                } else {
                    Toast.makeText(CardDeckActivity.this, getString(R.string.noPermissionGiven), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
        // Called right after show, so any permission prompt appears over the welcome dialog.
        requestCameraPermissions();
    }

    /**
     * Set the specific font style for a text
     *
     * @param id       ID of the layout node
     * @param typeFace the font type
     */
    private void setFontFace(int id, Typeface typeFace) {
        // The id must refer to a TextView in the current layout, or the cast fails.
        TextView v = (TextView) findViewById(id);
        v.setTypeface(typeFace);
    }

    /**
     * Change the font style for textual elements on the UI of the activity
     */
    private void setFontFaces() {
        // The font is loaded from assets on each call, and setFontFaces runs once per onCreate.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "Montserrat-Light.otf");
        setFontFace(R.id.searchingProfilesCaption, typeFace);
    }

    /**
     * Check if user already has a oneSignal deviceId ready
     */
    private void checkDeviceId() {
        // check if our userId is loaded
        Me me = mivenixDataStore.getMe();
        // Neither check stops onCreate; each one only wraps its message in a new MivenixResult.
        if (me == null)
            new MivenixResult(new MivenixException("In CardDeck Activity but user object not loaded"));
        // check that there is a oneSignal device id
        if (mivenixDataStore.getOneSignalRegistrationToken() == null)
            new MivenixResult(new MivenixException("No OneSignal device id yet for userid " + (me != null ? me.getId() : null)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards);
        // Cleared here and set again in onBackPressed, so the store's flag is false while this
        // screen is alive.
        mivenixDataStore.setRestartApp(false);
        checkDeviceId();

        agiv = (AnimatedGifImageView) findViewById(R.id.searchingProfiles);

        context = getApplicationContext();

        mivenixDataStore.analyticsStart(this);

        // Notification extras, if any, are handled at the end of onCreate, after the views and the
        // stack are set up.
        Bundle bundle = getIntent().getExtras();

        ImageView pro = (ImageView) findViewById(R.id.myprofile);
        pro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(CardDeckActivity.this, ProfileActivity.class);
                startActivity(i);
            }
        });

        ImageButton mat = (ImageButton) findViewById(R.id.button_matches);
        mat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(CardDeckActivity.this, MatchesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // NEW_TASK with CLEAR_TOP together with REORDER_TO_FRONT; the same set is used for
                // the date deal button below.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        ImageButton dd = (ImageButton) findViewById(R.id.button_datedeal);
        dd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(CardDeckActivity.this, CheersActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        setupButtons();
        // Buttons stay disabled until addCardsToDeck has filled the stack.
        setButtonsEnabled(false);

        setFontFaces();

        /**** Setup cards ****/
        CardsDataAdapter adapter = new CardsDataAdapter(context);

        mCardStack = (CardStack) findViewById(R.id.container);
        mCardStack.setAdapter(adapter);
        mCardStack.setContentResource(R.layout.card_content);
        mCardStack.setStackMargin(0);
        // Routes swipe, tap and discard events to the CardEventListener methods of this activity.
        mCardStack.setListener(this);

        if (bundle != null) {
            // Runs last so that the timer it stops and the context it passes are already set.
            forwardToIntent(bundle);
        }
    }

    /**
     * The user returns from the profile view and may have judged the profile there
     */
    private void userReturnsFromActivity() {
        // The judged, liked and disliked flags are read from the store, where the profile screen
        // is expected to leave them.
        if (mivenixDataStore.getUserJudged()) {
            // user liked someone
            if (mivenixDataStore.getLikedUser()) {
                ImageButton like = (ImageButton) findViewById(R.id.cardLikeButton);
                // performClick goes through the normal button handler, including the one-second
                // throttle and the pending-request check.
                like.performClick();
            }
            // user disliked someone
            if (mivenixDataStore.getDislikedUser()) {
                ImageButton dislike = (ImageButton) findViewById(R.id.cardDislikeButton);
                dislike.performClick();
            }

            // Both flags are reset, so a later return from another screen does not replay the same
            // judgment.
            mivenixDataStore.setUserDisliked(false);
            mivenixDataStore.setUserLiked(false);
        }
    }

    /**
     * Checks if it's a new user and set location to server
     */
    private void showWelcomeScreen() {
        // Sends the location through the parent class on every resume, before the first-run check.
        super.setLocationIfPermitted();

        /**** First time before GPS ****/
        SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
        // Mivenix.DEFAULT_FIRSTTIME is used when the key has never been written.
        boolean isFirstTime = settings.getBoolean("first_time", Mivenix.DEFAULT_FIRSTTIME);
        if (isFirstTime) {
            // The dialog appears on each resume until one of its buttons clears first_time.
            showWelcomeDialog();
        } else {
            requestGPSLocation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /**** User returns from activity ****/
        if (userReturnsFromActivity) {
            // After the profile screen the deck is not reloaded here; the stored judgment is
            // replayed through the buttons instead.
            userReturnsFromActivity();
            userReturnsFromActivity = false;
        } else {
            Shuffled shuffle = mivenixDataStore.getShuffledCards();
            // A load runs only when the list is null or holds no cards; with 5 cards, for example,
            // nothing is fetched and the present list is shown.
            if (shuffle == null) {
                loadShuffle();
            } else {
                int s = shuffle.getShuffleCount();
                if (s > 0) {
                } else {
                    loadShuffle();
                }
            }
            // Always runs: it clears the stack and either rebuilds it from the current list or
            // starts the timer. When a load was also started, its onPostExecute calls loadCards
            // again with the new list.
            loadCards();
        }

        // Runs on both branches, so location and the first-run dialog are handled on every resume.
        showWelcomeScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog so its window is not left attached while the activity is hidden; the
        // next resume shows it again if first_time is still set.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // No reloads run while the screen is hidden; onResume restarts them through startCardTask
        // when the list is empty.
        stopSearchForProfiles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSearchForProfiles();
    }

    /**
     * Close socket, go back
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the parent's back handling; the store's socket is closed and the restart flag
        // is set for the next launch.
        mivenixDataStore.closeSocket();
        mivenixDataStore.setRestartApp(true);
    }

    /**
     * Show wheeler animation
     */
    private void showWheeler() {
        // Called on every timer tick as well, so the animation is set again each time.
        agiv.setAnimatedGif(R.raw.anima1_new_012_360, AnimatedGifImageView.TYPE.FIT_CENTER);
        RelativeLayout searchingProfilesBox = (RelativeLayout) findViewById(R.id.searchingProfilesBox);
        LinearLayout swipebuttons = (LinearLayout) findViewById(R.id.swipebuttons);
        searchingProfilesBox.setVisibility(View.VISIBLE);
        // The judgment buttons are hidden while the search animation shows, and hideWheeler brings
        // them back.
        swipebuttons.setVisibility(View.GONE);
    }

    /**
     * Hide wheeler animation
     */
    private void hideWheeler() {
        RelativeLayout searchingProfilesBox = (RelativeLayout) findViewById(R.id.searchingProfilesBox);
        LinearLayout swipebuttons = (LinearLayout) findViewById(R.id.swipebuttons);
        searchingProfilesBox.setVisibility(View.GONE);
        swipebuttons.setVisibility(View.VISIBLE);
    }

    /**
     * Simple function to call the loadCardDeck async task
     */
    private void loadShuffle() {
        // Only addCardsToDeck enables the buttons again, so after an empty or failed load they
        // stay disabled while the timer keeps searching.
        setButtonsEnabled(false);
        MivenixLoadCardDeckTask t = new MivenixLoadCardDeckTask();
        t.execute();
    }

    /**
     * Adds the loaded cards to the deck, or starts searching and shows in the UI that cards are being loaded
     */
    private void startCardTask() {
        Shuffled shuffle = mivenixDataStore.getShuffledCards();
        // An empty or missing list starts the search loop. Otherwise the loop is stopped first, so
        // no tick reloads over the deck being built.
        if (shuffle == null || shuffle.getShuffleCount() == 0) {
            initSearchProfileTask();
            showWheeler();
        } else {
            hideWheeler();
            stopSearchForProfiles();
            addCardsToDeck();
        }
    }

    /**
     * Reset the card stack
     */
    private void loadCards() {
        // Clearing matters when the list is empty: the stack then shows no cards while the search
        // animation runs.
        CardsDataAdapter adapter = (CardsDataAdapter) mCardStack.getAdapter();
        adapter.clear();
        startCardTask();
    }

    // Prepare cards !
    private void addCardsToDeck() {
        // A new adapter rather than a cleared one, built with the activity as its context.
        CardsDataAdapter adapter = new CardsDataAdapter(this);
        Shuffled shuffle = mivenixDataStore.getShuffledCards();
        // Null entries are skipped, so the adapter can hold fewer cards than getShuffleCount
        // reports; discarded compares against the adapter's count.
        for (int i = 0; i < shuffle.getShuffleCount(); i++) {
            Shuffle shuffleUser = mivenixDataStore.getShuffledCard(i);
            if (shuffleUser != null) {
                // The caption joins first name and age string with ", " between them.
                String cardUserName = StringUtils.merge(shuffleUser.getFirstName(), ", ", shuffleUser.getAgeString());
                CardModel card = new CardModel(shuffleUser.getProfilePictureURL(2).toString(), cardUserName, shuffleUser.getId(), shuffleUser.getVideo());
                adapter.add(card);
            }
        }
        // reset before setAdapter makes the stack start again from its first card, and at most two
        // cards are drawn at once.
        mCardStack.reset(true);
        mCardStack.setAdapter(adapter);
        mCardStack.setVisibleCardNum(2);

        // This is the only place where the buttons and swipes are enabled again.
        setButtonsEnabled(true);
    }

    /**
     * Look if the last card result was a match
     */
    private void compareMatch() {
        // Called in onPostExecute before discardCard, so index 0 is still the card that was just
        // judged.
        if (mivenixDataStore.getShuffledCards() != null) {
            String id = null;
            Shuffle card = mivenixDataStore.getShuffledCards().get(0);
            if (card != null) {
                id = card.getId();
                // The same check runs after a dislike; the match screen opens only when the store
                // holds a LikeResponse for this id and isMatch is true.
                LikeResponse response = mivenixDataStore.getLiked(id);

                if (response != null) {

                    boolean match = response.isMatch();
                    if (match) {
                        Intent intent = new Intent(this, YouHaveAMatchActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("id", id);
                        intent.putExtra("matchId", response.getId());
                        stopSearchForProfiles();
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Swipe ended on profile
     *
     * @param direction swipe direction
     * @param distance  swiped distance
     * @return whether the swipe counts as a like or dislike
     */
    @Override
    public boolean swipeEnd(int direction, float distance) {

        // With no list or an empty list every swipe is rejected and the card returns to its place.
        if (mivenixDataStore.getShuffledCards() != null && mivenixDataStore.getShuffledCards().getShuffleCount() != 0) {
            // A swipe is ignored while a like or dislike is pending or while the deck is disabled
            // during a reload.
            boolean swipeDead = likePressed || dislikePressed || !buttonsEnabled;
            Shuffle card = mivenixDataStore.getShuffledCards().get(0);
            if (card == null) {
                return false;
            }
            // Only swipes longer than 300 count: a 250 swipe returns false and the card springs
            // back, while a 350 swipe is judged.
            boolean swiped = distance > 300 && !swipeDead;
            if (swiped) {
                String id = card.getId();
                // Directions 1 and 3 count as a like and every other value as a dislike;
                // swipeContinue uses the same rule for the indicator.
                boolean like = (direction == 1) || (direction == 3);
                if (like) {
                    // no direct discard as we want to wait until server responds
                    MivenixLikeUser t = new MivenixLikeUser(false, id);
                    t.execute();
                } else {
                    // no direct discard as we want to wait until server responds
                    MivenixDislikeUser t = new MivenixDislikeUser(false, id);
                    t.execute();
                }
            }
            // The like and dislike marks are hidden on every outcome, judged or not.
            swipeIndicatorStop();
            // The return value tells the stack whether to discard the top card.
            return swiped;
        }
        return false;
    }

    /**
     * Dont show the heart at the card when swiping ended
     */
    private void swipeIndicatorStop() {
        View v = mCardStack.getTopView();

        // Both marks live in the top card's own view, which comes from card_content.
        ImageView like = (ImageView) v.findViewById(R.id.imgLike);
        ImageView dislike = (ImageView) v.findViewById(R.id.imgDislike);

        like.setVisibility(View.GONE);
        dislike.setVisibility(View.GONE);
    }

    /**
     * Swiping profile
     *
     * @param like show like heart or not
     */
    private void swipeIndicator(boolean like) {
        View v = mCardStack.getTopView();

        ImageView likeview = (ImageView) v.findViewById(R.id.imgLike);
        ImageView dislikeview = (ImageView) v.findViewById(R.id.imgDislike);
        // Visibility is changed only when it differs, since swipeContinue calls this on every move
        // of the finger.
        if (like) {
            if (likeview.getVisibility() != View.VISIBLE) {
                likeview.setVisibility(View.VISIBLE);
            }
            if (dislikeview.getVisibility() != View.GONE) {
                dislikeview.setVisibility(View.GONE);
            }
        } else {
            if (likeview.getVisibility() != View.GONE) {
                likeview.setVisibility(View.GONE);
            }
            if (dislikeview.getVisibility() != View.VISIBLE) {
                dislikeview.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean swipeStart(int direction, float distance) {
        // Every swipe may start; filtering happens only in swipeEnd.
        return true;
    }

    /**
     * Check what position the heart is in during a swipe
     *
     * @param direction swipe direction
     * @param distanceX horizontal distance
     * @param distanceY vertical distance
     * @return always true
     */
    @Override
    public boolean swipeContinue(int direction, float distanceX, float distanceY) {
        // toggle heart
        boolean like = (direction == 1) || (direction == 3);
        // The mark on the top card follows the current direction during the drag, and
        // swipeIndicatorStop clears it when the drag ends.
        swipeIndicator(like);
        return true;
    }

    /**
     * Discard a card
     *
     * @param index     index of the discarded card
     * @param direction swipe direction
     */
    @Override
    public void discarded(int index, int direction) {

        // after last card is swiped or clicked load again ..
        if (mivenixDataStore.getShuffledCards() == null) {
            // Reload when the discarded index reaches the size of the deck shown or no cards remain.
            loadShuffle();
        } else {
            // The stack's adapter holds the deck it shows, which an undo rebuilds smaller.
            int n = mCardStack.getAdapter().getCount();
            // For example, with 5 cards in the adapter a discard reported with index 5 starts a
            // reload, and so does any discard once the list count has reached 0.
            if (index == n || mivenixDataStore.getShuffledCards().getShuffleCount() == 0) {
                loadShuffle();
            }
        }
    }

    /**
     * On top card tapped, show ViewUserActivity
     */
    @Override
    public void topCardTapped() {
        // string id = user id of person on top of the card stack
        String id = null;
        // The profile opened is the list's index-0 entry, which matches the top of the stack.
        Shuffle card = mivenixDataStore.getShuffledCards().get(0);
        if (card != null) {
            id = card.getId();
            Intent i = new Intent(getApplicationContext(), ViewUserActivity.class);
            i.putExtra("userId", id);
            // Passed as the string "true", not as a boolean extra.
            i.putExtra("hasButtons", "true");
            mivenixDataStore.analyticsLogEvent("shuffle_user_profile", "user", id);
            // The timer is stopped before leaving, and the flag set below makes onResume skip
            // reloading when the user comes back.
            stopSearchForProfiles();
            startActivity(i);
            userReturnsFromActivity = true;
        }
    }

    /**
     * Discard card on top of stack
     *
     * @param direction  direction to discard the top view in
     * @param fromServer whether the top view of the card stack is discarded as well
     */
    private void discardCard(int direction, boolean fromServer) {
        // Only the button path passes true and animates the top card away; after a swipe the stack
        // has already removed it.
        if (fromServer) {
            mCardStack.discardTop(direction);
        }
        // Popping index 0 keeps the list's first entry in line with the card now on top.
        if (mivenixDataStore.getShuffledCards() != null)
            mivenixDataStore.getShuffledCards().pop(0);
    }

    private class MivenixDislikeUser extends AsyncTask<Void, Void, MivenixResult> {

        private boolean discard;
        private String id;

        /**
         * Runs on the main thread at creation, so dislikePressed is set before execute and any tap
         * during the request is ignored.
         */
        protected MivenixDislikeUser(boolean fromServer, String id) {
            discard = fromServer;
            this.id = id;
            mivenixDataStore.analyticsLogEvent("swipe", "type", "disliked");
            dislikePressed = true;
        }

        @Override
        protected MivenixResult doInBackground(Void... params) {
            MivenixResult error = null;
            try {
                // Network call on the background thread; a MivenixException is turned into the
                // returned result, and null means success.
                mivenixDataStore.doDislike(id);
            } catch (MivenixException e) {
                error = new MivenixResult(e);
            }
            return error;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (error == null) {
                compareMatch();
                discardCard(0, discard);
                // Order matters: the match check reads index 0 before discardCard pops it, and the
                // id is then recorded in the store's shuffle filter map.
                mivenixDataStore.getShuffleFilter().put(id, Boolean.TRUE);
            } else {
                // On failure an error dialog is shown. A card judged by button stays in the data list
                // and on the stack; a swiped one has already left the stack, so it leaves the data
                // list too (undo brings it back).
                if (!discard) {
                    discardCard(0, false);
                }
                DialogError.message(CardDeckActivity.this, getString(R.string.error), getString(R.string.errorDetail));
            }
            // Cleared on both outcomes, so a failed request does not block later judgments.
            dislikePressed = false;
        }
    }

    private class MivenixLikeUser extends AsyncTask<Void, Void, MivenixResult> {

        private boolean discard;
        private String id; // user id of the liked profile

        /**
         * As for a dislike, likePressed is set here on the main thread before the request starts.
         */
        protected MivenixLikeUser(boolean fromServer, String id) {
            discard = fromServer;
            this.id = id;
            mivenixDataStore.analyticsLogEvent("swipe", "type", "liked");
            likePressed = true;
        }

        @Override
        protected MivenixResult doInBackground(Void... params) {

            MivenixResult error = null;
            try {
                // The store is expected to keep the response that compareMatch later reads through
                // getLiked for this id.
                mivenixDataStore.doLike(id);
            } catch (MivenixException e) {
                error = new MivenixResult(e);
            }
            return error;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (error == null) {
                compareMatch();
                // Direction 1 is passed for a like and 0 for a dislike when the top card is
                // animated away.
                discardCard(1, discard);
                mivenixDataStore.getShuffleFilter().put(id, Boolean.TRUE);
            } else {
                // As for a dislike: a swiped card leaves the data list as it has left the stack.
                if (!discard) {
                    discardCard(0, false);
                }
                DialogError.message(CardDeckActivity.this, getString(R.string.error), getString(R.string.errorDetail));
            }
            likePressed = false;
        }
    }

    /**
     * Load profiles for Card deck task
     * Loads profiles shuffled in memory, see MivenixDataStore for local profiles storage
     */
    private class MivenixLoadCardDeckTask extends AsyncTask<Void, Void, MivenixResult> {

        /**
         * The same singleton as the activity's own mivenixDataStore field.
         */
        private final MivenixDataStore tds = MivenixDataStore.getInstance();

        protected MivenixLoadCardDeckTask() {
        }

        @Override
        protected MivenixResult doInBackground(Void... params) {
            MivenixResult error = null;
            try {
                // The old list is removed before fetching, so if doShuffle throws, the list may
                // stay missing and onPostExecute falls back to the search loop.
                tds.removeShuffledCards();
                tds.doShuffle();
                // The profile is fetched only when not yet loaded; a failure here is reported as
                // an error even though the shuffle itself already succeeded.
                Me me = tds.getMe();
                if (me == null) {
                    tds.doMe();
                }
            } catch (MivenixException e) {
                error = new MivenixResult(e);
            }

            return error;
        }

        @Override
        protected void onPostExecute(MivenixResult error) {
            if (error == null) {
                Shuffled shuffle = tds.getShuffledCards();
                if (shuffle != null) {
                    int s = shuffle.getShuffleCount();
                    if (s > 0) {
                        // loadCards clears the stack and, through startCardTask, stops the timer
                        // and builds the deck from the new list.
                        loadCards(); // adds new cards to deck
                    } else {
                        showWheeler();
                        startCardTask();
                    }
                } else {
                    startCardTask();
                }

            } else {
                // On error the search animation shows, but startCardTask still builds the deck if
                // a non-empty list was stored before the failure.
                showWheeler();
                startCardTask();
            }
        }
    }

    /**
     * Start chat task when item clicked from notification bar
     */
    private class MivenixStartChatTask extends
            AsyncTask<String, Void, NotificationResult> {

        // store the app-wide instance of datastore in a local instance variable
        private MivenixDataStore tds = MivenixDataStore.getInstance();
        private Context context;

        public MivenixStartChatTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected NotificationResult doInBackground(String... params) {
            // The four strings are read by position, in the order forwardToIntent passes them.
            String matchId = params[0];
            String userId = params[1];
            String title = params[2];
            String content = params[3];

            User user = null;
            Match match = null;
            NotificationResult result = null;

            // get the user object for that userId
            user = tds.getUser(userId);
            try {
                // doMe returns the profile it loads, and a null result aborts the whole task.
                Me me = tds.getMe();
                if (me == null) {
                    me = tds.doMe();
                    if (me == null) {
                        throw new MivenixException("No info me");
                    }
                }
                if (user == null) {
                    tds.doUser(userId);
                    user = tds.getUser(userId);
                    if (user == null) {
                        throw new MivenixException("No such user " + userId);
                    }
                }

                // The match follows the same cache-then-fetch pattern and throws if it is still
                // missing after the fetch.
                match = tds.getMatch(matchId);
                if (match == null) {
                    tds.doGetMatch(matchId);
                    match = tds.getMatch(matchId);
                    if (match == null) {
                        throw new MivenixException("No such match" + matchId);
                    }
                }

                // current chat to notify on
                result = new NotificationResult(
                        user,
                        match,
                        title,
                        content,
                        "id",
                        user.getId(),
                        "matchId",
                        match.getId());
            } catch (MivenixException e) {
                // On any failure the result stays null and onPostExecute opens nothing.
                new MivenixResult(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(NotificationResult result) {
            if (result != null) {
                String key1 = result.getKey(0);
                String key2 = result.getKey(1);
                String value1 = result.getValue(0);
                String value2 = result.getValue(1);
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra(key1, value1);
                intent.putExtra(key2, value2);
                // This is the activity's startActivity; the stored context only builds the intent.
                startActivity(intent);
            }
        }
    }

    /**
     * Start video call when item clicked from notification bar
     */
    private class MivenixStartVideoTask extends
            AsyncTask<Void, Void, NotificationResult> {

        // store the app-wide instance of datastore in a local instance variable
        private MivenixDataStore tds = MivenixDataStore.getInstance();
        private Context context;
        private VideoMatch msg;

        protected MivenixStartVideoTask(Context ctx, VideoMatch vm) {
            context = ctx;
            msg = vm;
        }

        @Override
        protected NotificationResult doInBackground(Void... params) {

            User user = null;
            Match match = null;

            // see if user can be in memory datastore
            user = tds.getUser(msg.getSentBy());
            NotificationResult result = null;
            try {
                Me me = tds.getMe();
                if (me == null) {
                    me = tds.doMe();
                    if (me == null) {
                        // bail-out
                        throw new MivenixException("No info me");
                    }
                }
                if (user == null) {
                    tds.doUser(msg.getSentBy());
                    user = tds.getUser(msg.getSentBy());
                    if (user == null) {
                        throw new MivenixException("No such user " + msg.getSentBy());
                    }
                }
                // The room id of the video message is used as the match id.
                match = tds.getMatch(msg.getRoomId());
                if (match == null) {
                    tds.doGetMatch(msg.getRoomId());
                    match = tds.getMatch(msg.getRoomId());
                    if (match == null) {
                        throw new MivenixException("No such match " + msg.getRoomId());
                    }
                }

                // save user profile for notification
                Bitmap profilePicture = tds.getPicture(msg.getSentBy());
                // The sender's picture is downloaded only when it is not cached, shrunk with
                // createThumbnail at 250, and stored under the sender id.
                if (profilePicture == null) {
                    URL url = user.getProfilePictureURL(1);
                    profilePicture = URLHelper.loadPictureFromURL(context, url);
                    Bitmap storePic = ImageUtility.createThumbnail(profilePicture, 250);
                    // createThumbnail may hand back the same bitmap, so the original is recycled
                    // only when a separate thumbnail was made, which keeps the stored bitmap
                    // alive.
                    if (profilePicture != storePic)
                        profilePicture.recycle();
                    profilePicture = storePic;
                    tds.setPicture(msg.getSentBy(), profilePicture);
                }

                // title for notification popup
                String title = StringUtils.isEmpty(msg.getTitle()) ? context.getString(R.string.newVideoChat, user.getFirstName()) : msg.getTitle();

                // current chat to notify on
                result = new NotificationResult(
                        user,
                        msg,
                        title,
                        "",
                        "matchId",
                        msg.getRoomId(),
                        "id",
                        msg.getSentBy());
            } catch (MivenixException e) {
                // Failures are only logged; the result stays null and no call screen opens.
                Logger.print(e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(NotificationResult result) {
            if (result != null) {
                String key1 = result.getKey(0);
                String value1 = result.getValue(0);
                String key2 = result.getKey(1);
                String value2 = result.getValue(1);

                Intent intent = new Intent(context, VideoCallInOutActivity.class);
                intent.putExtra(key1, value1);
                intent.putExtra(key2, value2);
                // The message timestamp goes on under the same vidcallexpired key that
                // forwardToIntent reads.
                intent.putExtra("vidcallexpired", String.valueOf(msg.getTimestamp()));

                startActivity(intent);
            }
        }
    }
}
