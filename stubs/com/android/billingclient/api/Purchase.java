// Stand-in for Play Billing's Purchase: an owned product, read from its JSON ("orderId", "productId",
// "purchaseToken"); the signature is not checked on this host.
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final JSONObject json;

    public Purchase(String json, String signature) throws JSONException { this.json = new JSONObject(json); }

    public String getOrderId() { return json.optString("orderId"); }
    public String getSku() { return json.optString("productId"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() { return responseCode; }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
