/*
 * Drives the MQTT, in-app purchase and blurhash modules under Robolectric, in that order, on one
 * shared context whose listener prints each emitted event. Each module comes fresh from its
 * package through module(). Each promise-taking method goes through call(), which blocks until the
 * promise settles or about 15 seconds pass. The MQTT run needs its calls in order: createClient,
 * connect, subscribe, publish, then a wait on the received latch before disconnect and close.
 * Inputs come from system properties, each with a default.
 */
package com.prilatra.crm.v6.example;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.normevo.reactnative.mqtt.MQTT;
import com.normevo.reactnative.mqtt.MQTTPackage;
import com.prilatra.crm.v6.IAPModule;
import com.prilatra.crm.v6.IAPPackage;
import com.zalterio.blurhash.BlurhashPackage;
import com.zalterio.blurhash.NativeBlurhashModuleSpec;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the app's JavaScript side once: takes the modules from their packages, calls them as JS
 * does with the inputs given as -D properties, and prints every event and every promise's outcome.
 * Started by the README's example command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Counted down by the first message_received event; mqtt() waits on it for up to 10 seconds so
   * the published message can come back through the subscription before disconnecting.
   */
  private final CountDownLatch received = new CountDownLatch(1);
  /**
   * Receives each event the modules emit through this context, as its name and data map.
   */
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> {
    System.out.println("event   " + name + " " + data);
    if (name.equals("message_received")) {
      String payload = ((ReadableMap) data).getString("payload");
      // Payloads travel as Base64, so this decodes the payload as UTF-8 text, undoing the encoding
      // mqtt() applies before publishing.
      System.out.println("        the message: " + new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8));
      received.countDown();
    }
  });

  /** Calls a module method with a promise that prints how it settles, and waits for that. */
  private static void call(String method, Consumer<Promise> call) throws InterruptedException {
    // One latch per call, so each wait ends when its own promise settles, whichever of the three
    // settle methods runs.
    CountDownLatch settled = new CountDownLatch(1);
    call.accept(new Promise() {
      @Override
      public void resolve(Object value) {
        System.out.println("promise " + method + " resolved " + Arguments.toJson(value));
        settled.countDown();
      }

      @Override
      public void reject(Throwable throwable) {
        System.out.println("promise " + method + " rejected " + throwable);
        settled.countDown();
      }

      @Override
      public void reject(String code, String message) {
        System.out.println("promise " + method + " rejected " + code + ": " + message);
        settled.countDown();
      }
    });
    // Polls in 10 ms steps for at most 15,000 ms of sleep. Idling the main looper at each step
    // runs the callbacks queued on it, which would not run otherwise. A promise that never settles
    // just ends the wait with nothing printed.
    for (int waited = 0; settled.getCount() > 0 && waited < 15_000; waited += 10) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
  }

  /**
   * Takes the first module in the package's list. The unchecked cast takes the type the caller
   * assigns, so a package holding another type fails with ClassCastException at that assignment.
   */
  @SuppressWarnings("unchecked")
  private <T> T module(ReactPackage reactPackage) {
    return (T) reactPackage.createNativeModules(context).get(0);
  }

  @Test
  public void run() throws InterruptedException {
    // The three runs go in sequence on the same context, and an exception in one skips those after
    // it.
    mqtt();
    billing();
    blurhash();
  }

  private void mqtt() throws InterruptedException {
    MQTT mqtt = module(new MQTTPackage());
    // Each -D property falls back to a default; for example, without -Dmqtt.port the client uses
    // port 1883.
    String topic = System.getProperty("mqtt.topic", "crm/example");
    WritableMap options = Arguments.createMap();
    options.putString("host", System.getProperty("mqtt.host", "127.0.0.1"));
    options.putInt("port", Integer.parseInt(System.getProperty("mqtt.port", "1883")));
    options.putString("clientId", "crm-example");
    // Each call waits for its promise, so connect only starts after createClient has settled.
    call("createClient", promise -> mqtt.createClient(options, promise));
    call("connect", mqtt::connect);
    WritableMap subscription = Arguments.createMap();
    subscription.putString("topic", topic);
    subscription.putInt("qos", 1);
    // Subscribing before publishing lets the broker deliver the published message back to this
    // client, which is what the received latch waits for.
    call("subscribe", promise -> mqtt.subscribe(subscription, promise));
    WritableMap message = Arguments.createMap();
    message.putString("topic", topic);
    byte[] text = System.getProperty("mqtt.message", "hello from the CRM").getBytes(StandardCharsets.UTF_8);
    // The module takes payloads in Base64, so the text's UTF-8 bytes are encoded here.
    message.putString("payload", Base64.getEncoder().encodeToString(text));
    message.putInt("qos", 1);
    call("publish", promise -> mqtt.publish(message, promise));
    // The result of await is ignored, so after 10 seconds without a message the run goes on to
    // disconnect anyway.
    received.await(10, java.util.concurrent.TimeUnit.SECONDS);
    // Disconnect comes before close; the module's tests show close resolving after a disconnect.
    call("disconnect", mqtt::disconnect);
    call("close", mqtt::close);
  }

  private void billing() throws InterruptedException {
    // Seeds the store with crm_pro before the module connects, so getProducts can find it. Prices
    // are in micros, so 9_990_000 is 9.99 USD per P1M period.
    BillingStore.addProduct(new ProductDetails("crm_pro", BillingClient.ProductType.SUBS, "CRM Pro", "CRM Pro",
        "Every CRM feature", null, List.of(
            new SubscriptionOfferDetails("monthly", null, "crm-pro-monthly", List.of(),
                List.of(new PricingPhase("$9.99", 9_990_000, "USD", "P1M", 0, 1))),
            new SubscriptionOfferDetails("yearly", "first-year", "crm-pro-yearly", List.of("intro"),
                List.of(new PricingPhase("$99.99", 99_990_000, "USD", "P1Y", 0, 1))))));
    IAPModule iap = module(new IAPPackage());
    call("initConnection", iap::initConnection);
    WritableArray ids = Arguments.createArray();
    // -Diap.products is split on commas without trimming, so "crm_pro,other" asks for two ids.
    for (String id : System.getProperty("iap.products", "crm_pro").split(",")) {
      ids.pushString(id);
    }
    call("getProducts", promise -> iap.getProducts(ids, promise));
    call("restorePurchases", iap::restorePurchases);
    // endConnection takes no promise, so it is called directly rather than through call().
    iap.endConnection();
  }

  private void blurhash() throws InterruptedException {
    NativeBlurhashModuleSpec blurhash = module(new BlurhashPackage());
    String image = System.getProperty("blurhash.image", "");
    // A value containing a colon is used as a URL as it stands. Any other value is a file path
    // turned into a file: URI; for example, /tmp/a.png becomes file:/tmp/a.png.
    String url = image.contains(":") ? image : new File(image).toURI().toString();
    // Four by three components give a hash of 4 + 2 × 12 = 28 characters.
    call("createBlurhashFromImage", promise -> blurhash.createBlurhashFromImage(url, 4, 3, promise));
  }
}
