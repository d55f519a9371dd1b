/*
 * Checks the filters the model applies while parsing server JSON. TimeSlots keeps only slots that
 * are not deleted and that end strictly after they start. Products drops any product priced 0,
 * with an empty description, marked inactive or deleted, or with no slot that passes that filter.
 * A second test checks that two Cheers venues differ when only primaryImage differs.
 */
package nl.mivenix.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Every slot has capacityLeft 0, yet "ok" is kept, so a full slot still counts.
     */
    private static JSONObject slot(String id, String start, String end, boolean deleted) throws Exception {
        return new JSONObject().put("_id", id).put("capacity", 2).put("capacityLeft", 0).put("deleted", deleted)
                .put("dateStart", start).put("dateEnd", end).put("products", new JSONArray().put("p"));
    }

    /**
     * The helper sets no "active" or "deleted" key; a product without them counts as active and
     * not deleted, as "good" shows.
     */
    private static JSONObject product(String name, int price, String description, JSONArray slots) throws Exception {
        return new JSONObject().put("id", name).put("name", name).put("price", price).put("description", description)
                .put("images", new JSONArray()).put("timeslots", slots);
    }

    @Test
    public void onlyLiveTimeslotsThatEndAfterTheyStartAndOnlyPricedDescribedProductsWithSuchSlotsCount() throws Exception {
        // The four slots differ only in the deleted flag and their times. An end equal to the
        // start ("empty") or before it ("reversed") drops the slot just as deletion does.
        JSONArray slots = new JSONArray()
                .put(slot("ok", "2030-05-01T20:00:00", "2030-05-01T22:00:00", false))
                .put(slot("deleted", "2030-05-01T20:00:00", "2030-05-01T22:00:00", true))
                .put(slot("empty", "2030-05-01T20:00:00", "2030-05-01T20:00:00", false))
                .put(slot("reversed", "2030-05-01T22:00:00", "2030-05-01T20:00:00", false));
        TimeSlots valid = new TimeSlots(slots);
        assertEquals(1, valid.get().size());
        assertEquals("ok", valid.get().get(0).getId());

        // deadSlots holds only the deleted and the zero-length slot, so "unbookable" has slots,
        // but none of them is valid.
        JSONArray deadSlots = new JSONArray().put(slots.get(1)).put(slots.get(2));
        Products products = new Products(new JSONArray()
                .put(product("good", 1250, "Two beers", slots))
                .put(product("free", 0, "Nothing", slots))
                .put(product("undescribed", 850, "", slots))
                .put(product("inactive", 850, "Gone", slots).put("active", false))
                .put(product("deleted", 850, "Gone", slots).put("deleted", true))
                .put(product("unbookable", 850, "No slot", deadSlots))
                .put(product("unscheduled", 850, "No slots", new JSONArray())));
        assertEquals(1, products.get().size());
        assertEquals("good", products.get().get(0).getId());
    }

    /** Venues that differ only in their primary image differ, as their hashes do. */
    @Test
    public void venuesWithAnotherPrimaryImageDiffer() throws Exception {
        String venue = "{id:v,name:Anker,location:Amsterdam,images:[h1],primaryImage:";
        // The JSON uses org.json's lenient syntax with unquoted keys and values; the two strings
        // differ only in p1 versus p2.
        assertNotEquals(new Cheers(new JSONObject(venue + "p1}")), new Cheers(new JSONObject(venue + "p2}")));
    }
}
