// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api), which no registry serves in a fitting version.
// Details are made from the SKU asked for: no price table, a neutral zero price in USD and no free trial.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "$0.00";
    }

    public String getPriceCurrencyCode() {
        return "USD";
    }

    /** ISO 8601 period such as "P1W"; empty: no free trial. */
    public String getFreeTrialPeriod() {
        return "";
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + sku + ", type=" + type + ", price=" + getPrice() + "}";
    }
}
