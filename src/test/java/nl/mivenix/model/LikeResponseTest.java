package nl.mivenix.model;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LikeResponseTest {

    /** A like answer carries a match as an object, a plain match id or matchId; without one it is none. */
    @Test
    public void theLikeAnswersMatch() throws Exception {
        String like = "like:{userId:u,liked:true}";
        assertEquals("m1", new LikeResponse(new JSONObject("{" + like + ",match:{id:m1}}")).getId());
        assertEquals("m2", new LikeResponse(new JSONObject("{" + like + ",match:m2}")).getId());
        assertEquals("m3", new LikeResponse(new JSONObject("{" + like + ",matchId:m3}")).getId());
        assertTrue(new LikeResponse(new JSONObject("{" + like + ",matchId:m3}")).isMatch());
        assertFalse(new LikeResponse(new JSONObject("{" + like + "}")).isMatch());
    }
}
