// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 1.x, int response
// codes): the billing library and the Play billing service are not served here. It answers unpaid:
// set-up succeeds, the purchases owned are those in OWNED_PURCHASES (empty unless a test adds to it,
// by code among the tests alone), and a purchase flow ends as cancelled. Results that the real
// library delivers asynchronously are posted to the main looper. It opens no connection.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The purchases owned, process-wide; empty by default. Only tests add to it. */
    public static final List<Purchase> OWNED_PURCHASES = new ArrayList<>();

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(OWNED_PURCHASES));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<Purchase> owned = new ArrayList<>(OWNED_PURCHASES);
        main.post(() -> historyListener.onPurchaseHistoryResponse(BillingResponse.OK, owned));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
