/*
 * Parses the product JSON once; each getter uses optString, so a missing field comes back as an
 * empty string rather than an exception.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails {
    private final JSONObject mJson;

    SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() { return mJson.optString("productId"); }
    public String getTitle() { return mJson.optString("title"); }
    public String getPrice() { return mJson.optString("price"); }
    public String getPriceCurrencyCode() { return mJson.optString("price_currency_code"); }
}
