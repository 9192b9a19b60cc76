/*
 * Checks item changes, the device report and the purchase invoice after a guest login. Counts are
 * read from the player JSON the plug-in keeps, and what arrived is checked in the PlatformServer's
 * lists.
 */
package com.ixlerel.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Reads the gem count from the plug-in's player JSON; getJSONObject and getInt throw if items
     * or gem is missing.
     */
    static int gems() throws Exception {
        return new JSONObject(PlatformManageActivity.getPlayer()).getJSONObject("items").getInt("gem");
    }

    @Test
    public void itemsAddAndUse() throws Exception {
        GameHost.start();
        AccountTest.guestLogin("device-items");
        PlatformManageActivity.itemAdd("gem", 5);
        // Waiting for the ITEM_ADD callback makes sure the count is read only after the update has
        // reached Unity.
        GameHost.await("Unity", "LCPlatform PlayerUpdateSuccessCallback ITEM_ADD");
        assertEquals(5, gems());
        PlatformManageActivity.itemUse("gem", 2);
        GameHost.await("Unity", "LCPlatform PlayerUpdateSuccessCallback ITEM_USE");
        assertEquals(3, gems());

        // Clearing the log stops earlier success lines from answering the checks below, since sent
        // and await return the latest matching line.
        ShadowLog.clear();
        // Using 4 gems with only 3 left must fail with status 409 and no success callback, leaving
        // the count at 3.
        PlatformManageActivity.itemUse("gem", 4);
        assertEquals("409", GameHost.await("LCPlatform", "Http Post Fail PlayerItemUse Status Code:"));
        assertNull(GameHost.sent("PlayerUpdateSuccessCallback"));
        assertEquals(3, gems());
    }

    @Test
    public void deviceReportNeedsADeviceId() throws Exception {
        GameHost.start();
        long pid = AccountTest.guestLogin("device-report");
        int before = GameHost.server.reports.size();
        // The report with an empty device id is expected to be dropped, so only the second call
        // adds to the server's reports.
        PlatformManageActivity.reportDeviceInfo("", "Game", "Android", "com.ixlerel.sbarena", "", "Pixel", "Handheld", "Android 15");
        PlatformManageActivity.reportDeviceInfo("device-report", "Game", "Android", "com.ixlerel.sbarena", "", "Pixel", "Handheld", "Android 15");
        GameHost.await("LCPlatform", "Http Post Success ");
        assertEquals(before + 1, GameHost.server.reports.size());
        JSONObject report = GameHost.server.reports.get(before);
        assertEquals("device-report", report.getString("device_unique_identifier"));
        assertEquals(pid, report.getLong("pid"));
        assertEquals(1, report.getInt("aid"));
    }

    @Test
    public void invoiceReachesTheServer() throws Exception {
        GameHost.start();
        long pid = AccountTest.guestLogin("device-invoice");
        PlatformManageActivity.invoiceInapppurchase("com.ixlerel.sbarena", "1700000000", "gem_pack", "0.99", "USD", 1, "GPA.1", "{}", 3);
        GameHost.await("LCPlatform", "/v1/InvoiceInapppurchase Http Post Success ");
        JSONObject invoice = GameHost.server.invoices.get(GameHost.server.invoices.size() - 1);
        assertEquals("gem_pack", invoice.getString("product_id"));
        assertEquals("GPA.1", invoice.getString("order_id"));
        assertEquals(3, invoice.getInt("item_count"));
        assertEquals(pid, invoice.getLong("pid"));
    }
}
