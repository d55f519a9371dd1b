/*
 * Checks that Shuffled leaves out cards whose id is in the data store's shuffle filter and keeps
 * the rest in the order the server sent them.
 */
package nl.mivenix.model;

import nl.mivenix.api.MivenixDataStore;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShuffledTest {

    /** The filter holds the ids judged on this device, which the shuffle leaves out. */
    @Test
    public void theFilterLeavesOutJudgedIds() throws Exception {
        // The filter is shared singleton state and is read while Shuffled is built, so the id is
        // added just before and removed right after, leaving other tests unaffected.
        MivenixDataStore.getInstance().getShuffleFilter().put("judged", Boolean.TRUE);
        Shuffled shuffled = new Shuffled(new JSONArray("[{id:first,firstName:A,age:30,images:[a1]},"
                + "{id:judged,firstName:B,age:31,images:[b1]},{id:last,firstName:C,age:32,images:[c1]}]"));
        MivenixDataStore.getInstance().getShuffleFilter().remove("judged");

        // getInitialSize counts only the kept cards, 2 of the 3 sent.
        assertEquals(2, shuffled.getInitialSize());
        assertEquals("first", shuffled.get(0).getId());
        assertEquals("last", shuffled.get(1).getId());
    }
}
