// Stand-in for Google Play Billing (stubs/): the billing service cannot be had here; this store never charges.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);
  void onBillingServiceDisconnected();
}
