// Stand-in for com.android.billingclient.api.BillingClient (Play Billing): offers "premium" but takes no payment, so nothing is bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static Builder newBuilder(Context context) { return new Builder(); }
    public boolean isReady() { return ready; }

    /**
     * Play Billing connects to the store service and may fail; here the client is ready at once
     * and setup always reports OK.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ready ? new ArrayList<>() : null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        // Only the in-app "premium" SKU is ever found.
        if (ready && SkuType.INAPP.equals(params.skuType) && params.skus.contains("premium")) found.add(new SkuDetails("premium"));
        main.post(() -> responseListener.onSkuDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), found));
    }

    /** No store to pay at: the flow ends, unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult unpaid = result(ready ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> listener.onPurchasesUpdated(unpaid, null));
        return unpaid;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // No server is asked: any non-empty token succeeds.
        int code = params.purchaseToken == null || params.purchaseToken.isEmpty() ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(code)));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private final BillingClient client = new BillingClient();

        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { client.listener = listener; return this; }
        public BillingClient build() { return client; }
    }
}
