/*
 * Checks StringConverter's SKU-list splitting, and that its purchase listing keeps only products
 * named in Main.SKU_ALL.
 */
package dorrilor.billing.mmandroidbillingplugin.util;

import static org.junit.Assert.*;

import dorrilor.billing.mmandroidbillingplugin.Main;
import dorrilor.billing.mmandroidbillingplugin.StringConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StringConverterTest {
    @Test
    public void skuListDropsTrailingSlash() {
        assertEquals(Arrays.asList("a", "b"), StringConverter.productsToList("a/b/"));
        // An empty string gives a list with one empty SKU, not an empty list.
        assertEquals(Arrays.asList(""), StringConverter.productsToList(""));
    }

    @Test
    public void purchasesOutsideSkuAllAreFilteredOut() throws Exception {
        // SKU_ALL is static, so this value stays set for later tests in the same process.
        Main.SKU_ALL = Arrays.asList("gem");
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("{\"productId\":\"gem\"}"));
        inventory.addPurchase(new Purchase("{\"productId\":\"old\"}"));
        // The kept purchase is written as its product id followed by ~; "old" is dropped.
        assertEquals("gem~", StringConverter.purchasesToString(inventory));
    }
}
