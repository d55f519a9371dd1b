/*
 * Exercises the card deck screen against the stub API server through the MivenixDataStore
 * singleton the app itself reads. Each test logs a user in and opens the deck with open, often
 * after lookForMenAndJudgeAll has emptied that user's shuffle so that only chosen newcomers
 * appear. It then acts with drag, tap or the buttons and waits with Screens.waitFor until the
 * store and the card stack agree. whileTheServerFails and Screens.holdTasks change what the server
 * answers and when. judgedBy and shuffleOf read the server's side through separate API clients.
 */
package nl.mivenix.activities;

import android.Manifest;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.wenchao.cardstack.CardStack;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Me;
import nl.mivenix.model.Shuffle;
import nl.mivenix.model.Shuffled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardDeckActivityTest extends ScreenTest {

    /**
     * The same singleton the screen reads, so tests see the shuffle and the likes exactly as the
     * deck does; open resets it for each test.
     */
    static final MivenixDataStore store = MivenixDataStore.getInstance();

    /** Logs in user as the app does and opens the deck, after the welcome dialog unless firstRun. */
    static ActivityController<CardDeckActivity> open(String user, boolean firstRun) throws Exception {
        // Wiping the store and clearing the shuffle filter first keeps an earlier test's cards and
        // judgements out of this login.
        store.wipe();
        store.getShuffleFilter().clear();
        // The token carries "fb-" + user; judgedBy, openWithNewcomers and lookForMenAndJudgeAll
        // use the same form to act as that user.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + user));
        store.doLogin();
        // commit writes first_time before the activity exists, so the deck reads the chosen value
        // when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putBoolean("first_time", firstRun).commit();
        // The deck ignores taps within a second of the last one; a device's clock is far past that.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Returns the controller rather than the activity so a test can pause and resume the deck
        // later; setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(CardDeckActivity.class).setup();
    }

    static CardStack stack(CardDeckActivity screen) {
        return (CardStack) screen.findViewById(R.id.container);
    }

    static String topTitle(CardDeckActivity screen) {
        View top = stack(screen).getTopView();
        // Null when the stack has no top card, for instance once the deck has emptied.
        return top == null ? null : ((TextView) top.findViewById(R.id.cardTitle)).getText().toString();
    }

    static Shuffle top() {
        // Assumes the store holds a loaded, non-empty shuffle; its first entry is the card the
        // stack should show on top.
        return store.getShuffledCards().get(0);
    }

    static String title(Shuffle card) {
        // Has the same form as a card's title view, e.g. "Decknewcomer, 25" in
        // anEmptyDeckSearchesAndPollsAgain.
        return card.getFirstName() + ", " + card.getAgeString();
    }

    /** Waits until the deck shows the cards of the loaded shuffle. */
    static void waitForCards(CardDeckActivity screen) {
        // All three must hold at once: the shuffle is loaded and non-empty, the stack shows its
        // first card on top, and the like button is enabled. Only then is the deck ready for the
        // next action.
        Screens.waitFor("the cards", () -> store.getShuffledCards() != null && store.getShuffledCards().getShuffleCount() > 0
                && title(top()).equals(topTitle(screen)) && screen.findViewById(R.id.cardLikeButton).isEnabled());
    }

    /** A drag of the top card by dx, dy, released there; a tap when both are 0. */
    static void drag(CardDeckActivity screen, float dx, float dy) {
        CardStack stack = stack(screen);
        // All three events share t as their down time; the move and the release come 10 and 20 ms
        // later. With dx 400 and dy 40, the finger goes from (500, 500) to (900, 540) and lifts
        // there.
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 500, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500 + dx, 500 + dy, 0));
    }

    /** Taps a button once the one-second guard between taps has passed. */
    static void tap(CardDeckActivity screen, int button) {
        // 1100 ms of looper time puts the clock more than one second past the previous tap.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        screen.findViewById(button).performClick();
    }

    /** Runs what while the API server answers every request of the app's REST API with 503. */
    static void whileTheServerFails(Runnable what) {
        // The same bytes fill the response buffer and give the Content-Length header its value.
        byte[] body = "{\"statusCode\":503,\"message\":\"down\"}".getBytes(StandardCharsets.UTF_8);
        // Every request to the API host now gets this handler; the finally block removes the entry
        // even when what throws, so it never outlives the call.
        ApiServer.HOSTS.put(Mivenix.MIVENIX_HOST, request -> {
            FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE, Unpooled.copiedBuffer(body));
            r.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            return r;
        });
        try {
            what.run();
        } finally {
            ApiServer.HOSTS.remove(Mivenix.MIVENIX_HOST);
        }
    }

    static List<String> judgedBy(String user) throws Exception {
        // A fresh client authenticated as the same "fb-" user, so the list comes from the server
        // rather than from the shared store; tests compare it with card ids.
        MivenixAPI api = new MivenixAPI();
        api.authFacebook("fb-" + user);
        return api.me().getShuffled();
    }

    @Test
    public void loadsTheShuffleAsCardsWithPhotoAndNameAge() throws Exception {
        CardDeckActivity screen = open("deckload", false).get();
        waitForCards(screen);

        // There is one adapter item per card of the loaded shuffle, and the searching box stays
        // hidden while there are cards.
        assertEquals(store.getShuffledCards().getShuffleCount(), stack(screen).getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.searchingProfilesBox).getVisibility());
        // Picasso hands finished pictures over in batches posted with a delay: let the clock run.
        Screens.waitFor("the card's photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            return ((ImageView) stack(screen).getTopView().findViewById(R.id.cardImage)).getDrawable() != null;
        });
    }

    /** After an undo, judging the last card still empties the deck into the search for newcomers. */
    @Test
    public void buttonsLikeAndDislikeAndBackUndoesUpToTheLastCard() throws Exception {
        CardDeckActivity screen = openWithNewcomers("deckbuttons", "deckundo1", "deckundo2", "deckundo3");
        // openWithNewcomers has already checked that the three newcomers make up the whole
        // shuffle, so the count goes 3, 2, 1 as cards are judged.
        int n = 3;

        Shuffle first = top();
        tap(screen, R.id.cardLikeButton);
        Screens.waitFor("the like", () -> store.getShuffledCards().getShuffleCount() == n - 1);
        assertNotNull(store.getLiked(first.getId()));
        assertEquals(title(top()), topTitle(screen));

        Shuffle second = top();
        tap(screen, R.id.cardDislikeButton);
        Screens.waitFor("the dislike", () -> store.getShuffledCards().getShuffleCount() == n - 2);
        // A dislike leaves no like record, yet judgedBy shows that the server has recorded both
        // cards as judged.
        assertNull(store.getLiked(second.getId()));
        assertTrue(judgedBy("deckbuttons").containsAll(List.of(first.getId(), second.getId())));

        // The undo takes effect with no wait: the second card is on top again in both the store
        // and the stack, and the count is back at 2, as the next dislike's drop to 1 shows.
        tap(screen, R.id.cardBackButton);
        assertEquals(second, top());
        assertEquals(title(second), topTitle(screen));

        tap(screen, R.id.cardDislikeButton);
        Screens.waitFor("the dislike", () -> store.getShuffledCards().getShuffleCount() == 1);
        // Liking the last card empties the deck: the search box shows and the swipe buttons are
        // hidden.
        tap(screen, R.id.cardLikeButton);
        Screens.waitFor("the search", () -> screen.findViewById(R.id.searchingProfilesBox).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.swipebuttons).getVisibility());
        // A user who registers after the deck has emptied can only reach it through the deck's
        // polling; the wait ends when that user's title turns up on top.
        new MivenixAPI().authFacebook("fb-deckundo4");
        Screens.waitFor("the newcomer", () -> "Deckundo4, 25".equals(topTitle(screen)));
    }

    /**
     * Swipes right like and left dislike; after an undo, swiping the last card away empties the deck
     * into the search, even when the card has flown out before the server answers.
     */
    @Test
    public void swipesRightLikeAndLeftDislike() throws Exception {
        CardDeckActivity screen = openWithNewcomers("deckswipe", "deckswipe1", "deckswipe2", "deckswipe3");
        Shuffle first = top();
        // 400 px to the right is past the 300 px a swipe needs and counts as a like; the -400 drag
        // below counts as a dislike.
        drag(screen, 400, 40);
        Screens.waitFor("the like", () -> store.getShuffledCards().getShuffleCount() == 2);
        assertNotNull(store.getLiked(first.getId()));

        Shuffle second = top();
        assertEquals(title(second), topTitle(screen));
        drag(screen, -400, 40);
        Screens.waitFor("the dislike", () -> store.getShuffledCards().getShuffleCount() == 1);
        assertNull(store.getLiked(second.getId()));
        // The undo restores the disliked card, so the count goes from 1 back to 2.
        tap(screen, R.id.cardBackButton);
        assertEquals(2, store.getShuffledCards().getShuffleCount());

        drag(screen, 400, 40);
        Screens.waitFor("the like", () -> store.getShuffledCards().getShuffleCount() == 1);
        // The app's tasks run one at a time, so a held task keeps the server's answer to the last
        // swipe back until its card has flown out and the stack has reported the discard.
        CountDownLatch server = Screens.holdTasks();
        drag(screen, -400, 40);
        // While the answer is held, the looper runs the fly-out alone: the stack stands at index 2
        // and the store still counts the one card this swipe judged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stack(screen).getCurrIndex());
        assertEquals(1, store.getShuffledCards().getShuffleCount());
        // Releasing the latch lets the held task end and the server's answer through; the deck
        // must still empty into the search.
        server.countDown();
        Screens.waitFor("the search", () -> screen.findViewById(R.id.searchingProfilesBox).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.swipebuttons).getVisibility());
    }

    /** A swipe the server refuses takes the card out of the data as well as off the stack. */
    @Test
    public void aRefusedSwipeKeepsTheDataInStepWithTheStack() throws Exception {
        CardDeckActivity screen = openWithNewcomers("deckrefused", "deckrefused1", "deckrefused2", "deckrefused3");
        // Kept so that nextDialog waits for a dialog shown after this one, not for one left over
        // from setup.
        Dialog before = ShadowDialog.getLatestDialog();
        whileTheServerFails(() -> {
            drag(screen, 400, 40);
            // The new dialog shows that the refusal arrived; the failing handler is removed only
            // after that.
            Screens.nextDialog(before);
        });
        // Once the fly-out has settled, the stack's top must equal the store's first card, which
        // means the refused card has left both.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(title(top()), topTitle(screen));
    }

    /** swipeEnd: a drag of 300 px or less, or one while a like is pending, leaves the card. */
    @Test
    public void shortSwipesAndSwipesDuringARequestDecideNothing() throws Exception {
        CardDeckActivity screen = open("deckshort", false).get();
        waitForCards(screen);
        int n = store.getShuffledCards().getShuffleCount();
        Shuffle first = top();

        // 250 px across stays within the 300 px limit. A second of looper time lets the card
        // settle, leaving index 0 and the same first card in the store.
        drag(screen, 250, 100);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(0, stack(screen).getCurrIndex());
        assertEquals(first, top());

        // A plain performClick is enough here: this is the deck's first tap, and open already ran
        // the clock 2 s forward.
        screen.findViewById(R.id.cardLikeButton).performClick();
        // The left drag arrives while the like is still pending, so it must decide nothing.
        drag(screen, -400, 0);
        Screens.waitFor("the like", () -> store.getShuffledCards().getShuffleCount() == n - 1);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // A second later the count is still n - 1 and the index is 1, so only the like took place.
        assertEquals(n - 1, store.getShuffledCards().getShuffleCount());
        assertEquals(1, stack(screen).getCurrIndex());
        // top() is now the card the left drag would have disliked, and the server holds no
        // judgement for it.
        assertFalse(judgedBy("deckshort").contains(top().getId()));
    }

    /** Makes user look for men and judge every one there is, so a man shows in its shuffle only when new. */
    private static MivenixAPI lookForMenAndJudgeAll(String user) throws Exception {
        // The app's filter of cards judged in the deck would hide them from this user's shuffle.
        store.getShuffleFilter().clear();
        MivenixAPI api = new MivenixAPI();
        api.authFacebook("fb-" + user);
        Me me = api.me();
        // The interest is saved with api.me(me) before any shuffle, so the shuffles below already
        // use it.
        me.setGenderInterestedIn("m");
        api.me(me);
        // The loop stops at the first empty shuffle, so every card the server offered up to then
        // has been disliked.
        for (Shuffled s = api.shuffle(); s.getShuffleCount() > 0; s = api.shuffle()) {
            for (Shuffle u : s.getShuffled()) {
                api.dislike(u.getId());
            }
        }
        // The client is returned still authenticated as user, so a test can go on acting as that
        // user, as the watcher does.
        return api;
    }

    /** Opens user's deck with just these newcomers in it. */
    private static CardDeckActivity openWithNewcomers(String user, String... newcomers) throws Exception {
        lookForMenAndJudgeAll(user);
        // Each newcomer authenticates only after the judging, so they are the only new cards in
        // user's shuffle; three names give the three cards the assertion below expects.
        for (String newcomer : newcomers) {
            new MivenixAPI().authFacebook("fb-" + newcomer);
        }
        CardDeckActivity screen = open(user, false).get();
        waitForCards(screen);
        assertEquals(newcomers.length, store.getShuffledCards().getShuffleCount());
        return screen;
    }

    @Test
    public void anEmptyDeckSearchesAndPollsAgain() throws Exception {
        lookForMenAndJudgeAll("deckempty");
        CardDeckActivity screen = open("deckempty", false).get();
        // The non-null shuffle shows that the empty answer has actually been stored, not just that
        // the box is visible.
        Screens.waitFor("the search", () -> screen.findViewById(R.id.searchingProfilesBox).getVisibility() == View.VISIBLE
                && store.getShuffledCards() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.swipebuttons).getVisibility());
        assertEquals(screen.getString(R.string.searchingProfiles),
                ((TextView) screen.findViewById(R.id.searchingProfilesCaption)).getText().toString());

        // The deck must pick up this new user by polling again, then hide the search and show the
        // swipe buttons.
        new MivenixAPI().authFacebook("fb-decknewcomer");
        Screens.waitFor("the newcomer", () -> "Decknewcomer, 25".equals(topTitle(screen)));
        assertEquals(View.GONE, screen.findViewById(R.id.searchingProfilesBox).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.swipebuttons).getVisibility());
    }

    @Test
    public void theWelcomeDialogOnFirstRunAsksForLocationOrOpensThePromo() throws Exception {
        ActivityController<CardDeckActivity> deck = open("deckwelcome", true);
        CardDeckActivity screen = deck.get();
        Dialog welcome = welcome();

        welcome.findViewById(R.id.WelcomeOKButton).performClick();
        // Checking against the default true means the deck must really have written first_time as
        // false; a missing write would fail the assertion.
        assertFalse(welcome.isShowing());
        TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(question.getText().toString().contains(screen.getString(R.string.gpslocation)));
        assertFalse(screen.getSharedPreferences("preferences", 0).getBoolean("first_time", true));

        // On the next first run, with the camera permitted, Promo opens the promo recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // first_time is set true again, and a pause followed by a resume shows the welcome once
        // more, this time for the promo button.
        screen.getSharedPreferences("preferences", 0).edit().putBoolean("first_time", true).commit();
        deck.pause().resume();
        welcome().findViewById(R.id.WelcomePromoButton).performClick();
        assertEquals(PromoRecordActivity.class.getName(), Screens.nextActivity(screen).getComponent().getClassName());
    }

    /**
     * Searches every shown dialog for one that is still showing and has the welcome's OK button,
     * without relying on it being the latest dialog; fails the test when none is found.
     */
    private static Dialog welcome() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.WelcomeOKButton) != null) {
                return d;
            }
        }
        throw new AssertionError("no welcome dialog");
    }

    @Test
    public void theBottomBarOpensProfileMatchesAndCheers() throws Exception {
        CardDeckActivity screen = open("deckbar", false).get();
        int[] buttons = {R.id.myprofile, R.id.button_matches, R.id.button_datedeal};
        Class<?>[] screens = {ProfileActivity.class, MatchesActivity.class, CheersActivity.class};
        // Buttons and screens pair by index. Each nextActivity call takes the intent the latest
        // click fired, so clicks and checks stay in the same order.
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), Screens.nextActivity(screen).getComponent().getClassName());
        }
    }

    /** The deck's user shows in a watcher's shuffle only while within the watcher's 100 km. */
    @Test
    public void resumeWithLocationPermittedPushesTheLastFixAndLaterUpdates() throws Exception {
        // The watcher looks for men and has judged every current one, so the deck's user can only
        // appear in its shuffle as a newcomer.
        MivenixAPI watcher = lookForMenAndJudgeAll("deckwatcher");
        watcher.doPutLocation(4.88, 52.37);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The fix exists before the deck opens, so the deck has to push it as the last known
        // location when it resumes.
        shadowOf(lm).simulateLocation(fix(0.0, 0.0));

        ActivityController<CardDeckActivity> deck = open("decklocated", false);
        // The watcher's shuffle stands for the server's side: 0 with the first fix in place, then
        // 1 once the later fix puts the deck's user within range.
        Screens.waitFor("the last fix pushed", () -> shuffleOf(watcher) == 0);

        shadowOf(lm).simulateLocation(fix(52.36, 4.90));
        Screens.waitFor("the update pushed", () -> shuffleOf(watcher) == 1);

        // The paused deck stops listening; resumed, it listens again, once.
        deck.pause();
        // Paused, the deck has no GPS listener; resumed, it has exactly one, so resuming never
        // adds a second listener.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        deck.resume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    private static Location fix(double lat, double lng) {
        // Uses the GPS provider, the same provider whose listeners the test counts.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private static int shuffleOf(MivenixAPI api) {
        // Wraps the API's checked exceptions in AssertionError so the call fits inside a
        // BooleanSupplier; each call asks the server afresh.
        try {
            return api.shuffle().getShuffleCount();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
