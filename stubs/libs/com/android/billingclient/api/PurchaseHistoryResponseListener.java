// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api), which no registry serves in a fitting version.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
