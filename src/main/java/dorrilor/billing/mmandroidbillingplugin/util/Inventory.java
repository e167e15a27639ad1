/*
 * Stores details and purchases by product id. A second entry with the same id replaces the first
 * but keeps the first one's place in the LinkedHashMap order. The list getters return new lists,
 * so callers cannot change the maps through them.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Owned purchases and product details from one inventory query, in the store's order. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuMap.values()); }
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
