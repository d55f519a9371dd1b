package nl.mivenix.model;

import java.util.ArrayList;
import java.util.List;

import nl.mivenix.api.MivenixException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List of products parsed from a JSON array, keeping only those that pass Product.isValid.
 */
public class Products {

    private List<Product> productList;

    public Products(JSONArray src) throws MivenixException {
        this.productList = new ArrayList<Product>();

        // Entries that are not JSON objects are skipped silently. A product whose fields fail to
        // parse still aborts with a MivenixException.
        for (int i = 0; i < src.length(); i++) {
            try {
                Product product = new Product(src.getJSONObject(i));
                if (product.isValid()) {
                    this.productList.add(product);
                }
            } catch (JSONException e) {}
        }
    }

    public List<Product> get() {
        return productList;
    }

}
