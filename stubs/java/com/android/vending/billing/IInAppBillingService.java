// Stand-in for Play Billing's in-app billing service interface (not Google's code): the plug-in only holds a field of it.
package com.android.vending.billing;

public interface IInAppBillingService {
}
