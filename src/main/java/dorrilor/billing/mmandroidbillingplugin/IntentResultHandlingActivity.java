package dorrilor.billing.mmandroidbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import dorrilor.billing.mmandroidbillingplugin.util.IabHelper;
import dorrilor.billing.mmandroidbillingplugin.util.Purchase;

// ========================================
// Description
// ========================================
/*
	Intermediary Activity started by Main for purchase and consume requests.
	A purchase request launches the IAB purchase flow from this Activity, so its
	onActivityResult can hand the result to mHelper (IABUtil).
	A consume request consumes the purchase from the current inventory and finishes.
*/

// ========================================
// Description/End
// ========================================

public class IntentResultHandlingActivity extends Activity{
	
	// ***************
	// *			
	// * public FUNCTIONS
	// * 			
	// ***************

		// ================ INITIALIZATION		
		public IntentResultHandlingActivity() {
			Log.d(Main.LOG_TAG, "IntentResultHandlingActivity started!");
		}
		
		// ================ INITIALIZATION / END
		
		// ================ STATE MANAGEMENT CMDS
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			// The extras decide the mode: with EXTRA_CONSUMABLE_SKU set this Activity consumes,
			// otherwise it purchases using EXTRA_PRODUCTID and EXTRA_PAYLOAD.
			Intent currentIntent = getIntent();
			
			String productToConsume = currentIntent.getStringExtra(Main.EXTRA_CONSUMABLE_SKU);
			
			// no SKU to consume: this is a PURCHASE call.
			if ( productToConsume == null ) {
				String payload = currentIntent.getStringExtra(Main.EXTRA_PAYLOAD);	
				String productId = currentIntent.getStringExtra(Main.EXTRA_PRODUCTID);
				
				
				// Clearing a leftover async flag lets launchPurchaseFlow start instead of throwing
				// IabAsyncInProgressException.
				if ( Main.mHelper.isAsyncInProgress() ) { Main.mHelper.flagEndAsync(); }
				
	
				try {
					// Launched from this Activity so the purchase result comes back to its
					// onActivityResult; the Activity stays open until then.
					Main.mHelper.launchPurchaseFlow(this, productId, Main.RC_REQUEST,
							Main.mPurchaseFinishedListener, payload); 
				}
				catch (IabHelper.IabAsyncInProgressException e) {
					Main.complain("Error launching purchase flow. Another async operation in progress.");
					finish();
				}
				
			}
			else {

				
				Purchase purchase = Main.mInventory.getPurchase(productToConsume);
				if ( purchase != null ) { Main.consume(purchase); }
				else { Main.complain("IRHA purchase is null: "+ productToConsume); }
				
				
				// Consumption runs asynchronously through mHelper, so finishing here does not wait
				// for its result.
				finish();
			}
			

		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(Main.LOG_TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
			if (Main.mHelper == null) return;

			// Pass on the activity result to helper for handling
			if (!Main.mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			else {
				Log.d(Main.LOG_TAG, "onActivityResult handled by IABUtil.");
				// The Activity finishes only once IABUtil has handled the result; other request
				// codes go to the default handling.
				finish();
			}
		}
		
		// ================ STATE MANAGEMENT CMDS / END
	
}
