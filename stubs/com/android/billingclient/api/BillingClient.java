// Stand-in for Google Play Billing (stubs/): the billing service cannot be had here; this store never charges.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.List;

/**
 * A client of the BillingStore. Like the real client it answers every listener later, on the main
 * thread; the purchase screen it opens ends unpaid unless a test has said otherwise.
 */
public final class BillingClient {
  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ERROR = 6;

    private BillingResponseCode() {}
  }

  public static final class ProductType {
    public static final String SUBS = "subs";

    private ProductType() {}
  }

  private final Handler mainThread = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener purchasesUpdatedListener;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  private static BillingResult result(int responseCode) {
    return new BillingResult(responseCode, "");
  }

  public void startConnection(BillingClientStateListener listener) {
    mainThread.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
  }

  public void endConnection() {}

  public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
    mainThread.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), BillingStore.products(params.productList)));
  }

  /** Answers OK as the purchase screen opens; how it ends reaches the purchases listener later. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    mainThread.post(() -> {
      Purchase purchase = BillingStore.endFlow();
      if (purchase == null) {
        purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
      } else {
        purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
      }
    });
    return result(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    mainThread.post(() -> listener.onAcknowledgePurchaseResponse(
        result(BillingStore.acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ERROR)));
  }

  public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
    mainThread.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), BillingStore.purchases(productType)));
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
    queryPurchasesAsync(params.productType, listener);
  }
}
