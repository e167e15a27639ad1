package dorrilor.billing.mmandroidbillingplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StoreBillingStandIn;
import com.unity3d.player.UnityLog;

import dorrilor.photopicker.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Service action that failedSetupGoesToErrorCallback makes unbindable, so billing setup cannot
     * reach any store.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity game;
    private Main main;

    /** Test only: a store that takes the payment and hands back a buy intent. */
    static class PaidStore extends StoreBillingStandIn {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), 0));
            return answer;
        }
    }

    @Before
    public void setUp() {
        // The receiver field is static, so it is reset here; otherwise one left by an earlier
        // test's Main would still be in place.
        Main.mBroadcastReceiver = null;
        game = Robolectric.setupActivity(MainActivity.class);
        main = new Main(game);
    }

    private List<String> refresh(StoreBillingStandIn store, String skus) throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), store);
        main.RefreshProducts(skus);
        return UnityLog.await(1);
    }

    @Test
    public void refreshListsCatalogueProductsAndNoPurchases() throws Exception {
        // Each catalogue product comes as sku~title~price~currency/ in the order asked, then a bar
        // and the purchases (none here); unknown_sku is absent from catalogue.json, so it is
        // dropped.
        assertEquals("[DorrilorIAP.DidFinishedRequestBillingProducts: gem_small~Small Gem Pack~$0.99~USD/gem_large~Large Gem Pack~$4.99~USD/|]",
                refresh(new StoreBillingStandIn(), "gem_small/unknown_sku/gem_large").toString());
    }

    @Test
    public void failedSetupGoesToErrorCallback() throws Exception {
        // Binding now fails, and setup reports response 3 to Unity's error callback.
        shadowOf(app).declareActionUnbindable(BIND);
        main.RefreshProducts("gem_small");
        assertEquals("DorrilorIAP.DidEncounterError: Problem setting up in-app billing.~3~Billing service unavailable on device. (response: 3:Billing Unavailable)",
                UnityLog.await(1).get(0));
    }

    private Activity buy(String sku) {
        main.BuyStartProduct(sku, "payload");
        // The intent the game was asked to start for the buy flow.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(IntentResultHandlingActivity.class, intent).setup().get();
    }

    @Test
    public void unpaidPurchaseIsReportedAsErrorAndNothingIsOwned() throws Exception {
        refresh(new StoreBillingStandIn(), "gem_small");
        buy("gem_small");
        assertEquals("DorrilorIAP.DidEncounterError: Finished purchase is null.~1~Unable to buy item (response: 1:User Canceled)",
                UnityLog.await(2).get(1));
        assertNull(Main.mInventory.getPurchase("gem_small"));
    }

    @Test
    public void purchaseWithFailedSignatureGoesToBuyCallbackUnconsumed() throws Exception {
        refresh(new PaidStore(), "gem_small");
        IntentResultHandlingActivity irha = (IntentResultHandlingActivity) buy("gem_small");
        // A purchase whose signature does not verify; the expected reply carries response -1003.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_small\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        irha.onActivityResult(Main.RC_REQUEST, Activity.RESULT_OK, data);
        List<String> got = UnityLog.await(3);
        // Waits for three messages but gets two: the full wait runs out, which shows no consume or
        // further reply follows the unverified purchase.
        assertEquals(2, got.size());
        assertEquals("DorrilorIAP.DidFinishedProductPurchase: {\"productId\":\"gem_small\",\"purchaseToken\":\"t1\",\"response\":-1003}", got.get(1));
        assertTrue(irha.isFinishing());
    }

    @Test
    public void consumeOfSkuNotOwnedIsRefused() throws Exception {
        refresh(new StoreBillingStandIn(), "gem_small");
        main.ConsumePurchase("gem_small");
        // Read without waiting, so the refusal must be logged before ConsumePurchase returns.
        assertEquals("DorrilorIAP.DidEncounterError: Purchase to be consumed is null: gem_small", UnityLog.messages().get(1));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void purchasesUpdatedBroadcastRefreshesAgain() throws Exception {
        refresh(new StoreBillingStandIn(), "gem_small");
        // Main's receiver hears this store broadcast and refreshes again, giving a reply identical
        // to the first.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        List<String> got = UnityLog.await(2);
        assertEquals(got.get(0), got.get(1));
    }

    @Test
    public void broadcastDuringQueryIsRefusedAsAsyncInProgress() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), new StoreBillingStandIn());
        main.RefreshProducts("gem_small");
        // Idles once so setup runs, leaving the inventory query still under way when the broadcast
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        main.receivedBroadcast();
        assertEquals("DorrilorIAP.DidEncounterError: IabBroadcast. Error querying inventory. Another async operation in progress.",
                UnityLog.messages().get(0));
        assertTrue(UnityLog.await(2).get(1).startsWith("DorrilorIAP.DidFinishedRequestBillingProducts: gem_small~"));
    }
}
