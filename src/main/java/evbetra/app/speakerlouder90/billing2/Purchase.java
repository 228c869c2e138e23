/*
 * Holds a store purchase as received: the item type the caller passed, the raw JSON, and the
 * productId read from it once in the constructor. A missing productId does not throw; only
 * malformed JSON does.
 */
package evbetra.app.speakerlouder90.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the store reported it. */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String sku;

    /** A malformed JSON string throws JSONException. */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
