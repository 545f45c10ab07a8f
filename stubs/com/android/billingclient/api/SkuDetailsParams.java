// Stand-in for Play Billing's SkuDetailsParams: which products a query asks about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) { this.skus = skus; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<String> skus = new ArrayList<>();

        public Builder setSkusList(List<String> skus) { this.skus.clear(); this.skus.addAll(skus); return this; }
        /**
         * The type is dropped here, while the library keeps it for the query.
         */
        public Builder setType(String type) { return this; }
        public SkuDetailsParams build() { return new SkuDetailsParams(new ArrayList<>(skus)); }
    }
}
