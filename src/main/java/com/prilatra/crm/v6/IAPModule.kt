/*
 * Connects Google Play Billing subscriptions to React Native JavaScript. initConnection builds the
 * BillingClient and settles its promise from the setup callback. getProducts queries subscription
 * details, caches them by product id and returns them as plain maps, and purchaseProduct then
 * launches the billing flow for a cached product and an offer token. The purchase result comes
 * back later through onPurchasesUpdated, which acknowledges the newest purchase and emits events
 * to JS. Many paths also emit a "PaymentStatus" event with a boolean flag, which existing comments
 * tie to turning a loading overlay off. initConnection must run before any other method, and
 * getProducts must run before purchaseProduct for the same product.
 */
package com.prilatra.crm.v6

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Currency

/**
 * Registers itself as both PurchasesUpdatedListener and BillingClientStateListener, so the client
 * built in initConnection reports purchase results and its first connection result back to this
 * instance.
 */
class IAPModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), PurchasesUpdatedListener, BillingClientStateListener {
  
  /**
   * Is assigned only in initConnection, so calling another method first throws
   * UninitializedPropertyAccessException; each initConnection call replaces the client.
   */
  private lateinit var billingClient: BillingClient
  /**
   * Is filled by getProducts and read by purchaseProduct, which cannot build a billing flow
   * without the cached ProductDetails; a repeated product id overwrites the earlier entry, and
   * endConnection empties the map.
   */
  private val skus: MutableMap<String, ProductDetails> = mutableMapOf()
  /**
   * Holds the promise from the latest initConnection call. The setup and disconnect callbacks
   * below resolve it, and it is never cleared afterwards.
   */
  private var resolve: Promise? = null
  
  override fun getName(): String {
    return "IAPModule"
  }
  
