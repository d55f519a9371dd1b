/*
 * Parses a purchasable product from JSON and decides whether it can be offered. The price is held
 * as an integer number of hundredths and formatted for display on request. Optional fields fall
 * back to defaults: rating 0, active true, deleted false, no timeslots. "price" and "images" are
 * required, and any JSONException during parsing becomes a MivenixException.
 */
package nl.mivenix.model;

import java.util.ArrayList;
import java.util.List;

import nl.mivenix.api.MivenixException;
import nl.mivenix.util.JSONUtil;
import nl.mivenix.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {

    /**
     * Defaults to true so products without an "active" field count as active.
     */
    private boolean active = true;

    private String id;
    private String name;
    private int price;
    private String description;
    private Integer rating;
    private boolean deleted;
    private TimeSlots timeslots;
    private List<String> images;

    public Product(JSONObject obj) throws MivenixException {
        try {
            this.id = JSONUtil.getString("id", obj);
            this.name = JSONUtil.getString("name", obj);
            this.price = obj.getInt("price");
            this.description = JSONUtil.getString("description", obj);

            if(obj.has("rating")){
                this.rating = obj.getInt("rating");
            } else {
                this.rating = 0;
            }

            if(obj.has("active")){
                this.active = obj.getBoolean("active");
            }

            if(obj.has("deleted")){
                this.deleted = obj.getBoolean("deleted");
            }

            if(obj.has("timeslots")){
                this.timeslots = new TimeSlots(obj.getJSONArray("timeslots"));
            }

            JSONArray ja = obj.getJSONArray("images");
            this.images = new ArrayList<String>();
            for (int i = 0; i < ja.length(); i++) {
                images.add(ja.getString(i));
            }
        } catch (JSONException e) {
            throw new MivenixException(e);
        }
    }

    /**
     * A product qualifies only if it is active, not deleted, priced above zero, has a non-empty
     * name and description and at least one time slot; a missing "timeslots" key alone makes it
     * invalid.
     */
    public boolean isValid() {
        return active
                && !deleted
                && price > 0
                && !StringUtils.isEmpty(name)
                && !StringUtils.isEmpty(description)
                && null != timeslots
                && !timeslots.get().isEmpty();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        // Divides hundredths by 100 with two decimals, e.g. 1250 gives "€ 12.50"; String.format
        // uses the default locale, so the decimal separator can be a comma.
        return StringUtils.merge("€ ", String.format("%.2f", ((float)price/100)));
    }

    public int getPrice100() {
        return this.price;
    }

    public TimeSlots getTimeslots() {
        return timeslots;
    }

    public List<String> getImages() {
        return images;
    }

    public int getRating() {
        return rating;
    }

}
