package dorrilor.billing.mmandroidbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import dorrilor.billing.mmandroidbillingplugin.util.IabBroadcastReceiver;
import dorrilor.billing.mmandroidbillingplugin.util.IabHelper;
import dorrilor.billing.mmandroidbillingplugin.util.IabResult;
import dorrilor.billing.mmandroidbillingplugin.util.Inventory;
import dorrilor.billing.mmandroidbillingplugin.util.Purchase;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;

// ========================================
// MAIN UNITY EXPORTED CLASS
// ========================================
/*
	Main is the class Unity calls for the IAP procedure of this plugin.
	
	- IAP calls: RefreshProducts, BuyStartProduct, ConsumePurchase
	- Results and errors are sent back to the Unity object "DorrilorIAP" via UnitySendMessage
*/
// ========================================
// Description/End
// ========================================

public class Main implements IabBroadcastReceiver.IabBroadcastListener {
	
	/**
	 * Intent extra keys shared with IntentResultHandlingActivity; the consumable SKU extra
	 * switches it into consume mode.
	 */
	public static final String EXTRA_CONSUMABLE_SKU = "extraConsumableSku";
	public static final String EXTRA_PAYLOAD = "extraPayload";
	public static final String EXTRA_PRODUCTID = "extraProductId";
	public static final String LOG_TAG = "MMAndroidBilling";
	
	
    // *************** 
    // *          
    // * PRIVATE VAR
    // *          
    // ***************

	// =========== RECEIVER VAR
	static IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Static state shared with IntentResultHandlingActivity. mHelper is replaced on every
	 * RefreshProducts and mInventory is set by each inventory query, so ConsumePurchase needs a
	 * finished query first.
	 */
	static IabHelper mHelper;
	static Inventory mInventory;
	static Activity currentActivity;
	// =========== RECEIVER VAR / END


	// (arbitrary) request code for the purchase flow
	public static final int RC_REQUEST = 10001;

	// REMOTE METHOD VAR
	final static String remoteObjectName = "DorrilorIAP";
	/**
	 * Method names called on the Unity object remoteObjectName; they must match the receiving
	 * script by name.
	 */
	final static String remoteBuyCallback = "DidFinishedProductPurchase";
	final static String remoteErrorCallback = "DidEncounterError";
	final static String remoteRefreshCallback = "DidFinishedRequestBillingProducts";
	
	// SKU COLLECTION
	public static List<String> SKU_ALL = null;
	

    // ***************
    // *		
    // * PUBLIC FUNCTIONS
    // * 		
    // ***************

		// ================ INITIALIZATION		
		public Main(Activity activity) {
			currentActivity = activity;
		}
		// ================ INITIALIZATION / END

		// ================ REMOTE CMDS
		
