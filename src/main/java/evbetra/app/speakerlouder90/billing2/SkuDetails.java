/*
 * Parses one store product JSON string, keeping the raw text for toString and the "productId"
 * value for getProductId.
 */
package evbetra.app.speakerlouder90.billing2;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;

    public String getProductId() {
        return productId;
    }

    private final String productId;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        // A malformed string makes the constructor throw JSONException.
        JSONObject jsonObject = new JSONObject(this.json);
        // optString gives an empty string rather than throwing when "productId" is absent.
        this.productId = jsonObject.optString("productId");
        jsonObject.optString("type");
        jsonObject.optString("price");
        jsonObject.optLong("price_amount_micros");
        jsonObject.optString("price_currency_code");
        jsonObject.optString("title");
        jsonObject.optString("description");
    }

    @Override
    public String toString() {
        // Prints the JSON exactly as it was passed in.
        return "SkuDetails:" + this.json;
    }
}