  /**
   * Emits through RCTDeviceEventEmitter, so JS listeners registered under eventName receive
   * params.
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }
  
  // Function to ensure the billing connection is established
  private fun ensureConnection(onConnected: (Boolean) -> Unit) {
    // Calls startConnection again with a new listener on every use, without checking whether the
    // client is already ready. onConnected gets true only for an OK setup code, and false for any
    // other code or for a later disconnect, so one caller's lambda can run more than once.
    billingClient.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
          onConnected(true) // Billing client is ready
        } else {
          onConnected(false) // Billing setup failed
        }
      }
      
      override fun onBillingServiceDisconnected() {
        onConnected(false) // Billing service disconnected
      }
    })
  }
  
  /**
   * Receives the result of a billing flow started in purchaseProduct. Only the newest purchase by
   * purchaseTime is handled, and every failure or cancel branch emits PaymentStatus false.
   */
  override fun onPurchasesUpdated(
    billingResult: BillingResult, purchases: MutableList<Purchase>?
  ) {
    // Needs both an OK code and a non-null list; an OK result with a null list falls through to
    // the generic failure branch at the end.
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
      // Chỉ xét giao dịch mới nhất
      val purchase = purchases.sortedByDescending { it.purchaseTime }
        .firstOrNull()
      
      // A purchase that is pending or already acknowledged passes no further, and no event is
      // emitted at all in that case.
      if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
        val acknowledgePurchaseParams =
          AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        
        // Emits events only once the acknowledgement callback reports a result, so JS sees the
        // transaction after Play has recorded it.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { result ->
          if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            var writableMap: WritableMap =
              Arguments.createMap().apply {
                putString("transactionId", purchase.orderId)
                // joinToString uses ", " as its separator, so products ["a", "b"] become "a, b".
                putString("productId", purchase.products.joinToString())
                putString("purchaseToken", purchase.purchaseToken)
                // purchaseTime is epoch milliseconds, sent as a string.
                putString("transactionDate", purchase.purchaseTime.toString())
                putString("signature", purchase.signature)
                putInt("transactionState", purchase.purchaseState)
              }
            
            // Wrap the transaction data under the "data" key
            val wrapperMap = Arguments.createMap().apply {
              putMap("data", writableMap)
            }
            // JS reads the transaction fields from the "data" key of this event.
            sendEvent("FinishTransaction", wrapperMap)
            
            val map = Arguments.createMap().apply {
              putBoolean("status", true)
            }
            // This is the only place in this callback where status true is sent.
            sendEvent("PaymentStatus", map)
          } else {
            Log.e("IAPModule", "Acknowledge purchase thất bại: ${result.debugMessage}")
            // Code tắt loading khi xác nhận thất bại
            val map = Arguments.createMap().apply {
              putBoolean("status", false)
            }
            sendEvent("PaymentStatus", map)
          }
        }
      }
    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      // A user cancel is logged at debug level rather than as an error, but JS receives the same
      // status false as for a failure.
      Log.d("IAPModule", "Người dùng hủy mua hàng")
      // Code tắt overlay khi người dùng hủy giao dịch
      val map = Arguments.createMap().apply {
        putBoolean("status", false)
      }
      sendEvent("PaymentStatus", map)
    } else {
      Log.e("IAPModule", "Mua hàng thất bại: ${billingResult.debugMessage}")
      // Code tắt overlay khi có lỗi trong quá trình giao dịch
      val map = Arguments.createMap().apply {
        putBoolean("status", false)
      }
      sendEvent("PaymentStatus", map)
    }
  }
  
  /**
   * Reports the connection result by resolving with a boolean and never rejects, so JS must check
   * the value to detect a failed setup.
   */
  override fun onBillingSetupFinished(billingResult: BillingResult) {
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      resolve?.resolve(true)
    } else {
      resolve?.resolve(false)
    }
  }
  
  override fun onBillingServiceDisconnected() {
    // Resolves false on the same stored promise, which may already have been resolved by the setup
    // callback.
    resolve?.resolve(false)
  }
  
  @ReactMethod
  fun initConnection(promise: Promise) {
    billingClient =
      BillingClient.newBuilder(reactApplicationContext)
        .setListener(this)
        .enablePendingPurchases()
        .build()
    // The setup result is delivered through the callback, which reads resolve, so the promise
    // stored on the next line is what the callback settles.
    billingClient.startConnection(this)
    resolve = promise
  }
  
  @ReactMethod
  fun endConnection() {
    // Clearing skus here means getProducts must run again before another purchaseProduct.
    billingClient.endConnection()
    skus.clear()
  }
  
  @ReactMethod
  fun getProducts(productIds: ReadableArray, promise: Promise) {
    // Every id is queried as a SUBS product, and each array element is converted with toString.
    val productList =
      productIds.toArrayList().map { productId ->
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(productId.toString())
          .setProductType(BillingClient.ProductType.SUBS)
          .build()
      }
    
    val params = QueryProductDetailsParams.newBuilder().setProductList(productList)
    
    // The product list arrives asynchronously, and the promise is settled only inside this
    // callback.
    billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        val writableArray = WritableNativeArray()
        // An OK result with no products resolves an empty array instead of rejecting.
        for (productDetail in productDetailsList) {
          // Caches the details so purchaseProduct can look them up by the same id later.
          skus[productDetail.productId] = productDetail
          val writableMap = Arguments.createMap().apply {
            putString("productId", productDetail.productId)
            putString("title", productDetail.title)
            putString("description", productDetail.description)
            putString("productType", productDetail.productType)
            putString("name", productDetail.name)
            
            // Handle one-time purchase details
            productDetail.oneTimePurchaseOfferDetails?.let { offerDetails ->
              val currencyCode = offerDetails.priceCurrencyCode
              val formattedPrice = offerDetails.formattedPrice    // Giá hiển thị bao gồm ký hiệu tiền tệ
              
              val oneTimePurchaseOfferDetails = Arguments.createMap().apply {
                putString("priceCurrencyCode", currencyCode)
                putString("formattedPrice", formattedPrice)
                // Micros are millionths of the currency unit, sent as a string, for example
                // 4,990,000 for 4.99.
                putString(
                  "priceAmountMicros", offerDetails.priceAmountMicros.toString()
                )  // Giá gốc tính bằng đơn vị micro
              }
              putMap("oneTimePurchaseOfferDetails", oneTimePurchaseOfferDetails)
            }
            
            // Handle subscription offers
            productDetail.subscriptionOfferDetails?.let { offers ->
              val subscriptionOfferDetails = Arguments.createArray()
              // Each base plan and offer becomes one map carrying its offerToken, which
              // purchaseProduct expects back under the "offerToken" key.
              offers.forEach { offer ->
                val offerDetails = Arguments.createMap().apply {
                  putString("basePlanId", offer.basePlanId)
                  putString("offerId", offer.offerId)
                  putString("offerToken", offer.offerToken)
                  val offerTags = Arguments.createArray()
                  for (tag in offer.offerTags) {
                    offerTags.pushString(tag)
                  }
                  putArray("offerTags", offerTags)
                  // Every phase writes the same keys onto the offer's map, so when an offer has
                  // several phases the map keeps the values of the last one.
                  offer.pricingPhases.pricingPhaseList.forEach { phase ->
                    val item = Arguments.createMap()
                    // A null currency code becomes "Unknown".
                    val currencyCode = phase.priceCurrencyCode ?: "Unknown" // Xử lý null
                    // Currency.getInstance throws IllegalArgumentException for an unrecognized
                    // code such as "Unknown", which the catch turns back into the raw code. The
                    // symbol depends on the device's default locale.
                    val priceLocale = try {
                      Currency.getInstance(currencyCode).symbol // Lấy ký hiệu từ Currency
                    } catch (e: Exception) {
                      currencyCode // Nếu không xác định được thì giữ nguyên
                    }
                    
                    val billingPeriod = phase.billingPeriod
                    // billingPeriod is an ISO 8601 duration. For example "P1M" gives unit 2 and
                    // numberOfUnits 1, and "P1Y" gives unit 3. A day period such as "P3D" matches
                    // no branch and leaves item empty.
                    when {
                      billingPeriod.contains("Y") -> {
                        item.putInt("unit", 3)  // Đại diện cho năm
                        item.putInt(
                          "numberOfUnits", billingPeriod.replace("P", "").replace("Y", "").toInt()
                        )
                      }
                      
                      billingPeriod.contains("M") -> {
                        item.putInt("unit", 2)  // Đại diện cho tháng
                        item.putInt(
                          "numberOfUnits", billingPeriod.replace("P", "").replace("M", "").toInt()
                        )
                      }
                      
                      billingPeriod.contains("W") -> {
                        item.putInt("unit", 1)  // Đại diện cho tuần
                        item.putInt(
                          "numberOfUnits", billingPeriod.replace("P", "").replace("W", "").toInt()
                        )
                      }
                    }
                    
                    // Chỉ xử lý giảm giá khi trong giai đoạn giảm giá
                    var discountPrice = 0.0
                    var discountPercentage = 0
                    
                    // Kiểm tra giá gốc từ oneTimePurchaseOfferDetails
                    val originalPrice =
                      productDetail.oneTimePurchaseOfferDetails?.priceAmountMicros
                        ?: phase.priceAmountMicros
                    // When the product has no one-time offer, originalPrice equals the phase price
                    // itself, so the check below fails and both discount values stay zero.
                    Log.d("getProducts: ", phase.toString())
                    
                    // Nếu originalPrice > phase.priceAmountMicros thì bắt đầu tính toán giảm giá
                    if (originalPrice > phase.priceAmountMicros) {
                      // Tính phần trăm giảm giá
                      discountPercentage = (
                        (originalPrice - phase.priceAmountMicros) * 100 / originalPrice
                      ).toInt()
                      
                      // Tính toán giá trị giảm giá (priceAmountMicros chia cho 1,000,000)
                      discountPrice =
                        if (discountPercentage > 0) phase.priceAmountMicros / 1_000_000.0 else 0.0
                    } else {
                      // Nếu giá gốc không lớn hơn giá của phase, giữ nguyên các giá trị này
                      discountPercentage = 0
                      discountPrice = 0.0
                    }
                    
                    // Gán giá trị giảm giá vào map
                    putInt("discountPercentage", discountPercentage)
                    // Example: with an originalPrice of 10,000,000 and a phase price of 7,000,000
                    // micros, Long math gives (3,000,000 × 100) / 10,000,000 = 30 percent, and
                    // discountPrice is 7.0. Only the discounted price is stored, not the amount
                    // saved.
                    putDouble("discountPrice", discountPrice)
                    
                    putString("formattedPrice", phase.formattedPrice)
                    putString("priceLocale", priceLocale)
                    putMap("subscriptionPeriod", item)
                    putInt("billingCycleCount", phase.billingCycleCount)
                    // Converts micros to currency units, for example 4,990,000 becomes 4.99.
                    putDouble(
                      "price",
                      (phase.priceAmountMicros.toDouble() / 1_000_000.0),
                    )  // Giá chia cho 1,000,000
                    // recurrenceMode is passed through as the library's integer constant.
                    putInt("recurrenceMode", phase.recurrenceMode)
                  }
                }
                subscriptionOfferDetails.pushMap(offerDetails)
              }
              putArray("subscriptionOfferDetails", subscriptionOfferDetails)
            }
          }
          writableArray.pushMap(writableMap)
        }
        // Resolves only after every product has been mapped and cached.
        promise.resolve(writableArray)
      } else {
        // Any non-OK response code rejects with the same fixed message, and the billing debug
        // message is dropped.
        promise.reject("E_NO_PRODUCTS", "No products found or error occurred")
      }
    }
  }
  
  @ReactMethod
  fun purchaseProduct(purchaseDetails: ReadableMap, promise: Promise) {
    // Xử lý mua hàng
    val currentActivity = getCurrentActivity()
    // Launching the billing flow needs a foreground Activity, so a null one rejects at once.
    if (currentActivity == null) {
      promise.reject("E_UNKNOWN", "getCurrentActivity returned null")
      return
    }
    
    // Get subscriptionId and planId from the purchaseDetails map
    val subscriptionId = purchaseDetails.getString("subscriptionId")
    // The value read from the "offerToken" key is passed to setOfferToken below.
    val planId = purchaseDetails.getString("offerToken")
    
    if (subscriptionId.isNullOrEmpty() || planId.isNullOrEmpty()) {
      promise.reject("E_UNKNOWN", "Subscription ID and Plan ID must not be empty")
      return
    }
    
    // Ensure billing connection is established
    ensureConnection { isConnected ->
      if (isConnected) {
        val map = Arguments.createMap().apply {
          putBoolean("status", true)
        }
        // Status true is sent before the SKU lookup, so when the SKU is missing the promise is
        // rejected and no status false follows.
        sendEvent("PaymentStatus", map)
        val productDetailsParamsList =
          listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
              .setProductDetails(skus[subscriptionId] ?: run {
                // return@ensureConnection leaves only the lambda, so the billing flow is never
                // launched.
                promise.reject("E_UNKNOWN", "The SKU was not found.")
                // Nothing in this lambda handles isConnected being false, so the promise stays
                // pending when the connection fails.
                return@ensureConnection
              }).setOfferToken(planId).build())
        
        val billingFlowParams =
          BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setIsOfferPersonalized(false)
            .build()
        
        // Launch the billing flow
        val responseCode =
          billingClient.launchBillingFlow(currentActivity, billingFlowParams).responseCode
        
        // OK only means the Play purchase screen opened. The purchase outcome arrives later in
        // onPurchasesUpdated, and status false is sent here right after the promise resolves.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
          promise.resolve(true)
          val map = Arguments.createMap().apply {
            putBoolean("status", false)
          }
          sendEvent("PaymentStatus", map)
        } else {
          val map = Arguments.createMap().apply {
            putBoolean("status", false)
          }
          sendEvent("PaymentStatus", map)
          // A non-OK launch sends status false and rejects with the numeric response code.
          promise.reject("E_UNKNOWN", "Failed to launch billing flow. Response code: $responseCode")
        }
      }
    }
    
  }
  
  @ReactMethod
  fun getTransactionAndroid(subscriptionId: String, promise: Promise) {
    // Kiểm tra currentActivity có null không
    if (currentActivity == null) {
      promise.reject("E_UNKNOWN", "getCurrentActivity returned null")
      return
    }
    
    // Kiểm tra subscriptionId có rỗng không
    if (subscriptionId.isEmpty()) {
      promise.reject("E_UNKNOWN", "Subscription ID and Plan ID must not be empty")
      return
    }
    
    // Đảm bảo kết nối với billing service
    ensureConnection { isConnected ->
      if (isConnected) {
        val map = Arguments.createMap().apply {
          putBoolean("status", true)
        }
        sendEvent("PaymentStatus", map)          // Nếu kết nối thành công, truy vấn các giao dịch mua
        // Queries the purchases Play currently reports for subscriptions, and settles the promise
        // only inside this callback.
        billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS) { billingResult, purchases ->
          // Nếu truy vấn thành công
          if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // An empty purchase list is rejected with its own message, separate from the case
            // where no purchase matches.
            if (purchases.isNotEmpty()) {
              // Tìm giao dịch mua cho subscriptionId
              val purchase = purchases.find { purchase ->
                purchase.skus.contains(subscriptionId)   // Kiểm tra xem subscriptionId có chứa trong skus của giao dịch không
              }
              
              // Nếu tìm thấy giao dịch mua và có transactionData
              if (purchase != null) {
                // Tạo một map để trả về dữ liệu giao dịch
                val writableMap = Arguments.createMap().apply {
                  putString("transactionId", purchase.orderId)
                  putString("productId", purchase.products.joinToString())
                  putString("purchaseToken", purchase.purchaseToken)
                  putString("transactionDate", purchase.purchaseTime.toString())
                  putString("signature", purchase.signature)
                  // originalJson is included here but not in the FinishTransaction event.
                  putString("originalJson", purchase.originalJson)
                  putInt("transactionState", purchase.purchaseState)
                }
                Log.d("PURCHASE", "transactionId: ${purchase.orderId}")
                // Trả về dữ liệu giao dịch cho JavaScript
                promise.resolve(writableMap)
                val map = Arguments.createMap().apply {
                  putBoolean("status", false)
                }
                // Each branch of this method settles the promise and then sends status false.
                sendEvent("PaymentStatus", map)
              } else {
                // Nếu không tìm thấy giao dịch nào cho subscriptionId
                promise.reject(
                  "E_UNKNOWN", "Transaction data not found for subscriptionId: $subscriptionId"
                )
                val map = Arguments.createMap().apply {
                  putBoolean("status", false)
                }
                sendEvent("PaymentStatus", map)
              }
            } else {
              // Nếu không có giao dịch mua nào
              promise.reject(
                "E_UNKNOWN",
                "No purchases found.",
              )
              val map = Arguments.createMap().apply {
                putBoolean("status", false)
              }
              sendEvent("PaymentStatus", map)
            }
          } else {
            // Nếu truy vấn thất bại
            promise.reject(
              "E_UNKNOWN",
              "Failed to query purchases. Response code: ${billingResult.responseCode}",
            )
            val map = Arguments.createMap().apply {
              putBoolean("status", false)
            }
            sendEvent("PaymentStatus", map)
          }
        }
      } else {
        // Nếu không kết nối được với billing service
        promise.reject("E_UNKNOWN", "Failed to connect to billing service.")
        // The connection-failure path also sends status false after rejecting.
        val map = Arguments.createMap().apply {
          putBoolean("status", false)
        }
        sendEvent("PaymentStatus", map)
      }
    }
  }
  
  
  @ReactMethod
  fun restorePurchases(promise: Promise) {
    // Khởi tạo QueryPurchasesParams cho các sản phẩm từ Google Play
    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
      .setProductType(BillingClient.ProductType.SUBS)
      .build()
    
    // Gọi queryPurchasesAsync để lấy tất cả quyền lợi (entitlements) của người dùng
    billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchases ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // The log fires for any OK result, including one with zero purchases.
        Log.d("IAPModule", "Người dùng hoàn sản phẩm")
        promise.resolve("Restored purchases: ${purchases.size}")
      } else {
        // Unlike the other methods, this rejects with the code "Error" and includes the billing
        // debug message.
        promise.reject("Error", "Error restoring purchases: ${billingResult.debugMessage}")
      }
    }
    
  }
}
