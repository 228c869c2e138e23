/*
 * Filled by BillingHelper while it pages through owned items; purchases keep the order they were
 * added in, and nothing removes duplicates.
 */
package evbetra.app.speakerlouder90.billing2;

import java.util.ArrayList;
import java.util.List;

/** The owned items found by one inventory query (only purchases whose signature verified). */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<>();

    /** A copy, so callers cannot change the inventory. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }

    public void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }
}
