package evbetra.app.speakerlouder90.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as the store reported it. The raw JSON and signature are kept for verification. */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;

    /** A malformed JSON string throws JSONException. */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
