// Stand-in for Play Billing's BillingFlowParams: what a purchase flow would buy (no flow can pay on
// this host, so the values are not kept).
package com.android.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setSku(String sku) { return this; }
        public Builder setType(String type) { return this; }
        public Builder setOldSku(String oldSku) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
}
