/*
 * Tests IAPModule against BillingStore. Each test starts with an empty store, adds two
 * subscription products and then checks that initConnection resolves true. pro has a one-time
 * price of 20.00 USD and offers year and month; lite has no one-time price and offers week and
 * day. purchaseProduct needs both a resumed activity, which withActivity supplies, and products
 * already loaded by getProducts.
 */
package com.prilatra.crm.v6

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.Purchase
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IAPModuleTest {
    private val js = JsSide()
    private val iap = IAPPackage().createNativeModules(js.context)[0] as IAPModule

    /**
     * A phase's formatted price joins the currency and the micros, as in "USD 1000000". Amounts
     * are in micros, so 1_000_000 is 1.00.
     */
    private fun phase(micros: Long, currency: String, period: String) = PricingPhase("$currency $micros", micros, currency, period, 1, 1)
    /**
     * The token serves both as the offer token and as the suffix of the offer id, so offer("year")
     * has offerToken year and id offer-year.
     */
    private fun offer(token: String, vararg phases: PricingPhase) = SubscriptionOfferDetails("base", "offer-$token", token, listOf("tag"), phases.toList())
    /**
     * The order id is order- followed by the token. Each purchase is of product pro, at the given
     * time.
     */
    private fun purchase(token: String, time: Long) = Purchase("order-$token", listOf("pro"), token, time, Purchase.PurchaseState.PURCHASED, "sig")

    @Before
    fun connect() {
        BillingStore.clear()
        // The year offer has two phases, P1W at 1.00 then P1Y at 15.00. The month offer has one
        // phase, P3M at 25.00.
        BillingStore.addProduct(ProductDetails("pro", BillingClient.ProductType.SUBS, "Pro", "Pro plan", "All of it",
            ProductDetails.OneTimePurchaseOfferDetails("$20.00", 20_000_000, "USD"),
            listOf(offer("year", phase(1_000_000, "USD", "P1W"), phase(15_000_000, "USD", "P1Y")), offer("month", phase(25_000_000, "USD", "P3M")))))
        // lite has no one-time offer, and its week offer is priced in XBT rather than USD.
        BillingStore.addProduct(ProductDetails("lite", BillingClient.ProductType.SUBS, "Lite", "Lite plan", "Some of it", null,
            listOf(offer("week", phase(2_000_000, "XBT", "P2W")), offer("day", phase(500_000, "USD", "P7D")))))
        assertEquals(true, js.call { iap.initConnection(it) }.value)
    }

    private fun products(vararg ids: String) = js.call { iap.getProducts(Arguments.createArray().apply { ids.forEach(::pushString) }, it) }.value as ReadableArray

    private fun buy(id: String, token: String) = js.call {
        iap.purchaseProduct(Arguments.createMap().apply { putString("subscriptionId", id); putString("offerToken", token) }, it)
    }

    /**
     * Resuming a built Robolectric activity makes it the context's current activity, which
     * purchaseProduct needs.
     */
    private fun withActivity() = js.context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

    /**
     * Gives the status flags of PaymentStatus events in the order they were emitted.
     */
    private fun statuses() = js.events.filter { it.name == "PaymentStatus" }.map { it.data!!.getBoolean("status") }

    @Test
    fun endConnectionForgetsProducts() {
        products("pro")
        iap.endConnection()
        withActivity()
        // endConnection also drops the products getProducts loaded, so even with an activity the
        // purchase fails as if pro had never been fetched.
        assertEquals("The SKU was not found.", buy("pro", "year").error)
    }

    @Test
    fun getProductsMapsOffersPeriodsAndDiscounts() {
        // Unknown ids are dropped, and the products found keep the order requested.
        val found = products("pro", "lite", "nope")
        assertEquals(2, found.size())
        val pro = found.getMap(0)
        assertEquals("Pro plan", pro.getString("name"))
        // Micros come back as a string, 20000000 for 20.00.
        assertEquals("20000000", pro.getMap("oneTimePurchaseOfferDetails").getString("priceAmountMicros"))
        val (year, month) = pro.getArray("subscriptionOfferDetails").let { listOf(it.getMap(0), it.getMap(1)) }
        val (week, day) = found.getMap(1).getArray("subscriptionOfferDetails").let { listOf(it.getMap(0), it.getMap(1)) }
        fun period(offer: ReadableMap) = offer.getMap("subscriptionPeriod").let { if (it.hasKey("unit")) listOf(it.getInt("unit"), it.getInt("numberOfUnits")) else listOf() }
        // Periods come from an offer's last phase: P1Y gives unit 3 with 1, P3M unit 2 with 3, P2W
        // unit 1 with 2, and P7D no unit at all.
        assertEquals(listOf(listOf(3, 1), listOf(2, 3), listOf(1, 2), listOf()), listOf(year, month, week, day).map(::period))
        // The price is the last phase's micros divided by 1,000,000, so 500_000 becomes 0.5.
        assertEquals(listOf(15.0, 25.0, 2.0, 0.5), listOf(year, month, week, day).map { it.getDouble("price") })
        // USD comes back as its symbol, while XBT comes back as its code.
        assertEquals(listOf("$", "XBT"), listOf(year.getString("priceLocale"), week.getString("priceLocale")))
        // Only the yearly phase is cheaper than the one-time price of 20.
        assertEquals(listOf(25, 0, 0), listOf(year, month, week).map { it.getInt("discountPercentage") })
        // The yearly 15.00 against the one-time 20.00 gives (20 − 15) / 20, the 25 percent above.
        // The week offer gets 0 because lite has no one-time price.
        assertEquals(15.0, year.getDouble("discountPrice"), 0.0)
        assertEquals("year", year.getString("offerToken"))
        // A list with no match resolves an empty array rather than rejecting.
        assertEquals(0, products("nope").size())
    }

    @Test
    fun purchaseProductChecksThenOpensAnUnpaidFlow() {
        // The activity is checked first, before the ids are looked at.
        assertEquals("getCurrentActivity returned null", buy("pro", "year").error)
        withActivity()
        // An empty offer token is rejected even when an activity is present.
        assertEquals("Subscription ID and Plan ID must not be empty", buy("pro", "").error)
        products("pro")
        assertEquals(true, buy("pro", "year").value)
        // The flow ends unpaid, yielding statuses true, false, false and no FinishTransaction.
        js.until { statuses().size == 3 }
        assertEquals(listOf(true, false, false), statuses())
        assertEquals(listOf("PaymentStatus", "PaymentStatus", "PaymentStatus"), js.names())
    }

    @Test
    fun purchasesUpdatedAcknowledgesTheNewest() {
        val older = purchase("older", 1)
        val newer = purchase("newer", 2)
        listOf(older, newer).forEach(BillingStore::addPurchase)
        // Both purchases arrive in one update. Only the newer one, with time 2, is acknowledged
        // and finished.
        iap.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), mutableListOf(older, newer))
        js.until { statuses().isNotEmpty() }
        assertTrue(newer.isAcknowledged)
        assertFalse(older.isAcknowledged)
        assertEquals("order-newer", js.event("FinishTransaction").data!!.getMap("data").getString("transactionId"))
        assertEquals(listOf(true), statuses())

        // Sending the already acknowledged purchase again emits nothing. The failed update with a
        // null list emits one false status, and the names check shows no second FinishTransaction.
        iap.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK, ""), mutableListOf(newer))
        iap.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.ERROR, "broken"), null)
        js.until { statuses().size == 2 }
        assertEquals(listOf("FinishTransaction", "PaymentStatus", "PaymentStatus"), js.names())
        assertEquals(listOf(true, false), statuses())
    }

    @Test
    fun paidFlowEndsInAFinishedTransaction() {
        withActivity()
        products("pro")
        // The next flow ends with this purchase, so a true status follows the true and false ones,
        // along with a FinishTransaction for pro.
        BillingStore.endNextFlowPaid(purchase("paid", 3))
        assertEquals(true, buy("pro", "year").value)
        assertEquals("pro", js.event("FinishTransaction").data!!.getMap("data").getString("productId"))
        assertEquals(listOf(true, false, true), statuses())
    }

    @Test
    fun getTransactionAndroidFindsThePurchase() {
        withActivity()
        // With no purchase stored the call rejects. Once one is added, pro finds it by order id,
        // while lite, which no purchase covers, rejects with its own message.
        assertEquals("No purchases found.", js.call { iap.getTransactionAndroid("pro", it) }.error)
        BillingStore.addPurchase(purchase("owned", 4))
        assertEquals("order-owned", (js.call { iap.getTransactionAndroid("pro", it) }.value as ReadableMap).getString("transactionId"))
        assertEquals("Transaction data not found for subscriptionId: lite", js.call { iap.getTransactionAndroid("lite", it) }.error)
    }

    @Test
    fun restorePurchasesCountsThem() {
        BillingStore.addPurchase(purchase("a", 5))
        BillingStore.addPurchase(purchase("b", 6))
        // Both stored purchases are counted in the resolved text.
        assertEquals("Restored purchases: 2", js.call { iap.restorePurchases(it) }.value)
    }
}