    	//============================ RefreshProducts
    	public void RefreshProducts(String _skuIdAll) {
    		// _skuIdAll is "/"-separated, e.g. "gem/coin" gives [gem, coin]. SKU_ALL is read by
    		// the purchase listener and StringConverter, so it has to be set before any query or
    		// purchase.
    		SKU_ALL = StringConverter.productsToList(_skuIdAll);
    		byte[] decodedKeyPart = Decoder.encode(Decoder.hexStringToByteArray("281E61217D36302617280B017E11277D5F2F601A29543B656C31306A1F347F0523452401444A7B440E5B32010C0018094B6E0C1839253E3C5F1E09340E7A026B5F7A362F280F1A0258011468421855264C7F2B2C1B001A180C2209100E313C094E3F00030A7635376D1D3E01226127711D320E3A0D43076C36786263772A150406303522001E1056513549051D61382B1012306C6E236904354742025F30700211642327121E0C1253031432523F2E2B3835486F2A3A72257C0C371776313D3953316475022A1B38495E0939232B5936277D522561593C26521F05042B413B0136221800334012035B02031C0100213B32196D3A082D4727042A223205163B7E7B187B2E4F662D0F29155D180F3C7744203F3D2F66140D3A1D7A03200F732E4A17413578532C282A3D101A0313395961522F00362C0D5D2555211E63500662064E660D3B182A3F1723206C3E6A2732284E14002D33621300071B093B"),
    		"DN4R0NrNCeok4fS93m0Wy0NJYajYVD9tYrpC7rBwi3ZDFJHyx4BHjHFsnqqZ".getBytes());
    		// The key given to IabHelper is this fixed prefix followed by the bytes from Decoder,
    		// turned into a String with the default charset.
    		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA"+new String(decodedKeyPart);
    	   
    	    
    		// a new mHelper is created on every refresh
    		Log.d(LOG_TAG, "Creating IAB helper.");
    		// The application context keeps the helper from holding the calling Activity.
    		mHelper = new IabHelper(currentActivity.getApplicationContext(), base64EncodedPublicKey);
    		
    		// debug logging disabled
    		mHelper.enableDebugLogging(false);
    		
    		
    		// ================ STARTUP CMDS
    
    		// operations on IAB will be done after (successful) Startup
    		Log.d(LOG_TAG, "Starting setup.");
    		// Setup is asynchronous; the inventory query starts only from this callback and only
    		// after a successful setup.
    		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    			@Override
    			public void onIabSetupFinished(IabResult result) {
    				Log.d(LOG_TAG, "Setup finished.");
    				
    				if (!result.isSuccess()) {
    					// Oh noes, there was a problem.
    					complain("Problem setting up in-app billing."+"~"+
    							result.getResponse()+"~"+
    							result.getMessage());
    					return;
    				}
    	
    				// Have we been disposed of in the meantime? If so, quit.
    				if (mHelper == null) return;
    				
    				if (mBroadcastReceiver == null) {
    					mBroadcastReceiver = new IabBroadcastReceiver(Main.this);
    					currentActivity.getApplicationContext().registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
    				}

    				// startup done w/o error, start query:
    				Log.d(LOG_TAG, "Setup successful. Querying inventory.");
    				try {
						// The result arrives in mGotInventoryListener, not here.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						complain("RefreshProducts. Error querying inventory. Another async operation in progress.");
						return;
					}
    			}
    		});
    	}
    	
    	// =
    	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
    		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    			Log.d(LOG_TAG, "Query inventory finished.");
    
    			// we set-up the global inventory (whether success or not)
    			mInventory = inventory;
    
    			// Have we been disposed of in the meantime? If so, quit.
    			if (mHelper == null) return;
    
    			// fail with query problem
    			if (result.isFailure()) {
    				// handle failure to query inventory ...
    				complain("Failed to query inventory."+"~"+
    						result.getResponse()+"~"+
    						result.getMessage());
    				return;
    			}
    
    			Log.d(LOG_TAG, "Query inventory was successful.");
    
    			// SEND MESSAGE TO UNITY TO CALLBACK *RemoteRefreshCallback*
    			String productsAndPurchases = StringConverter.productsToString(inventory) + "|" + 
    										StringConverter.purchasesToString(inventory);
    			// Payload is products, "|", purchases, e.g. "gem~Gems~$0.99~USD/|gem~" for one
    			// product with one owned purchase.
    			Log.d(LOG_TAG, "DidFinishedRequestBillingProducts productsAndPurchases: "+productsAndPurchases);
    			UnityPlayer.UnitySendMessage(remoteObjectName, remoteRefreshCallback, productsAndPurchases);
    		}
    	};
    	
	    	/**
	    	 * This only checks the last queried inventory; IntentResultHandlingActivity looks the
	    	 * purchase up again by SKU before consuming.
	    	 */
	    	public void ConsumePurchase(String productId) {
	    		Log.d(LOG_TAG, "ConsumePurchase orderId: " + productId);
	    		Purchase purchase = mInventory.getPurchase(productId);
	    		if(purchase != null) {
	    			Intent intentToConsumeOnActivity = new Intent(currentActivity,IntentResultHandlingActivity.class);
	    			intentToConsumeOnActivity.putExtra(EXTRA_CONSUMABLE_SKU, productId);
	    			currentActivity.startActivity(intentToConsumeOnActivity);
	    		}
	    		else {
	    			complain("Purchase to be consumed is null: "+productId);
	    		}
	    	}
	    	
	    	// BUY START PRODUCT
	    	public void BuyStartProduct(String productId, String payload) {
	    		// The purchase must be launched from an Activity whose onActivityResult forwards
	    		// to mHelper, so a separate Activity is started for it.
	    		Log.d(LOG_TAG, "BuyStartProduct productId: " + productId + " /// payload: " + payload);
	    		
	    		// Create dummy activity 
	    		Intent purchaseIntent = new Intent(currentActivity,IntentResultHandlingActivity.class);
	    		
	    		// Add payload info
	    		purchaseIntent.putExtra(EXTRA_PAYLOAD, payload);
	    		purchaseIntent.putExtra(EXTRA_PRODUCTID, productId);
				currentActivity.startActivity(purchaseIntent);
	    	}
	    	
	    	/**
	    	 * Static so IntentResultHandlingActivity can pass it without a Main instance.
	    	 */
	    	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    		{
	    			Log.d(LOG_TAG, "Purchase finished. result: "+result+" /// purchase: "+purchase);
	    			
	    			// if we were disposed of in the meantime, quit.
	    			if (mHelper == null) { 
	    				complain("While purchasing, IABHelper became null.~-1012~");
	    				return;
	    			};
	    	
	    			if (purchase == null) { 
	    				complain("Finished purchase is null."+"~"+
	    							result.getResponse()+"~"+ 
	    							result.getMessage());
	    				return;
	    			}
	    			
	    			try {
	    				// The response code goes into the purchase JSON so Unity receives it with
	    				// the purchase; if that fails, the JSON is still sent without it.
	    				purchase.setResponse(result.getResponse());
					} catch (JSONException e) {
						complain("Error adding response to purchase JSON.");
					}
		    			    
	    			// A failure that still carries a purchase goes to the buy callback, not the
	    			// error callback; Unity tells the cases apart by the response in the JSON.
	    			if (result.isFailure()) 
	    			{ 
		    			// SEND MESSAGE TO UNITY TO CALLBACK *RemoteBuyCallback* with the purchase JSON
		    			UnityPlayer.UnitySendMessage(remoteObjectName, remoteBuyCallback, purchase.getJson().toString());
	    				return;
	    			}	
	    			
	    			Log.d(LOG_TAG, "Purchase successful.");
	    			
	    			// Every SKU listed in the last RefreshProducts is treated as consumable and
	    			// consumed right away.
	    			if (SKU_ALL.contains(purchase.getSku())) 
	    			{
	    				// Consumable purchase.
	    				consume(purchase);
	    			}
	    			else {
	    				Log.d(LOG_TAG, "Unknown SKU purchased.");
	    				complain("Unknown SKU purchased.~-1013~");
	    			}
	    		}
	    	};
	    	
	    	
	    	// ================ IAP EVENT HANDLERS
	    	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    		public void onConsumeFinished(Purchase purchase, IabResult result) {
	    			Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
	    			
	    			// if we were disposed of in the meantime, quit.
	    			if (mHelper == null) {
	    				complain("While consuming, IABHelper became null.~-1012~");
	    				return;
	    			}
	    			
	    			// no purchase was added
	    			if (purchase == null) 
	    			{ 
	    				complain("Finished consumed purchase is null."+"~"+
	    						result.getResponse()+"~"+ 
	    						result.getMessage());
	    				return;
	    			}
	    			
	    			try {
	    				purchase.setResponse(result.getResponse());
					} catch (JSONException e) {
						complain("Error adding response to purchase JSON.");
					}
	    			    			
	    			// A successful purchase is reported to Unity only after consumption succeeds.
	    			if (result.isSuccess()) {
	    				// SEND MESSAGE TO UNITY TO CALLBACK *RemoteBuyCallback* with the purchase JSON
	    				Log.d(LOG_TAG, "DidFinishedProductPurchase purchase: "+purchase.getJson().toString());
	    				UnityPlayer.UnitySendMessage(remoteObjectName, remoteBuyCallback, purchase.getJson().toString());
	    			} else {
	    				complain("Error while consuming."+"~"+
	    						result.getResponse()+"~"+
	    						result.getMessage());
	    			}
	    			Log.d(LOG_TAG, "End consumption flow.");
	    		}
	    	};
	    	

    	// ========= UTILITY
    	// User feedback
    	public static void complain(String message) {
    		// Error messages use "text~code~detail" fields; plugin-side codes are -1012 (helper
    		// became null) and -1013 (unknown SKU).
    		Log.e(LOG_TAG, "complain: " + message);
    		UnityPlayer.UnitySendMessage(remoteObjectName, remoteErrorCallback, message);
    	}
		
    	
    	// Used by the purchase listener and IntentResultHandlingActivity
    	public static void consume(Purchase purchase) {
    		// Clears a leftover async flag so consumeAsync can start straight from the purchase
    		// callback.
    		if ( mHelper.isAsyncInProgress() ) { mHelper.flagEndAsync(); }
    		
    		try {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				complain("Error consuming. Another async operation in progress.");
			}
    	}
    	
			    	
		// ================ IAP EVENT HANDLERS / END
		
		// ================ IAB BROADCAST CALLBACK
		// Re-queries the inventory when a broadcast is received
		@Override
		public void receivedBroadcast() {
    		// Results go through mGotInventoryListener, so Unity receives them via the refresh
    		// callback just as for RefreshProducts.
    		try {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				complain("IabBroadcast. Error querying inventory. Another async operation in progress.");
			}
		}

		// ================ IAB BROADCAST CALLBACK / END
		
		// ================ REMOTE CMDS / END
    	
 	
}
// ========================================
// MAIN UNITY EXPORTED CLASS /END
// ========================================
