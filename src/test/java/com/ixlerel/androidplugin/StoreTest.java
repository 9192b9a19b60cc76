/*
 * Checks product queries and purchases against BillingClient, whose static catalogue and granted
 * lists act as the store and which GameHost.launch empties before each test. A buy succeeds only
 * for a sku that was granted first. Success is expected to consume that purchase and post an
 * invoice to the PlatformServer.
 */
package com.ixlerel.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** The test's own call: the store sells product a. */
    static void sellProductA() throws Exception {
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"a\",\"type\":\"inapp\",\"price\":\"US$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gem pack\",\"description\":\"Ten gems\"}"));
    }

    /**
     * Builds a purchase of product a from the given order id and token; an empty order id is used
     * below to make a buy fail.
     */
    static Purchase purchase(String orderId, String token) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.ixlerel.sbarena\",\"productId\":\"a\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\"}", "signature");
    }

    @Test
    public void queryProducts() throws Exception {
        GameHost.start();
        MainActivity.queryProduct();
        assertEquals("", GameHost.sent("OnQueryProduct"));

        sellProductA();
        MainActivity.addProduct("a");
        MainActivity.addProduct("b");
        ShadowLog.clear();
        MainActivity.queryProduct();
        assertEquals("", GameHost.sent("OnQueryProduct"));
        JSONObject a = new JSONObject(MainActivity.getProduct("a"));
        assertEquals("Gem pack", a.getString("title"));
        assertEquals("US$0.99", a.getString("price"));
        // The product JSON is expected to rename the store's fields: price_amount_micros becomes
        // priceAmountMicros and productId becomes sku.
        assertEquals(990000, a.getLong("priceAmountMicros"));
        assertEquals("USD", a.getString("priceCurrencyCode"));
        assertEquals("a", a.getString("sku"));
        assertEquals("inapp", a.getString("type"));
        // b was added but the store does not sell it, so it must come back as an empty object.
        assertEquals("{}", MainActivity.getProduct("b"));
    }

    @Test
    public void buyConsumesAndInvoices() throws Exception {
        GameHost.start();
        sellProductA();
        MainActivity.addProduct("a");
        MainActivity.queryProduct();

        MainActivity.buy("a");
        // Nothing is granted yet, so BillingClient ends the flow with USER_CANCELED, and that code
        // must reach OnBuyProductCancel.
        assertEquals(String.valueOf(BillingClient.BillingResponse.USER_CANCELED), GameHost.sent("OnBuyProductCancel"));

        Purchase bought = purchase("GPA.1", "token-1");
        assertEquals("GPA.1", new JSONObject(MainActivity.purchaseToJson(bought)).getString("orderId"));
        BillingClient.granted.add(bought);
        MainActivity.buy("a");
        JSONObject receipt = new JSONObject(GameHost.awaitSent("OnBuyProductSuccess"));
        assertEquals("GPA.1", receipt.getString("order_id"));
        assertEquals("a", receipt.getString("product_id"));
        assertEquals("token-1", receipt.getString("purchase_token"));
        // Success must empty granted through consumeAsync, and the invoice must carry 990000, the
        // micros price of US$0.99.
        assertTrue(BillingClient.granted.isEmpty());
        JSONObject invoice = GameHost.server.invoices.get(GameHost.server.invoices.size() - 1);
        assertEquals(990000, invoice.getLong("price"));
        assertEquals("USD", invoice.getString("currency"));

        // A purchase without an order id is expected to be reported as failed, with the sku as the
        // text.
        BillingClient.granted.add(purchase("", "token-2"));
        MainActivity.buy("a");
        assertEquals("a", GameHost.awaitSent("OnBuyProductFailed"));
    }

    @Test
    public void buyWithoutTheStoreOrAProductList() throws Exception {
        GameHost.start();
        // The test expects each init to reconnect billing. While the store is unavailable, the buy
        // sends no success; once it is available again, the buy succeeds without any product
        // query.
        BillingClient.available = false;
        MainActivity.init(UnityPlayer.currentActivity);
        MainActivity.buy("a");
        assertNull(GameHost.sent("OnBuyProductSuccess"));

        BillingClient.available = true;
        MainActivity.init(UnityPlayer.currentActivity);
        BillingClient.granted.add(purchase("GPA.3", "token-3"));
        MainActivity.buy("a");
        assertEquals("GPA.3", new JSONObject(GameHost.awaitSent("OnBuyProductSuccess")).getString("order_id"));
    }
}
