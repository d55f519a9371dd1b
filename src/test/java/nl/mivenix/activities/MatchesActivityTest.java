/*
 * Robolectric tests of the matches screen, with its grid of matches and its inbox of recent
 * messages, plus plain checks of the Matches and RecentMessage models. Helpers sign a user in
 * through the singleton data store and create partners who like me and write a message; the screen
 * is built afterwards and polled until its adapters fill. Further tests cover paging the inbox by
 * scrolling, keeping shown messages when a page fails, binding recycled grid cells, and keeping
 * one socket listener per event across pause and resume.
 */
package nl.mivenix.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.Socket;

import nl.mivenix.R;
import nl.mivenix.ScreenTest;
import nl.mivenix.Screens;
import nl.mivenix.api.MivenixAPI;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.api.MivenixException;
import nl.mivenix.model.Match;
import nl.mivenix.model.Matches;
import nl.mivenix.model.RecentMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchesActivityTest extends ScreenTest {

    /**
     * Refreshes the match from the server and tells whether its status reads online; a failed
     * refresh counts as offline, so it can be polled safely while the partner's socket connects.
     */
    static boolean online(String matchId) {
        try {
            MivenixDataStore.getInstance().doGetMatch(matchId);
        } catch (MivenixException e) {
            return false;
        }
        return "online".equals(MivenixDataStore.getInstance().getMatch(matchId).getStatus());
    }

    /** A partner that matches the signed-in user and writes one message. */
    static String partner(String name, String text) throws Exception {
        MivenixAPI api = new MivenixAPI();
        String id = api.authFacebook("fb-" + name).getString("userId");
        MivenixDataStore store = MivenixDataStore.getInstance();
        // Both sides like each other to form the match; the partner then writes one message to me.
        api.like(store.getMe().getId());
        store.doLike(id);
        api.doSendMessage(store.getMe().getId(), text);
        // Returns the partner's user id, not a match id.
        return id;
    }

    static void signIn(String name) throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-" + name));
        // The store gets the application as context before logging in as fb-<name>.
        MivenixDataStore.getInstance().setContext(RuntimeEnvironment.getApplication());
        MivenixDataStore.getInstance().doLogin();
    }

    @Test
    public void matchesScreenShowsMatchesAndRecentMessagesAndOpensTheChat() throws Exception {
        // A user with no matches sees the no-results box in both the matches part and the messages
        // part.
        signIn("mat-empty");
        MatchesActivity empty = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        Screens.waitFor("the empty boxes", () -> empty.findViewById(R.id.matchesFragment).findViewById(R.id.noResultsBox).getVisibility() == View.VISIBLE
                && empty.findViewById(R.id.messagesFragment).findViewById(R.id.noResultsBox).getVisibility() == View.VISIBLE);

        ChatActivityTest.Partner p = new ChatActivityTest.Partner("mat-job", "mat-job-p");
        p.api.doSendMessage(MivenixDataStore.getInstance().getMe().getId(), "Zin in koffie?");
        Socket socket = p.socket();
        // Waits until the server reports the partner online, so the screen built next loads the
        // match in that state.
        Screens.waitFor("the partner online", () -> online(p.matchId));

        MatchesActivity screen = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.matchesview);
        ListView inbox = (ListView) screen.findViewById(R.id.inbox);
        Screens.waitFor("the grid and the inbox", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && inbox.getAdapter() != null && inbox.getVisibility() == View.VISIBLE);
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        // Child 1 of the cell is the name view; the expected name is the account name with its
        // first letter capitalised.
        TextView name = (TextView) cell.getChildAt(1);
        Screens.waitFor("the name", () -> "Mat-job-p".equals(name.getText().toString()));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.badge).getVisibility());
        assertEquals(5, ((CircleImageView) cell.findViewById(R.id.badge_content)).getBorderWidth());
        View row = inbox.getAdapter().getView(0, null, inbox);
        // startsWith leaves room for a shortened or extended text in the row.
        assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().startsWith("Zin in koffie"));

        // Clicking the first cell opens the chat with the same id and matchId extras that
        // ChatActivityTest.open passes.
        shadowOf(grid).performItemClick(0);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(p.matchId, chat.getStringExtra("matchId"));
        assertEquals(p.id, chat.getStringExtra("id"));
        // Closes the partner's socket so it does not outlive the test.
        socket.close();
    }

    @Test
    public void recycledCellsShowTheirOwnMatch() throws Exception {
        signIn("mat-cells");
        partner("mat-cells-a", "a");
        partner("mat-cells-b", "b");
        MatchesActivity screen = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.matchesview);
        Screens.waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Two cells built without a view to reuse, one per match.
        ViewGroup first = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        ViewGroup second = (ViewGroup) grid.getAdapter().getView(1, null, grid);
        Screens.waitFor("both names", () -> ((TextView) second.getChildAt(1)).getText().length() > 0
                && ((TextView) first.getChildAt(1)).getText().length() > 0);
        String secondName = ((TextView) second.getChildAt(1)).getText().toString();

        // Mutes the second match's user under the same preference key that the chat menu writes.
        String muted = ((Match) grid.getAdapter().getItem(1)).getUserId();
        screen.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean(muted, true).commit();
        // Binds the first cell's view to position 1, as a recycling grid would; it must then show
        // the second match's name and its muted badge, with nothing left from position 0.
        grid.getAdapter().getView(1, first, grid);
        Screens.waitFor("the recycled cell's name", () -> secondName.equals(((TextView) first.getChildAt(1)).getText().toString()));
        View badge = first.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Reads the ImageView's private resource id to check the snowflake drawable was set.
        assertEquals(R.drawable.snowflake, (int) ReflectionHelpers.getField(badge, "mResource"));
    }

    /** A lookup passes over a match without a partner; messages of one moment compare equal, newer ones first. */
    @Test
    public void lookupsPassOverMatchesWithoutPartnerAndMessagesOrderNewestFirst() throws Exception {
        // A match whose users array is empty gives null when looked up by user id, rather than
        // failing.
        assertNull(new Matches(new JSONArray("[{id:m,users:[]}]")).findByUserId("u"));
        // The string stops inside the seconds of createdAt, so appending 0 or 1 gives two times
        // one second apart.
        String msg = "{sentByInfo:{},sentBy:a,sentTo:b,matchId:m,createdAt:'2030-05-01T20:00:0";
        RecentMessage older = new RecentMessage(new JSONObject(msg + "0'}")), newer = new RecentMessage(new JSONObject(msg + "1'}"));
        // Equal times compare as 0, both for two objects and for one object against itself.
        assertEquals(0, older.compareTo(new RecentMessage(new JSONObject(msg + "0'}"))));
        assertEquals(0, older.compareTo(older));
        // The newer message sorts first: negative against the older, positive the other way round.
        assertTrue(newer.compareTo(older) < 0 && older.compareTo(newer) > 0);
    }

    @Test
    public void scrollingToTheEndLoadsRecentMessagesFromTheShownCount() throws Exception {
        signIn("mat-paging");
        // 22 partners with one message each, so the inbox needs a page of 20 and a page of 2.
        for (int i = 0; i < 22; i++) {
            partner("mat-paging-" + i, "bericht " + i);
        }
        MatchesActivity screen = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        ListView inbox = (ListView) screen.findViewById(R.id.inbox);
        Screens.waitFor("the first page", () -> inbox.getAdapter() != null && inbox.getCount() == 20);

        inbox.setSelection(19);
        Screens.waitFor("the list laid out at its end", () -> inbox.getLastVisiblePosition() == 19);
        // The private scroll listener is called directly with an idle state while the list's last
        // row, 19, is visible.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(inbox, "mOnScrollListener");
        scroll.onScrollStateChanged(inbox, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The next page starts at the shown count of 20 and brings the last 2, for 22 rows.
        Screens.waitFor("the second page", () -> inbox.getCount() == 22);
        // The store's messages then hold only that page's 2, not all 22.
        assertEquals(2, MivenixDataStore.getInstance().getMessages().get().size());
    }

    @Test
    public void aFailedNextPageKeepsTheShownMessages() throws Exception {
        signIn("mat-pagefail");
        partner("mat-pagefail-a", "a");
        partner("mat-pagefail-b", "b");
        MatchesActivity screen = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        ListView inbox = (ListView) screen.findViewById(R.id.inbox);
        // Last visible position 1 means both rows are laid out.
        Screens.waitFor("both messages", () -> inbox.getVisibility() == View.VISIBLE && inbox.getLastVisiblePosition() == 1);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(inbox, "mOnScrollListener");
        // The next-page request runs while the server fails; awaitTasks lets it finish inside that
        // window.
        CardDeckActivityTest.whileTheServerFails(() -> {
            scroll.onScrollStateChanged(inbox, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Screens.awaitTasks();
        });
        // After the failure, the inbox stays visible and the searching box is gone, so the shown
        // rows are kept.
        assertEquals(View.VISIBLE, inbox.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.messagesFragment).findViewById(R.id.searchingMessagesBox).getVisibility());
    }

    @Test
    public void pausingAndResumingDoesNotPileUpSocketListeners() throws Exception {
        signIn("mat-listeners");
        ActivityController<MatchesActivity> screen = Robolectric.buildActivity(MatchesActivity.class).setup();
        // Three pause and resume rounds; each resume is a chance to register the listeners again.
        for (int i = 0; i < 3; i++) {
            screen.pause().resume();
        }
        MivenixDataStore store = MivenixDataStore.getInstance();
        // Still a single match_online listener after three resumes.
        assertEquals(1, store.getSocket().get().listeners("match_online").size());
        // A registered callback is set by setAllListeners; with pauseSocket in between, the second
        // call must still leave one match_typing listener.
        store.registerCallback("match_typing", args -> { });
        store.setAllListeners();
        store.pauseSocket();
        store.setAllListeners();
        assertEquals(1, store.getSocket().get().listeners("match_typing").size());
    }
}
