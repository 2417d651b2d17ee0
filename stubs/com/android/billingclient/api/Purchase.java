// Stand-in for Google Play Billing (stubs/): the billing service cannot be had here; this store never charges.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A purchase that the store knows. Only a test's own call gives the store one. */
public final class Purchase {
  public static final class PurchaseState {
    public static final int PURCHASED = 1;

    private PurchaseState() {}
  }

  private final String orderId;
  private final List<String> products;
  private final String purchaseToken;
  private final long purchaseTime;
  private final int purchaseState;
  private final String signature;
  private boolean acknowledged;

  public Purchase(String orderId, List<String> products, String purchaseToken, long purchaseTime, int purchaseState, String signature) {
    this.orderId = orderId;
    this.products = products;
    this.purchaseToken = purchaseToken;
    this.purchaseTime = purchaseTime;
    this.purchaseState = purchaseState;
    this.signature = signature;
  }

  public String getOrderId() {
    return orderId;
  }

  public List<String> getProducts() {
    return products;
  }

  /** The older name of the product ids. */
  public ArrayList<String> getSkus() {
    return new ArrayList<>(products);
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public String getSignature() {
    return signature;
  }

  public synchronized boolean isAcknowledged() {
    return acknowledged;
  }

  synchronized void acknowledge() {
    acknowledged = true;
  }

  /** The purchase as the store records it, in JSON. */
  public String getOriginalJson() {
    try {
      return new JSONObject()
          .put("orderId", orderId)
          .put("productIds", new JSONArray(products))
          .put("purchaseToken", purchaseToken)
          .put("purchaseTime", purchaseTime)
          .put("purchaseState", purchaseState)
          .put("acknowledged", isAcknowledged())
          .toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
