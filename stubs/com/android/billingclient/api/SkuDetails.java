// Stand-in for Play Billing's SkuDetails: a store product, read from its JSON ("productId", "price",
// "price_amount_micros", "price_currency_code", "subscriptionPeriod").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String json) throws JSONException { this.json = new JSONObject(json); }

    public String getSku() { return json.optString("productId"); }
    public String getPrice() { return json.optString("price"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
    public String getSubscriptionPeriod() { return json.optString("subscriptionPeriod"); }
}
