package dorrilor.billing.mmandroidbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase: the store's purchase JSON. */
public class Purchase {
    private final String mOriginalJson;
    private final JSONObject mJson;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() { return mJson.optString("productId"); }
    public JSONObject getJson() { return mJson; }

    /** Adds the operation's response code to the JSON that Unity receives. */
    public void setResponse(int response) throws JSONException {
        mJson.put("response", response);
    }

    String getToken() { return mJson.optString("token", mJson.optString("purchaseToken")); }

    public String toString() { return "Purchase:" + mOriginalJson; }
}
