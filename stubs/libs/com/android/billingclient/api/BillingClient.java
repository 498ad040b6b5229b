// Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api), which no registry serves in a fitting version.
// It answers as for a user who has paid nothing: the connection succeeds, product details are made from the SKUs asked
// for (see SkuDetails), there are no purchases, and a purchase flow ends with USER_CANCELED and no purchase.
// Only a test may record a purchase, through recordPurchaseForTest. Callbacks arrive on the main looper, as in the real one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Purchases recorded by tests, by SKU. */
    private static final Map<String, Purchase> PURCHASES = new LinkedHashMap<>();

    /**
     * TEST HOOK, for tests only; the app never calls it. Records a purchase of {@code sku} with {@code token}: from then on
     * queryPurchaseHistoryAsync lists it and launchBillingFlow for that SKU ends with it (OK) instead of USER_CANCELED.
     * A null {@code sku} forgets every recorded purchase.
     */
    public static void recordPurchaseForTest(String sku, String token) {
        synchronized (PURCHASES) {
            if (sku == null)
                PURCHASES.clear();
            else
                PURCHASES.put(sku, new Purchase(sku, token));
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code;
        final ArrayList<SkuDetails> details = new ArrayList<>();
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (params.skus == null || params.type == null) {
            code = BillingResponseCode.DEVELOPER_ERROR;
        } else {
            code = BillingResponseCode.OK;
            for (String sku : params.skus)
                details.add(new SkuDetails(sku, params.type));
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(code), code == BillingResponseCode.OK ? details : null));
    }

    /** Ends with the test-recorded purchase of the SKU if there is one, else with USER_CANCELED and null purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null)
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        Purchase purchase;
        synchronized (PURCHASES) {
            purchase = PURCHASES.get(params.skuDetails.getSku());
        }
        final int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
            : purchase != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED;
        final List<Purchase> purchases = code == BillingResponseCode.OK ? new ArrayList<>(List.of(purchase)) : null;
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code), purchases));
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES.values())
                records.add(new PurchaseHistoryRecord(p.getSku(), p.getPurchaseToken()));
        }
        post(() -> listener.onPurchaseHistoryResponse(new BillingResult(code), code == BillingResponseCode.OK ? records : null));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES.values()) {
                if (ready && p.getPurchaseToken() != null && p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int result = code;
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(result)));
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
