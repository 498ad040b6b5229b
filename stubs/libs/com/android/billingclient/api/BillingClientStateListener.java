// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api), which no registry serves in a fitting version.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
