// Stand-in for com.android.billingclient.api.PurchaseHistoryResponseListener (Play Billing Library
// 1.x): the billing library is not served here; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
