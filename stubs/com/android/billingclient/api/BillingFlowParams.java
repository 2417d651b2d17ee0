// Stand-in for Google Play Billing (stubs/): the billing service cannot be had here; this store never charges.
package com.android.billingclient.api;

import java.util.List;

/**
 * What the purchase screen offers. The stand-in's flow never charges, whatever it offers, so the
 * choices are taken and not kept.
 */
public final class BillingFlowParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
      return this;
    }

    public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams();
    }
  }

  public static final class ProductDetailsParams {
    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      public Builder setProductDetails(ProductDetails productDetails) {
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams();
      }
    }
  }
}
