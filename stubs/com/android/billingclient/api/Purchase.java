// Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 1.x): the billing
// library is not served here; see BillingClient. The public constructor Purchase(sku) exists for
// tests alone: a test that needs a paid user adds new Purchase(sku) to BillingClient.OWNED_PURCHASES.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
