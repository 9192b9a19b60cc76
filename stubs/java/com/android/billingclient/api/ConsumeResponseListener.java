// Stand-in for a Play Billing listener, version-1 API (not Google's code).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
