/*
 * Converts billing inventory to and from the delimited strings exchanged with Unity: products
 * become "~"-separated fields closed by "/", and purchases become "~"-terminated SKUs.
 * purchasesToString reads Main.SKU_ALL, which RefreshProducts fills through productsToList before
 * any inventory query.
 */
package dorrilor.billing.mmandroidbillingplugin;

import dorrilor.billing.mmandroidbillingplugin.util.Inventory;
import dorrilor.billing.mmandroidbillingplugin.util.Purchase;
import dorrilor.billing.mmandroidbillingplugin.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class StringConverter {
	
	public static String productsToString(Inventory inventory) {
		String productsString = "";
		for(SkuDetails product : inventory.getAllSkuDetails()) {
			productsString += product.getSku() + "~";
			productsString += product.getTitle() + "~";
			productsString += product.getPrice() + "~";
			// Each product ends with "/", so two products give "a~T~1~USD/b~U~2~EUR/" with a
			// trailing slash.
			productsString += product.getPriceCurrencyCode() + "/";

		}

		return productsString;
	}
	
	public static String purchasesToString(Inventory inventory) {
		String purchasesString = "";
		for(Purchase purchase : inventory.getAllPurchases()) {
			String sku = purchase.getSku();
			// Filter unwanted purchases
			if(Main.SKU_ALL.contains(sku)) {
				purchasesString += sku + "~";
			}
		}
		
		return purchasesString;
	}
	
	public static List<String> productsToList(String productsString) {
		List<String> productsList = new ArrayList<String>();
		// split drops trailing empty strings, so "a/b/" yields [a, b], while "" yields one empty
		// entry.
		String[] products = productsString.split("/");
		
		for (String productId : products) {
			productsList.add(productId);
		}
		
		return productsList;
	}
}
