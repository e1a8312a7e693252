// Stand-in for com.android.billingclient.api.AcknowledgePurchaseParams (Play Billing).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String token) { params.purchaseToken = token; return this; }
        /**
         * Unlike Play Billing, accepts a null token.
         */
        public AcknowledgePurchaseParams build() { return params; }
    }
}
