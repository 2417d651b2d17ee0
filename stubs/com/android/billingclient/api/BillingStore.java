// Stand-in for Google Play Billing (stubs/): the billing service cannot be had here; this store never charges.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The store behind every BillingClient of this process: the catalogue that the host puts products
 * into, and the purchases of its user. It knows no purchase and charges nothing by itself; only a
 * test's own call gives it a purchase or has a billing flow end paid.
 */
public final class BillingStore {
  private static final List<ProductDetails> catalogue = new ArrayList<>();
  private static final List<Purchase> purchases = new ArrayList<>();
  private static Purchase nextFlowPurchase;

  private BillingStore() {}

  public static synchronized void addProduct(ProductDetails product) {
    catalogue.add(product);
  }

  /** For a test: the user already owns this purchase. */
  public static synchronized void addPurchase(Purchase purchase) {
    purchases.add(purchase);
  }

  /** For a test: the next billing flow ends paid, in this purchase. */
  public static synchronized void endNextFlowPaid(Purchase purchase) {
    nextFlowPurchase = purchase;
  }

  /** Empties the catalogue and forgets every purchase. */
  public static synchronized void clear() {
    catalogue.clear();
    purchases.clear();
    nextFlowPurchase = null;
  }

  static synchronized List<ProductDetails> products(List<QueryProductDetailsParams.Product> wanted) {
    List<ProductDetails> found = new ArrayList<>();
    for (ProductDetails product : catalogue) {
      for (QueryProductDetailsParams.Product query : wanted) {
        if (product.getProductId().equals(query.productId) && product.getProductType().equals(query.productType)) {
          found.add(product);
          break;
        }
      }
    }
    return found;
  }

  /** The purchases of products of that type in the catalogue. */
  static synchronized List<Purchase> purchases(String productType) {
    List<Purchase> found = new ArrayList<>();
    for (Purchase purchase : purchases) {
      for (ProductDetails product : catalogue) {
        if (product.getProductType().equals(productType) && purchase.getProducts().contains(product.getProductId())) {
          found.add(purchase);
          break;
        }
      }
    }
    return found;
  }

  /** How the flow that just opened ends: null where it ends unpaid. */
  static synchronized Purchase endFlow() {
    Purchase purchase = nextFlowPurchase;
    nextFlowPurchase = null;
    if (purchase != null) {
      purchases.add(purchase);
    }
    return purchase;
  }

  static synchronized boolean acknowledge(String purchaseToken) {
    for (Purchase purchase : purchases) {
      if (purchase.getPurchaseToken().equals(purchaseToken)) {
        purchase.acknowledge();
        return true;
      }
    }
    return false;
  }
}
