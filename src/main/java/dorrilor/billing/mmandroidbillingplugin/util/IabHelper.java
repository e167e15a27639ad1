/*
 * startSetup binds the billing service and reports through its listener once connected; every
 * other operation calls the bound service, so setup has to have connected first.
 * queryInventoryAsync, launchPurchaseFlow and consumeAsync each claim a single busy flag through
 * flagStartAsync, and a second operation started while one is running throws
 * IabAsyncInProgressException. The query and the consume run on new threads and release the flag
 * on the main thread through postResult. A purchase flow keeps the flag until handleActivityResult
 * receives its request code, or until a failure inside launchPurchaseFlow releases it.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import dorrilor.billing.mmandroidbillingplugin.Main;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's billing service (API 3): binds to it, runs one asynchronous operation at a
 * time on a worker thread and reports through the listeners on the main thread. Every purchase's
 * signature is verified against the key given to the constructor; one that fails is not trusted.
 */
public class IabHelper {
    /**
     * The store's codes are small non-negative numbers; the helper's own codes run from -1001 down
     * to -1008, so the two sets never overlap and getResponseDesc can tell them apart by range.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Item type passed with every service call.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";
    /**
     * Indexed directly by a store code; for example, 7 describes as "7:Item Already Owned".
     */
    private static final String[] STORE_CODES = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error",
            "Item Already Owned", "Item not owned"};
    /**
     * Indexed by -1001 - code, so -1001 maps to index 0 and -1008 to index 7.
     */
    private static final String[] HELPER_CODES = {"Remote exception during initialization",
            "Bad response received", "Purchase signature verification failed", "Send intent failed",
            "User cancelled", "Unknown purchase response", "Missing token", "Unknown error"};

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts to the main looper, so the async operations' listeners run on the main thread
     * whichever thread produced the result.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every operation calls
     * through it.
     */
    private IInAppBillingService mService;
    /**
     * Busy flag and the running operation's name; they are read and written only inside the
     * synchronized methods.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Stored by launchPurchaseFlow only once the buy intent is started; handleActivityResult uses
     * it to recognise its result and to find the listener to call.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is used for binding and for the package name sent with every
        // call.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    /** Binds to the store's billing service and checks that it supports in-app billing. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package limits the bind to the store's own service.
        serviceIntent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Checks support for API version 3 with the inapp item type; any non-zero
                    // answer is passed on as the result code.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = response == BILLING_RESPONSE_RESULT_OK ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // When bindService returns false, no connection callback follows, so the listener is told
        // right away, with code 3.
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Queries the owned purchases and the details of the products in Main.SKU_ALL. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        // The SKU list is copied on the calling thread, so the worker never sees later changes to
        // Main.SKU_ALL; a null list becomes an empty query.
        final ArrayList<String> skus = Main.SKU_ALL == null ? new ArrayList<String>() : new ArrayList<String>(Main.SKU_ALL);
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inventory, skus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // Reports on the main thread with the inventory gathered so far, even when the
                // result is a failure.
                postResult(new Runnable() {
                    public void run() { listener.onQueryInventoryFinished(finalResult, inventory); }
                });
            }
        }).start();
    }

    private IabResult queryInventory(Inventory inventory, ArrayList<String> skus) throws RemoteException, JSONException {
        String pkg = mContext.getPackageName();
        String continuationToken = null;
        // Owned purchases come back in pages: each reply's continuation token is passed into the
        // next call until it is null or empty. A non-OK page ends the query, and the purchases
        // already added stay in the inventory.
        do {
            Bundle owned = mService.getPurchases(3, pkg, ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel: purchase i is checked against signature
            // i. Purchases that fail are logged and left out, so the inventory holds only verified
            // ones.
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(data.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, purchase left out: " + data.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        // Fetches details for all requested SKUs in one call; a failure here still leaves the
        // owned purchases in the inventory the listener receives.
        Bundle details = mService.getSkuDetails(3, pkg, ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Asks the store for a buy intent and starts it; the answer comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // The flag is claimed before the service call. Each failure path below releases it, while
        // the success path returns with it still held until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Starts the store's buy screen with no fill-in flags; its answer comes back to
                // the activity under requestCode.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On failure the operation ends here, and the listener is called synchronously on the
        // calling thread with a null purchase.
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /** Returns false for request codes that are not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is left for the caller to handle, and the flag stays set.
        if (requestCode != mRequestCode) return false;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as OK (0).
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // The order of checks matters: null data first, then RESULT_OK with an OK code, which is
        // the only path that yields a purchase. RESULT_OK with a store error passes that code on,
        // a cancel becomes -1005, and anything else becomes -1006.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                if (purchaseData == null || signature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                } else {
                    // Parsed before verification so the failure message can name the SKU; when
                    // verification fails, the listener still receives this parsed purchase, along
                    // with the -1003 result.
                    purchase = new Purchase(purchaseData);
                    result = verifyPurchase(purchaseData, signature)
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        // Called on whichever thread delivered the activity result, not through postResult.
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The token is checked on the worker thread; when it is missing, the result is -1007 and the
     * service is not called.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Purchase.getToken reads "token" and falls back to "purchaseToken".
                String token = purchase.getToken();
                try {
                    if (token == null || token.length() == 0) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                    } else {
                        int response = mService.consumePurchase(3, mContext.getPackageName(), token);
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final IabResult finalResult = result;
                postResult(new Runnable() {
                    public void run() { listener.onConsumeFinished(purchase, finalResult); }
                });
            }
        }).start();
    }

    public synchronized boolean isAsyncInProgress() { return mAsyncInProgress; }

    /**
     * Also called by handleActivityResult and postResult; it can be called directly to release a
     * flag left held.
     */
    public synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Synchronized, so the check and the set are atomic between the caller's thread and the main
     * thread.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        if (mDebugLog) Log.d(TAG, "Starting async operation: " + operation);
    }

    /** The operation ends on the main thread, right before its listener hears of it. */
    private void postResult(final Runnable report) {
        // The flag is cleared before the listener runs, so a listener may start the next operation
        // from inside its callback.
        mMainHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                report.run();
            }
        });
    }

    /** True only when the signature is the store's RSA signature of the data under our key. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * For example, 3 gives "3:Billing Unavailable" and -1003 gives "-1003:Purchase signature
     * verification failed"; 9, -1000 and -1009 fall outside both tables and give "Unknown".
     */
    static String getResponseDesc(int code) {
        if (code >= 0 && code < STORE_CODES.length) return code + ":" + STORE_CODES[code];
        if (code <= -1001 && code >= -1000 - HELPER_CODES.length) return code + ":" + HELPER_CODES[-1001 - code];
        return code + ":Unknown";
    }
}
